/*
 * Makes 0XNA optional through setMandatory(…, false); validate adds no checks.
 */
package mellevex.layout.validator;

public class DefaultschReferrerValidator extends DBValidator
{
	protected void preValidate()
	{
		setMandatory("0XNA", false);
	}
	
	public void validate()
	{
	}
}
