package mellevex.types.date;

/**
 * A calculated field of the type datetime (mellevex.imtables.CalculatedFieldDescriptor), whose
 * values are yyyyMMdd_HHmmss as those of a Date column.
 */
public class IMTypexd extends IMTypeDate {
}
