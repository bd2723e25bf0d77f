/*
 * Checks a scheduling order in two passes. preValidate marks required fields and derives 0ZMN from
 * the patient's age at the order date; on field changes it also recomputes the amount 0ZAM and the
 * balance 0ZBA. validate collects messages in m_warnings from the order's patient, procedures,
 * insurers and referrers, and adds rules keyed on the numeric status 0ZST. For scheduled orders it
 * also queries the database for patient and device time overlaps.
 */
package mellevex.layout.validator;

import mellevex.scheduler.SchedulerInterface;
import mellevex.util.Helper;

import java.util.GregorianCalendar;
import java.util.Properties;

public class Community_schOrderValidator extends DBValidator
{
	protected void preValidate()
	{
	    // Only unblocked orders, where 0ZBL is anything but "yes", get 0ZPI and 0ZRI as mandatory
	    // errors.
	    if(!"yes".equals(getValue("0ZBL")))
	    {
	        setMandatoryError("0ZPI");
	        setMandatoryError("0ZRI");
	    }

	    String si = getValue("0ZST");
	    // -80 is the fallback when 0ZST is empty or not a whole number, and it is what
	    // getOrderCalendar then receives.
	    int si_int = -80;

	    try
        {
            si_int = Integer.parseInt(si);
	    }
	    catch(Throwable ex)
	    {
	        // cannot parse number
	    }

	    RecordIterator ri = getIterator(m_schPatientTable);

	    while(ri.next())
        {
	        String sdob = ri.getValue("0BDT");

	        // Empty and "_" birth dates are skipped, leaving 0ZMN as it was; a date
	        // getCalendarFromDate cannot read is skipped the same way by the catch below.
	        if (!"".equals(sdob) && !"_".equals(sdob))
            {
	            try
	            {
                    GregorianCalendar gc = getCalendarFromDate(sdob);
	                gc.add(GregorianCalendar.YEAR, 18);

	                // 0ZMN becomes "no" only when the 18th birthday is strictly before the
	                // calendar getOrderCalendar gives for this status. A patient born 17 years
	                // before that date therefore gets "yes".
	                if (gc.before(getOrderCalendar(si_int)))
	                    setValue("0ZMN", "no");
	                else
	                    setValue("0ZMN", "yes");
	            }
	            catch (Exception ex)
	            {
	                // invalid date is ignored
	            }
            }
        }

	    ri = getIterator(m_schProcedureTable);
	    while(ri.next())
        {
            // Any unilateral procedure makes 0ZLA a mandatory warning.
            if ("Unilateral".equals(ri.getValue("0HLA")))
                setMandatoryWarning("0ZLA");
        }

		String refrCol = getRefreshingColid();

		// The amount and the balance are recomputed only for a single-field refresh, and which one
		// depends on the column that changed.
		if("fieldChange".equals(getRefreshType()))
		{
            if("0ZRI".equals(refrCol))
            {
                // With several procedures, each non-null 0HCO overwrites 0ZAM in turn, so the last
                // procedure's amount is kept.
                RecordIterator pr = getIterator(m_schProcedureTable);

                while(pr.next())
                {
                    String amount = pr.getValue("0HCO");
                    if(amount != null)
                        setValue("0ZAM", amount);
                }
            }

            // The balance 0ZBA is recomputed when either 0ZRI or an insurer's 0QPE is the changed
            // column.
            if("0ZRI".equals(refrCol) || "0QPE".equals(refrCol))
            {
                String copay_amount = getValue("0ZAM");

                if(copay_amount != null)
                {
                    try
                    {
                        // A 0ZAM that is not a whole number, such as "12.50", skips the whole
                        // computation and leaves 0ZBA unchanged.
                        int copay_int = Integer.parseInt(copay_amount);

                        RecordIterator ri2 = getIterator(m_schOrderInsurerTable);

                        while(ri2.next())
                        {
                            // Each order insurer's 0QPE is subtracted in turn; one that does not
                            // parse is skipped and the others still count.
                            String deductible_portion = ri2.getValue("0QPE");

                            if(deductible_portion != null)
                            {
                                try
                                {
                                    copay_int -= Integer.parseInt(deductible_portion);
                                }
                                catch(Throwable ex)
                                {
                                    // cannot parse number
                                }
                            }
                        }

                        // Clamped at zero: 0ZAM "100" with insurer portions "30", "x" and "80"
                        // gives 100 - 30 - 80 = -10, which is stored as "0".
                        if(copay_int < 0)
                            copay_int = 0;

                        setValue("0ZBA", "" + copay_int);
                    }
                    catch(Throwable ex)
                    {
                        // cannot parse number
                    }
                }
            }
        }
	}

