/*
 * Makes 0FNA a mandatory error; validate adds no checks.
 */
package mellevex.layout.validator;

public class DefaultschFacilityValidator extends DBValidator
{
	protected void preValidate()
	{
		setMandatoryError("0FNA");
	}

	public void validate()
	{
	}
}
