/*
 * Checks a scheduling order and fills in values derived from its subrecords. preValidate sets the
 * mandatory fields for the order. It rewrites an unparseable 0ZST as -80 and sets the minor flag
 * 0ZMN from each patient's date of birth. On a field change it also recomputes whatever depends on
 * the changed column: 0ZAM, the balance 0ZBA, the order-insurer fields, or the columns copied in
 * at check-in. validate reads the current and stored values and collects warnings in m_warnings.
 * It asks for rights through needRights and queries stored orders to find time overlaps for the
 * same patient and for the same device.
 */
package mellevex.layout.validator;

import mellevex.scheduler.SchedulerInterface;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

public class DefaultschOrderValidator extends DBValidator
{
	
	protected void preValidate()
	{
		// An order counts as blocked only when 0ZBL is exactly "yes", so an empty, null or "no"
		// value all get the non-blocked mandatory rules.
		if (!"yes".equals(getValue("0ZBL")))
		{
			setMandatoryError("0ZPI");	// Every non-blocked order must have a Patient
			setMandatoryError("0ZRI"); // Every non-blocked order must have a Procedure
			setMandatoryWarning("0YRI");
		}
		String sOrderStatusCode = getValue("0ZST");
		// A status that can't be parsed, including a null one, falls back to -80. That value is
		// also written back to 0ZST, so the date checks below and any later reader see the same
		// status.
		int nOrderStatusCode = -80;
		try
		{
			nOrderStatusCode = Integer.parseInt(sOrderStatusCode);
		}
		catch (Throwable e)
		{	nOrderStatusCode = -80;	setValue("0ZST", "-80");	}
		
		// Each patient with a parseable date of birth overwrites 0ZMN, so with several patients
		// the flag reflects the last one. A date that getCalendarFromDate rejects leaves the flag
		// as it was.
		RecordIterator patientIterator = getIterator(m_schPatientTable);
		while (patientIterator.next())
		{
			// Patients without a date of birth are skipped
			String sDOB = patientIterator.getValue("0BDT");
			if ("".equals(sDOB) || "_".equals(sDOB))
			{
				continue;
			}
				
			try
			{
				GregorianCalendar patientDOB = getCalendarFromDate(sDOB);
				patientDOB.add(Calendar.YEAR, 18);
				// Adds 18 years to the birth date and compares it with the order calendar for this
				// status. A patient who turns 18 after the order time, or exactly at it, stays
				// "yes", because before() is false for equal instants.
				if (patientDOB.before(getOrderCalendar(nOrderStatusCode)))
				{
					setValue("0ZMN", "no");	// patient is not minor
				}
				else
				{
					setValue("0ZMN", "yes");
				}
			}
			catch (Exception e) {	}
		}
		
		RecordIterator procedureIterator = getIterator(m_schProcedureTable);
		while (procedureIterator.next())
		{
			// A single unilateral procedure is enough to make a missing laterality 0ZLA a warning.
			if ("Unilateral".equals(procedureIterator.getValue("0HLA")))
				setMandatoryWarning("0ZLA");
		}

		String refreshingColid = getRefreshingColid();

		// The mandatory rules and 0ZMN above are applied for every refresh type, while the value
		// recalculations below run only for field changes.
		if (!"fieldChange".equals(getRefreshType()))
			return;
		
		// Each procedure with a non-null 0HCO overwrites 0ZAM, so the last such procedure decides
		// the value.
		if ("0ZRI".equals(refreshingColid))
		{
			RecordIterator procedureRecords = getIterator(m_schProcedureTable);
			while (procedureRecords.next())
			{
				String sProcedureCode = procedureRecords.getValue("0HCO");
				if (sProcedureCode != null)
				{
					setValue("0ZAM", sProcedureCode);
				}
			}
		}
		
		// When 0ZRI changed, this runs right after 0ZAM was reset above, so the balance is
		// computed from the new amount.
		if ("0ZRI".equals(refreshingColid)	// either Order Amount, or a referred subrecord.
				|| "0QPE".equals(refreshingColid))
		{
			// Patient balance is the order amount minus all insurer responsibility amounts,
			// but never below zero.
			String sOrderAmount = getValue("0ZAM");
			if (sOrderAmount != null) 
			{
				try
				{
					// Worked case: 0ZAM "500" with insurer amounts "300", "abc" and "250" gives
					// 500 - 300 = 200, skips "abc", then 200 - 250 = -50, which is clamped to 0.
					// So 0ZBA becomes "0". A non-numeric 0ZAM leaves 0ZBA untouched.
					int nOrderAmount = Integer.parseInt(sOrderAmount);
					
					int nPatientAmount = nOrderAmount;
					RecordIterator orderInsurerIterator = getIterator(m_schOrderInsurerTable);
					while (orderInsurerIterator.next())
					{
						String sInsurerResponsAmount = orderInsurerIterator.getValue("0QPE");
						if (sInsurerResponsAmount != null)
						{
							try{	nPatientAmount -= Integer.parseInt(sInsurerResponsAmount); }
							catch (Throwable t) { continue;	}
						}
					}
					if (nPatientAmount < 0)
						nPatientAmount = 0;
					setValue("0ZBA", "" + nPatientAmount);
					
				}
				catch (Throwable t) 
				{
					return;
				}
			}
		}
		// For each changed order-insurer record, finds every patient insurer whose 0BII equals its
		// 0QII and passes both to copyValues with the column pairs below. If several patient
		// insurers match, copyValues runs once for each.
		if ("0QII".equals(refreshingColid))
		{
			RecordIterator refreshingRecords = getRefreshingRecords();
			// Nothing was changed, so there is nothing to match. Returning here cannot skip the
			// 0ZCS step, because the refreshing column is 0QII.
			if (refreshingRecords.isEmpty())
				return;
			
			while (refreshingRecords.next())
			{
				
				String sInsuranceId = refreshingRecords.getValue("0QII");
				if (sInsuranceId == null)
					continue;
				RecordIterator patientRecords = getIterator(m_schPatientTable);
				while (patientRecords.next())
				{
					RecordIterator patientInsurerIterator = patientRecords.getIterator(m_schPatientInsurerTable);
					while(patientInsurerIterator.next())
					{
						String sPatientInsuranceId = patientInsurerIterator.getValue("0BII");
						if (!sInsuranceId.equals(sPatientInsuranceId))
							continue;
						// Each pair puts a patient-insurer column id (the 0B family, read through
						// patientInsurerIterator) next to its order-insurer counterpart (the 0Q
						// family).
						String [][] fieldsMapping = {
							{"0BPO", "0QPO"},
							{"0BED", "0QED"},
							{"0BTD", "0QTD"},
							{"0BGR", "0QGR"},
							{"0BAN", "0QAN"},
							{"0BAS", "0QAS"},
							{"0BAB", "0QAB"},
							{"0BAR", "0QAR"},
							{"0BAE", "0QAE"},
							{"0BA2", "0QA2"},
							{"0BCI", "0QCI"},
							{"0BST", "0QST"},
							{"0BZI", "0QZI"},
							{"0BPH", "0QPH"},
						};
						copyValues(fieldsMapping, patientInsurerIterator, refreshingRecords);
					}
				}
			}
		}
		
		if ("0ZCS".equals(refreshingColid))
		{
			// The copy happens only when 0ZCS is set to "-30" (Checked In), not on other status
			// changes.
			if ("-30".equals(getValue("0ZCS")))	// Checked In
			{
				String [][] fieldsMapping = {
						{"0PPR", "0ZPR"},
						{"0PWA", "0ZWA"},
						{"0PBW", "0ZBW"},
						{"0PAC", "0ZPA"},
						{"0MET", "0ZME"},
						{"0HOC", "0ZHC"},
						{"0HOB", "0ZHB"},
						{"0WWM", "0ZWM"},
						{"0PSU", "0ZPS"},
						{"0CLA", "0ZCL"},
						{"0DIA", "0ZDI"},
						{"0MMY", "0ZMM"},
						{"0PIV", "0ZPV"},
						{"0PGL", "0ZGL"},
						{"0PAH", "0ZAH"},
						{"0PKP", "0ZKP"},
						{"0PIP", "0ZIP"},
						{"0PTB", "0ZTB"},
						{"0PGB", "0ZGB"},
						{"0PIE", "0ZII"},
					};
				
				// A new iterator is needed because the one from the date-of-birth loop has already
				// been run to its end.
				patientIterator = getIterator(m_schPatientTable);
				while (patientIterator.next())
				{
					copyValues(fieldsMapping, patientIterator, null);
				}
			}
		}

	}
	
