/*
 * Makes 0INA a mandatory error; validate adds no checks.
 */
package mellevex.layout.validator;

public class DefaultschInsurerValidator extends DBValidator
{
	protected void preValidate()
	{
		setMandatoryError("0INA");
	}

	public void validate()
	{
	}
}
