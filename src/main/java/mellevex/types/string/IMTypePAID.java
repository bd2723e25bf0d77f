package mellevex.types.string;

/**
 * The patient ID, a text value; IMType0UPI, the scheduler's patient number, shows it as a link
 * to the patient's studies.
 */
public class IMTypePAID extends IMTypeString {
}
