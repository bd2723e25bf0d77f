package mellevex.types.number;

/**
 * A calculated field of the type interval (mellevex.imtables.CalculatedFieldDescriptor), in seconds.
 */
public class IMTypexi extends IMTypeDateTimeInterval {
}
