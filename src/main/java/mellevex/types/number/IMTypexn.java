package mellevex.types.number;

/**
 * A calculated field of the type number (mellevex.imtables.CalculatedFieldDescriptor).
 */
public class IMTypexn extends IMTypeNumber {
}