	public void validate()
	{
		// If 0ZST parses but the stored value does not, nDBOrderStatusCode stays -80. If 0ZST
		// itself fails, neither value is parsed and both stay -80.
		boolean bBlockedOrder = "yes".equals(getValue("0ZBL"));
		String sOrderStatusCode = getValue("0ZST");
		String sDBOrderStatusCode = getDBValue("0ZST");
		int nOrderStatusCode = -80;
		int nDBOrderStatusCode = -80;
		try
		{
			nOrderStatusCode = Integer.parseInt(sOrderStatusCode);
			nDBOrderStatusCode = Integer.parseInt(sDBOrderStatusCode);
		}
		catch (Throwable e)
		{
		}
		
		if (!bBlockedOrder)
		{
			shouldBeUnique("0ZAN", "orderPage");
			RecordIterator referringPcIterator = getIterator(m_schOrderReferrerTable);
			if (referringPcIterator.isEmpty())
				m_warnings.add("An order should have at least one referring physician defined.");
		}
		
		// Only an empty 0QCN triggers the pre-certification warning. One warning is added for each
		// insurer that requires it on each order-insurer record.
		RecordIterator orderInsuranceIterator = getIterator(m_schOrderInsurerTable);
		while(orderInsuranceIterator.next())
		{
			RecordIterator insuranceIterator = orderInsuranceIterator.getIterator(m_schInsurerTable);
			while (insuranceIterator.next())
			{
				if ("yes".equals(insuranceIterator.getValue("0IPR")))
				{
					String sPcNumber = orderInsuranceIterator.getValue("0QCN");
					if ("".equals(sPcNumber))	// pre-certification field is empty
					{
						String sInsuranceCompany = insuranceIterator.getValue("0INA");
						m_warnings.add("Insurance Company " + sInsuranceCompany + " requires a pre-certification number.");
					}
				}
			}
		}

		// if patient is pregnant then she must sign the Waiver Form
		// and this check does not depend on patient sex
		if ("yes".equals(getValue("0ZPR")))
		{
			shouldHaveAttachment("Patient is pregnant", "order", "Waiver Form");
		}

		
		boolean bContrast = true;
		String sContrastUsed = getValue("0ZA1");
		// Contrast counts as used unless 0ZA1 is "" or "---", so a null value is treated as
		// contrast used.
		if ("".equals(sContrastUsed) || "---".equals(sContrastUsed))
		{
			bContrast = false;
		}

		// The procedure checks are nested inside the patient loop. A warning therefore repeats for
		// each patient × procedure pair; for example, 1 patient with 2 MR procedures and 0ZPA
		// "yes" gives the pacemaker warning twice.
		RecordIterator patientIterator = getIterator(m_schPatientTable);
		while (patientIterator.next())
		{
			// Any sex value other than "F", including empty or null, triggers the pregnancy and
			// menstrual-period checks.
			if (!"F".equals(patientIterator.getValue("0SEX")))
			{
				if ("yes".equals(getValue("0ZPR")))
				{
					m_warnings.add("Patient is not female and pregnancy is indicated.");
				}
				if (!"".equals(getValue("0ZLM")))
				{
					m_warnings.add("Patient is not female and last menstrual period is indicated.");
				}
			}
			
			String sMRComplaince = "An MR procedure is scheduled, and patient ";
			String sCTComplaince = "A CT procedure is scheduled, and patient ";
			RecordIterator procedureIterator = getIterator(m_schProcedureTable);
			while (procedureIterator.next())
			{
				String sModality = procedureIterator.getValue("0HTY");
				
				if (bContrast)
				{
					if ("yes".equals(getValue("0ZKP")))
					{
						m_warnings.add("Contrast agent is used and patient has Kidney problems.");
					}
				}
				
				if ("MR".equals(sModality))
				{
					if ("yes".equals(getValue("0ZPA")))
					{
						m_warnings.add(sMRComplaince + "has a pacemaker.");
					}
					if ("yes".equals(getValue("0ZME")))
					{
						m_warnings.add(sMRComplaince + "has metal implants.");
					}
					if ("yes".equals(getValue("0ZWM")))
					{
						m_warnings.add(sMRComplaince + "works with metal.");
					}
					if ("yes".equals(getValue("0ZHC")))
					{
						m_warnings.add(sMRComplaince + "has history of cancer.");
					}
					if ("yes".equals(getValue("0ZHB")))
					{
						m_warnings.add(sMRComplaince + "has history of brain tumor.");
					}
					if ("yes".equals(getValue("0ZPS")))
					{
						m_warnings.add(sMRComplaince + "has surgeries.");
					}
					if (bContrast)
					{
						if ("yes".equals(getValue("0ZAH")))
						{
							m_warnings.add(sMRComplaince + "has Asthma/Hay fever and contrast agent is used.");
						}

					}
				}
				else
				if ("CT".equals(sModality))
				{
					if ("yes".equals(getValue("0ZDI")))
					{
						m_warnings.add(sCTComplaince + "is diabetic.");
					}
					if ("yes".equals(getValue("0ZMM")))
					{
						m_warnings.add(sCTComplaince + "has multiple myeloma.");
					}
					if ("yes".equals(getValue("0ZPV")))
					{
						m_warnings.add(sCTComplaince + "had a problem with I.V. contrast dye prevention.");
					}
					if (bContrast)
					{
						if ("yes".equals(getValue("0ZGL")))
						{
							m_warnings.add(sCTComplaince + "takes Glucophage, please do not take the medicine for 48 hours after the exam is completed.");
						}
					}
					// The over-50 check adds 50 years to the birth date and compares it with the
					// order calendar for the current status. Dates that getCalendarFromDate
					// rejects are skipped silently.
					if ("yes".equals(getValue("0ZBW")))
					{
						String sDOB = patientIterator.getValue("0BDT");
						if (!"".equals(sDOB))
						{
							try
							{
								GregorianCalendar patientDOB = getCalendarFromDate(sDOB);
								patientDOB.add(Calendar.YEAR, 50);
								if (patientDOB.before(getOrderCalendar(nOrderStatusCode)))
									m_warnings.add(sCTComplaince + "has blood work been completed and over 50 years old.");
							}
							catch (Exception e) {	}
						}
					}
				}
				
				String sProcedureBeginDateTime = getValue("0ZSS");
				RecordIterator procedureInteractionIterator = procedureIterator.getIterator(m_schProcedureInterRelationTable);
				while (procedureInteractionIterator.next())
				{
					String sRelatedProcedureCode = procedureInteractionIterator.getValue("0RPC");
					String sProcedureInteractionType = procedureInteractionIterator.getValue("0RTY");
					String sInsurerCode = procedureInteractionIterator.getValue("0RU1");
					
					// An interaction is checked only when the insurer code, the related procedure
					// and the order start 0ZSS are all non-empty. Only the "NotPaidInCaseOf" type
					// then leads to a shouldNotBeRelatedProcedures call for the order's patient
					// 0ZPI.
					if ("".equals(sInsurerCode) 
							|| "".equals(sRelatedProcedureCode) 
							|| "".equals(sProcedureBeginDateTime))
					{
						continue;
					}
					if ("NotPaidInCaseOf".equals(sProcedureInteractionType))
						shouldNotBeRelatedProcedures(getValue("0ZPI"), sRelatedProcedureCode, sInsurerCode, sProcedureBeginDateTime,
								"Order may not be paid if it's a result of the same existing condition.", new String [] {"0ZAN", "0ZSS"});
				}
			}

		}
		if (!bBlockedOrder)
		{
			RecordIterator procedureRecords = getIterator(m_schProcedureTable);
			while (procedureRecords.next())
			{
				if ("Unilateral".equals(procedureRecords.getValue("0HLA")))	// exam is unilateral
				{
					String sLateralization= getValue("0ZLA");	// laterality of the order
					// Null, "" and "-" all mean that no laterality was chosen. The same three
					// values are treated as empty in the non-unilateral branch below.
					if (sLateralization == null || "".equals(sLateralization) || "-".equals(sLateralization))
						m_warnings.add("Laterality is not indicated for an unilateral procedure.");
				}
				else
				{
					String sLateralization = getValue("0ZLA");
					if (sLateralization != null && !"".equals(sLateralization) && !"-".equals(sLateralization))
						m_warnings.add("Laterality is indicated for a non-unilateral procedure.");
				}
			}
		
			// 10 min extra delay when the patient is pregnant
			GregorianCalendar delayTime = new GregorianCalendar(0,0,0,0,0);
			if ("yes".equals(getValue("0ZPR")))
			{
				delayTime.add(Calendar.MINUTE, 10);
			}
			// The delay starts from an all-zero calendar, so 0ZTI gets either zero or 10 minutes,
			// formatted by calcTimeStr.
			setValue("0ZTI", SchedulerInterface.calcTimeStr(delayTime));
		}
		
		// Applies to status -30 and every higher code. For each female patient more than 12 years
		// old at the order time, both 0ZPR and 0ZLM must be filled.
		if (nOrderStatusCode >= -30)	// Checked In or later
		{
			RecordIterator patientRecords = getIterator(m_schPatientTable);
			while (patientRecords.next())
			{
			
				String sDOB = patientRecords.getValue("0BDT");
				String sSex = patientRecords.getValue("0SEX");
				if ("".equals(sDOB))
				{
					continue;
				}
				try
				{
					GregorianCalendar patientDOB = getCalendarFromDate(sDOB);
					patientDOB.add(Calendar.YEAR, 12);
					if (patientDOB.before(getOrderCalendar(nOrderStatusCode)))
					{
						// patient is older than 12 years
						if ("F".equals(sSex))
						{
							shouldBeFilled(new String[]{
									"0ZPR", // Pregnancy Status
									"0ZLM", // LMP
								});
						}
					}
				}
				catch (Exception e) {	}
			}
		}
		
		if (nOrderStatusCode == -35)
		{
			shouldBeFilled(new String[]{"0ZRF"}); // order should have referring physician
		}
		
		if (nOrderStatusCode == -40)	// Scheduled
		{
			String sOrderBeginDateTime = getValue("0ZSS");
	        if (!"".equals(sOrderBeginDateTime) && !"_".equals(sOrderBeginDateTime))
			{
				// adding 12 hours to order beginning time
				GregorianCalendar orderBeginTime = getCalendarFromDate(sOrderBeginDateTime);
				// Worked case: an order that began 10 hours ago moves 2 hours into the future and
				// passes. One that began 13 hours ago is still 1 hour in the past, so it needs
				// right "A" and gets a warning.
				orderBeginTime.add(Calendar.HOUR, 12);	// leniency
				// lets compare it with current time
				if (orderBeginTime.before(new GregorianCalendar()))
				{
					needRights("A", "You have no right to schedule an order for the past.");
	                m_warnings.add("This Order is scheduled for the past and its Status is Scheduled.");
				}
			}
		}
		
        if (nOrderStatusCode >= -30)  // >= Checked In at validation time
        {
            // check if a re-schedule occurred at status of Checked In or greater
            String sDBProcedureBeginDateTime = getDBValue("0ZSS");
            String sDBProcedureEndDateTime = getDBValue("0ZSE");

            String sProcedureBeginDateTime = getValue("0ZSS");
            String sProcedureEndDateTime = getValue("0ZSE");
            
			// The rescheduling check applies only when the stored order has both a begin and an
			// end. A change to either one at status -30 or higher adds the warning.
			if (!"".equals(sDBProcedureBeginDateTime) && !"".equals(sDBProcedureEndDateTime))
			{
				// stored order is scheduled, so lets check if scheduled period has been changed (rescheduled)
				if (!sDBProcedureBeginDateTime.equals(sProcedureBeginDateTime) || !sDBProcedureEndDateTime.equals(sProcedureEndDateTime))
				{
					m_warnings.add("An Order with Checked In or greater Status is to be rescheduled.");
				}
			}
        }
        
        // Compares the stored status with the new one, so moving an order from -30 or higher back
        // to -80 is reported. If the stored status can't be parsed, it counts as -80 and nothing
        // is reported.
        if (nDBOrderStatusCode >= -30 && nOrderStatusCode == -80/*un-scheduled*/)
        {
        	m_warnings.add("An Order with Checked In or greater Status is to be unscheduled.");
        }
        
		// Runs for -40 and higher, but not for -35.
		if (nOrderStatusCode >= -40 && nOrderStatusCode != -35)	// Scheduled or later
		{
			String sPatientInternalId = getValue("0ZPI");
			String sOrderInternalId = getValue("0ZID");
				
			String sOrderBeginDateTime = getValue("0ZSS");
			String sOrderEndDateTime = getValue("0ZSE");
	
			// Interval narrowed by one step at both ends
			String sBeginDateTime = SchedulerInterface.addToDateTime(sOrderBeginDateTime, 1);
			String sEndDateTime = SchedulerInterface.addToDateTime(sOrderEndDateTime, -1);
				
			if (!"".equals(sPatientInternalId))
			{
				String sSameTimeMessage = "This patient is scheduled to another exam at the same time.";
		
				Properties condition = new Properties();
				// Patient has an order in the following time period
				condition.setProperty("0ZSS", '(' + sOrderBeginDateTime 
												+ '-' + sEndDateTime + ")()()");
				condition.setProperty("0ZPI", sPatientInternalId);
				condition.setProperty("0ZST", "-40:");
				condition.setProperty("0ZID", "!" + sOrderInternalId);
				// Only this later 0ZST filter reaches the query, because setProperty replaces the
				// value set two lines above.
				condition.setProperty("0ZST", "-40;-30:");
				
				DBIterator patientOrderIterator = getDBIterator(new String[] { "0ZAN" }, condition);
				if (!patientOrderIterator.isEmpty())	// Patient has an order at the same time
				{
					m_warnings.add(sSameTimeMessage);
				}
				else
				{
					// Reuses the same condition, so the patient, the excluded order id and the
					// status filter still apply. Only the time filters change.
					condition.setProperty("0ZSS", "(-" + sOrderBeginDateTime + ")()()");
					condition.setProperty("0ZSE", "(" + sBeginDateTime + "-)()()");
					patientOrderIterator = getDBIterator(new String[] { "0ZAN" }, condition);
					if (!patientOrderIterator.isEmpty())	// Patient has an order at the same time
					{
						m_warnings.add(sSameTimeMessage);
					}
				}
			}
			
			boolean bDeviceBlocked = false;
			boolean bDeviceDoubleBooked = false;
			boolean bOrderInTheMiddleOfBlocked = false;
		
			RecordIterator deviceProcedureIterator = getIterator(m_schDeviceProcedureTable);
			while(deviceProcedureIterator.next())
			{
				String sProcedureDeviceId = deviceProcedureIterator.getValue("0EDI");
				if (sProcedureDeviceId != null)	// there is a procedure-device relation
				{
					Properties deviceCondition = new Properties();
					deviceCondition.setProperty("0ZSS", "(" + sOrderBeginDateTime + '-' + sEndDateTime + ")()()");
					// all orders using current procedure and device
					deviceCondition.setProperty("0EDI", sProcedureDeviceId);	// this is a foreign key
					deviceCondition.setProperty("0ZID", "!" + sOrderInternalId);
					deviceCondition.setProperty("0ZST", "-40;-30:");	// status = scheduled or checked in

					MTDBIterator deviceOrderIterator = getMTDBIterator(new String[] { "0ZBL" }, deviceCondition);
					// there is some other order starting within this order interval
					while (deviceOrderIterator.next())
					{
						// A blocking order reports only non-blocked orders on the device, and
						// other blocks are passed over. A normal order stops at the first block it
						// finds; any other overlapping order marks it as double-booked.
						if (bBlockedOrder) // current order is blocking
						{
							if (!"yes".equals(deviceOrderIterator.getValue("0ZBL")))
							{
								bOrderInTheMiddleOfBlocked = true;
								break;
							}
							continue;
						}
						if ("yes".equals(deviceOrderIterator.getValue("0ZBL")))
						{
							bDeviceBlocked = true;
							break;
						}
						bDeviceDoubleBooked = true;
					}				
					
					// The second, earlier-start query runs only when the first one found neither
					// kind of block.
					if (!bDeviceBlocked && !bOrderInTheMiddleOfBlocked)	// if it's not blocked choose next time interval
					{
						deviceCondition.setProperty("0ZSS", "(-" + sOrderBeginDateTime + ")()()");
						deviceCondition.setProperty("0ZSE", "(" + sBeginDateTime + "-)()()");
						deviceOrderIterator = getMTDBIterator(new String[] { "0ZBL" }, deviceCondition);
						while (deviceOrderIterator.next())	// there is some other order overlapping the current interval
						{
							if (bBlockedOrder) // current is blocking order
							{
								if (!"yes".equals(deviceOrderIterator.getValue("0ZBL")))
								{
									bOrderInTheMiddleOfBlocked = true;
									break;
								}
								continue;
							}
							
							// at this point there is no need to check other orders of the search
							// if one blocked is found.
							if ("yes".equals(deviceOrderIterator.getValue("0ZBL")))
							{
								bDeviceBlocked = true;
								break;
							}
							else
							{
								bDeviceDoubleBooked = true;
							}
						}
					}
					// Only one warning is added per device, in priority order: orders inside a
					// block, then device blocked, then double booking. Double booking also
					// requires right "Ab".
					if (bOrderInTheMiddleOfBlocked)
					{
						m_warnings.add("There are some Orders at the time of this Block.");
					}
					else if (bDeviceBlocked)
					{
						m_warnings.add("This device is Blocked at the time of this Order.");
					}
					else if (bDeviceDoubleBooked)
					{
						needRights("Ab", "You have no right to double-book orders.");
						m_warnings.add("There is another Order scheduled on the same device at the same time.");
					}
				}
			}
		}
	}
	
}