	/**
	 * Each check below stands alone and appends its own message, so one order can collect many
	 * warnings.
	 */
	public void validate()
	{
		boolean blockedOrder = "yes".equals(getValue("0ZBL"));

		String si = getValue("0ZST");
		String db_si = getDBValue("0ZST");

		// Both statuses fall back to -80 when they do not parse, which the unschedule check
		// further down depends on.
		int si_int  = -80;
		int dbsi_int = -80;
		
		try
        {
            si_int = Integer.parseInt(si);
	    }
	    catch(Throwable ex)
	    {
	        // cannot parse number
	    }
		try
        {
            dbsi_int = Integer.parseInt(db_si);
	    }
	    catch(Throwable ex)
	    {
	        // cannot parse number
	    }

	    if(!blockedOrder)
        {
            //accession number should be unique
            shouldBeUnique("0ZAN", "orderPage");

            RecordIterator doc = getIterator(m_schOrderReferrerTable);

            // An order with no referrer rows gets one warning; otherwise each referrer row with an
            // empty 0YRI adds its own warning.
            if(doc.isEmpty())
            {
                m_warnings.add("An order should have at least one referring physician defined.");
            }
            else
            {
                while(doc.next())
                {
                    if("".equals(doc.getValue("0YRI")))
                        m_warnings.add("A referring physician should be selected.");
                }
            }
        }

		// Each order insurer is followed to its linked insurer records; a linked insurer with 0IPR
		// "yes" needs the order insurer's 0QCN filled, and the warning names it by 0INA.
		RecordIterator ri = getIterator(m_schOrderInsurerTable);

		while(ri.next())
        {
		    RecordIterator ri2 = ri.getIterator(m_schInsurerTable);
		    while(ri2.next())
		    {
		        if("yes".equals(ri2.getValue("0IPR")) && "".equals(ri.getValue("0QCN")))
		        {
		            // precertification number required
		            String in = ri2.getValue("0INA");
		            m_warnings.add("Insurance Company " + in + " requires a pre-certification number.");
		        }
		    }
        }
		
		// A pregnancy flag requires a "Waiver Form" attachment on the order.
		if("yes".equals(getValue("0ZPR")))
		{
		    shouldHaveAttachment("Patient is pregnant","order","Waiver Form");
		}

		String con_ag = getValue("0ZA1");

		// The contrast agent counts as present unless 0ZA1 is empty or the "---" placeholder; the
		// kidney, asthma and Glucophage warnings depend on it.
		boolean constrast_agent_present = !"".equals(con_ag) && !"---".equals(con_ag);
		ri = getIterator(m_schPatientTable);

		while(ri.next())
		{
		    // Any 0SEX other than "F", including an empty one, makes these two warnings fire when
		    // their fields are set.
		    if(!"F".equals(ri.getValue("0SEX")))
		    {
		        //PREGNANCY MESSAGE
		        if("yes".equals(getValue("0ZPR")))
		        {
		            m_warnings.add("Patient is not female and pregnancy is indicated.");
		        }

		        //last menstrual period is filled
		        if(!"".equals(getValue("0ZLM")))
		        {
		            m_warnings.add("Patient is not female and last menstrual period is indicated.");
		        }
            }


		    // The procedure loop sits inside the patient loop, so each warning below is added once
		    // per patient and procedure pair. Two procedures with contrast and a kidney problem
		    // give the kidney warning twice.
		    RecordIterator pr = getIterator(m_schProcedureTable);
		    while(pr.next())
            {
                // 0HTY picks the branch: "MR" and "CT" each have their own patient checks, and any
                // other type gets only the kidney check and the not-paid check.
                String pt = pr.getValue("0HTY");

                //KIDNEY PROBLEM WARNING
                if(constrast_agent_present && "yes".equals(ri.getValue("0PKP")))
                {
                    m_warnings.add("Contrast agent is used and patient has Kidney problems.");
                }



                //MR WARNINGS
                if("MR".equals(pt))
                {
                    String ps = "An MR procedure is scheduled, and patient ";

                    //pacemaker warning
                    if("yes".equals(ri.getValue("0PAC")))
                    {
                        m_warnings.add(ps + "has a pacemaker.");
                    }

                    //Metal implants warning
		            if("yes".equals(ri.getValue("0MET")))
                    {
                        m_warnings.add(ps + "has metal implants.");
                    }

                    //Works with metal
                    if("yes".equals(ri.getValue("0WWM")))
                    {
                        m_warnings.add(ps + "works with metal.");
                    }

                    //Cancer
                    if("yes".equals(ri.getValue("0HOC")))
                    {
                        m_warnings.add(ps + "has history of cancer.");
                    }

                    //BRAIN TUMOR
                    if("yes".equals(ri.getValue("0HOB")))
                    {
                        m_warnings.add(ps + "has history of brain tumor.");
                    }

                    //SURGERIES
                    if("yes".equals(ri.getValue("0PSU")))
                    {
                        m_warnings.add(ps + "has surgeries.");
                    }

                    //BRAIN SURGERY
                    if("yes".equals(ri.getValue("0AL9")))
                    {
                        m_warnings.add(ps + "has brain surgery.");
                    }

                    //VASCULAR SURGERY
                    if("yes".equals(ri.getValue("0AL0")))
                    {
                        m_warnings.add(ps + "has vascular surgery.");
                    }



                    //ASTHMA/HAY FEVER
                    if(constrast_agent_present && "yes".equals(ri.getValue("0PAH")))
                    {
                        m_warnings.add(ps + "has Asthma/Hay fever and contrast agent is used.");
                    }
                }
                else
                {
                    if("CT".equals(pt))
                    {
                        String ps = "A CT procedure is scheduled, and patient ";

                        //Diabetics
                        if("yes".equals(ri.getValue("0DIA")))
                        {
                            m_warnings.add(ps + "is diabetic.");
                        }

                        //Multiple Myeloma
                        if("yes".equals(ri.getValue("0MMY")))
                        {
                            m_warnings.add(ps + "has multiple myeloma.");
                        }

                        //DYE PREVENTION
                        if("yes".equals(ri.getValue("0PIV")))
                        {
                            m_warnings.add(ps + "had a problem with I.V. contrast dye prevention.");
                        }

                        //GLUCOPHAGE
                        if(constrast_agent_present && "yes".equals(ri.getValue("0PGL")))
                        {
                            m_warnings.add(ps + "takes Glucophage, please do not take the medicine for 48 hours after the exam is completed.");
                        }

                        //BLOOD WORK
                        if("yes".equals(getValue("0ZBW")))
                        {
                            String dob = ri.getValue("0BDT");

                            // The warning needs a 50th birthday strictly before the order
                            // calendar; an unreadable birth date is ignored.
                            if(!"".equals(dob))
                            {
                                try
                                {
                                    GregorianCalendar gc = getCalendarFromDate(dob);
                                    gc.add(GregorianCalendar.YEAR, 50);

                                    if(gc.before(getOrderCalendar(si_int)))
                                        m_warnings.add(ps + "has blood work been completed and over 50 years old.");
                                }
                                catch (Exception ex)
                                {
                                    // invalid date is ignored
                                }
                            }
                        }
                    }
                }

                // The scheduled start is read once for each procedure; an empty start turns off
                // the not-paid check.
                String start = getValue("0ZSS");

                // not paid checking
                RecordIterator ri2 = pr.getIterator(m_schProcedureInterRelationTable);

                while(ri2.next())
                {
                    String relatedProc = ri2.getValue("0RPC");
                    String ptype  = ri2.getValue("0RTY");
                    String insurer  = ri2.getValue("0RU1");

                    // Requires all of insurer, related procedure, scheduled start and a
                    // NotPaidInCaseOf relation.
                    if(!"".equals(insurer) && !"".equals(relatedProc) && !"".equals(start) && "NotPaidInCaseOf".equals(ptype))
                    {
                        shouldNotBeRelatedProcedures(getValue("0ZPI"), relatedProc, insurer, start, "Order may not be paid if it's a result of the same existing condition.", new String[]{"0ZAN", "0ZSS"});
                    }
                }
            }          
		}
		
		ri = getIterator(m_schProcedureTable);
		
		while(ri.next())
		{
		    // 0ZLA must match each procedure: a unilateral one needs a value other than empty or
		    // "-", and any other needs it empty or "-". With one procedure of each kind, one of
		    // the two warnings always fires whatever 0ZLA holds.
		    if("Unilateral".equals(ri.getValue("0HLA")))
            {
                String lat = getValue("0ZLA");
                if(lat == null || "".equals(lat) || "-".equals(lat))
                    m_warnings.add("Laterality is not indicated for an unilateral procedure.");
            }
            else
            {
                String lat = getValue("0ZLA");
                if(lat != null && !"".equals(lat) && !"-".equals(lat))
                    m_warnings.add("Laterality is indicated for a non-unilateral procedure.");
           	}
		}

		// -30 and above: checked in or greater status
		if(si_int >= -30)
        {
			// Female patients whose 12th birthday is strictly before the order calendar must have
			// 0ZPR and 0ZLM filled.
			ri = getIterator(m_schPatientTable);
			while(ri.next())
			{
				String sdob = ri.getValue("0BDT");
				String sex = ri.getValue("0SEX");

				if(!"".equals(sdob))
				{
					try
	                {
                        GregorianCalendar gc = getCalendarFromDate(sdob);
	                    gc.add(GregorianCalendar.YEAR, 12);

	                    if(gc.before(getOrderCalendar(si_int)) && "F".equals(sex))
	                    {
	                        shouldBeFilled(new String[]{"0ZPR","0ZLM"});
	                    }
	                }
	                catch (Exception ex)
	                {
	                    // invalid date is ignored
	                }
				}
			}
		}
		
		// Status -35, and only that status, requires 0ZRF.
		if(si_int == -35)
		{
		    shouldBeFilled(new String[]{"0ZRF"});
		}
		
		// -40: scheduled status
		if(si_int == -40)
		{
		    String ds = getValue("0ZSS");

			// Warns once the start plus 12 hours lies before the current time, so an order that
			// started 13 hours ago warns and one that started 11 hours ago does not.
			if(!"".equals(ds) &&!"_".equals(ds))
			{
				GregorianCalendar gc = getCalendarFromDate(ds);
				gc.add(GregorianCalendar.HOUR, 12);

				if(gc.before(new GregorianCalendar()))
					m_warnings.add("This Order is scheduled in the past and its Status is Scheduled.");
			}
		}

		// Compares the stored start and end with the edited ones; no warning is given if either
		// stored value is empty.
		if(si_int >= -30)
		{
			String ds = getDBValue("0ZSS");
			String de = getDBValue("0ZSE");
			
			String nds = getValue("0ZSS");
			String nde = getValue("0ZSE");
			
			if(!"".equals(ds) && !"".equals(de))
			{
				if(!ds.equals(nds)  || !de.equals(nde))
				{
					m_warnings.add("An Order with Checked In or greater Status is to be rescheduled.");
				}
			}
		}
		
		// -80 is also the fallback for an unparsable new status, so clearing 0ZST on an order
		// stored at -30 or above triggers this warning too.
		if(dbsi_int >= -30 && si_int == -80)
		{
			m_warnings.add("An Order with Checked In or greater Status is to be unscheduled.");
		}

		if(si_int == -40)
		{
		    String patid = getValue("0ZPI");
		    String orderid = getValue("0ZID");
		    String ds = getValue("0ZSS");
		    String de = getValue("0ZSE");

		    // The start shifted by +1 and the end shifted by -1, in SchedulerInterface's units,
		    // serve as bounds in the overlap filters below.
		    String d_ds = SchedulerInterface.addToDateTime(ds, 1);
		    String d_de = SchedulerInterface.addToDateTime(de, -1);

		    //CHECK PATIENT OVERLAPPING
		    if (!"".equals(patid))
		    {
		        String warnstr = "This patient is scheduled to another exam at the same time.";
		        Properties props = new Properties();

		        // First window: other orders whose 0ZSS falls between this start and the shifted
		        // end, for this patient, with 0ZST "-40:" and 0ZID built from "!" and this order's
		        // id.
		        props.setProperty("0ZSS", "(" + ds + "-" + d_de + ")()()");
    		    props.setProperty("0ZPI", patid);
    		    props.setProperty("0ZST", "-40:");
    		    props.setProperty("0ZID", "!" + orderid);

    		    if(!getDBIterator(new String[]{"0ZAN"},props).isEmpty())
				{
					m_warnings.add(warnstr);
				}
    		    else
    		    {
        		    // Runs only if the first query found nothing. The same props are reused, so
        		    // the patient, status and 0ZID filters stay, while 0ZSS is bounded above by
        		    // this start and 0ZSE below by the shifted start. This catches orders still
        		    // running when this one begins, and either hit gives the same warning.
        		    props.setProperty("0ZSS", "(-" + ds + ")()()");
					props.setProperty("0ZSE", "(" + d_ds + "-)()()");
					
					if(!getDBIterator(new String[]{"0ZAN"},props).isEmpty())
					{
						m_warnings.add(warnstr);
					}
				}
		    }

		    // Device overlap is not checked for blocked orders.
		    if (!blockedOrder)
		    {
    		    //CHECK RESOURCE OVERLAPPING
    		    boolean blocked = false;
    		    boolean overbooked = false;
    		    ri = getIterator(m_schDeviceProcedureTable);

    		    while(ri.next())
                {
                    String dev_id = ri.getValue("0EDI");

                    // Each device gets fresh flags and its own warning, so two conflicting devices
                    // give two messages.
                    if (dev_id != null)
					{
						blocked = false;
						overbooked = false;
						Properties props = new Properties();

						props.setProperty("0ZSS", "(" + ds + "-" + d_de + ")()()");
						props.setProperty("0EDI", dev_id);
						props.setProperty("0ZID", "!" + orderid);

						Helper.DEBUG("------ DEVICEID: ", dev_id);
						MTDBIterator tr = getMTDBIterator(new String[]{"0ZBL"}, props);

						// Any matched order with 0ZBL "yes" marks the device blocked and stops the
						// scan; other matches only mark it overbooked.
						while(tr.next())
						{
							if("yes".equals(tr.getValue("0ZBL")))
							{
								blocked = true;
								break;
							}
							else
								overbooked = true;
						}

						if(!blocked)
						{
							// The second window runs only when the first found no blocking entry.
							// Unlike the patient check, props carry no 0ZST filter here, so
							// matching orders of any status count.
							props.setProperty("0ZSS", "(-" + ds + ")()()");
							props.setProperty("0ZSE", "(" + d_ds + "-)()()");
        	            	tr = getMTDBIterator(new String[]{"0ZBL"}, props);

        	                while(tr.next())
        	                {
                                if("yes".equals(tr.getValue("0ZBL")))
        	                    {
        	                    	blocked = true;
        	                    	break;
        	                    }
        	                    else
        	                    	overbooked = true;
        	                }
        	            }

        	            // blocked and overbooked are the result of this device alone.
        	            if(blocked)
        	            {
        	            	m_warnings.add("This device is Blocked at the time of this Order.");
        	            }
        	            else if(overbooked)
        	            {
        	            	m_warnings.add("There is another Order scheduled on the same device at the same time.");
        	            }
        	        }
                }
    		}
		}
	}
}
