package mellevex.layout.validator;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

/**
 * Validator for patient records: derives the minor flag and sets uniqueness and required-field
 * rules.
 */
public class DefaultschPatientValidator extends DBValidator
{

	protected void preValidate()
	{
		setMandatoryError("0NAM");
		setMandatoryWarning("0PHO");	// at least one phone number is expected
		
		String refreshingColid = getRefreshingColid();
		
		// minor status must be recalculated every time DOB is updated
		if ("fieldChange".equals(getRefreshType()) && "0BDT".equals(refreshingColid))
		{
			String sDOB = getValue("0BDT");
			if (!"".equals(sDOB))
			{
				try
				{
					GregorianCalendar patientDOB = getCalendarFromDate(sDOB);
					patientDOB.add(Calendar.YEAR, 18);
					if (patientDOB.before(new GregorianCalendar()))
					{
						setValue("0MIN", "no");	// patient is not minor
					}
					else
					{
						setValue("0MIN", "yes");
					}
				}
				catch (Exception e) {	}
			}
		}
		
		// For a minor, the guardian field becomes a warning-level mandatory field.
		if ("yes".equals(getValue("0MIN")))
		{
			setMandatoryWarning("0GUN");
		}
	}
	
	public void validate()
	{
		// Social Security number, UPI and name should be unique
		shouldBeUnique("0SSN", "patientPage", new String []{"0NAM", "0UPI"});
		shouldBeUnique("0UPI", "patientPage", new String []{"0NAM", "0SSN"});
		shouldBeUnique("0NAM", "patientPage", new String []{"0UPI", "0SSN"});
		
		Properties condition = new Properties();
		
		String sPatientInternalId = getValue("0PAI");
		if (!"".equals(sPatientInternalId))
		{
			condition.setProperty("0ZPI", sPatientInternalId);
			condition.setProperty("0ZST", "-30:");	// order status >= Checked In
			DBIterator patientOrderfulfilledDBIterator = getDBIterator(new String[] { "0ZAN" }, condition);
			// Sex is required on the check-in layout, or when the patient has any order with
			// status -30 or later.
			if ("schPatient.CheckIn".equals(getFullLayoutType()) || !patientOrderfulfilledDBIterator.isEmpty())
			{
				// this column should be filled if any of orders related to current patient has 
				//			status greater or equal to Checked In
				shouldBeFilled(new String []{
						"0SEX"	// Sex
					});
			}
		}
		
	}
}
