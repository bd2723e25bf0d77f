/*
 * Checks a procedure record and keeps its derived fields in step with its parts and devices.
 * preValidate makes 0HNA, 0HTY and 0HTI mandatory. On a field change it copies the procedure time
 * into changed device rows, or rebuilds body parts, time and RVU from every combined part's own
 * procedure record. validate checks that the length is a positive integer and that each device row
 * names a device. It uses queries on 0CPC/0CPP to reject nested combinations, and warns when a
 * device lacks any of the sub-procedures.
 */
package mellevex.layout.validator;

import mellevex.util.Helper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class DefaultschProcedureValidator extends DBValidator
{
	
	protected void preValidate()
	{
		setMandatoryError("0HNA");
		setMandatoryError("0HTY");
		setMandatoryError("0HTI");
		String refreshingColid = getRefreshingColid();
		if (!"fieldChange".equals(getRefreshType()))
			return;
		
		
		if ("0EDI".equals(refreshingColid))	// Device can be chosen for a procedure
		{
			RecordIterator refreshingRecords = getRefreshingRecords();
			String sProcedureTime = getValue("0HTI");	// procedure time
			// The time is copied into the changed device rows only when the procedure already has
			// a non-empty 0HTI.
			if (!refreshingRecords.isEmpty() && sProcedureTime != null && !"".equals(sProcedureTime))
			{
				while (refreshingRecords.next())
				{
					refreshingRecords.setValue("0ETI", sProcedureTime);
				}	
			}
		}
		if ("0CPC".equals(refreshingColid)) // applies only to the combined procedures
		{
			String sBodyParts = "";
			// Both totals start at "000000" and go through addTimes. They are written back only if
			// they end up different from "000000", so a procedure with no timed or RVU-bearing
			// parts keeps its own values.
			String sProcedureTimes = "000000"; 
			String sRVUs = "000000";
			
			Set bodyPartSet = new HashSet();
			
			// all combined procedure parts are taken into account not only the currently added one
			RecordIterator combinedProcedureIterator = getIterator(m_schCombinedProcedureTable);
			while (combinedProcedureIterator.next())
			{
				String sCombinedProcedureCode = combinedProcedureIterator.getValue("0CPC");
				
				RecordIterator externalProcedureIterator = getExternalRecord(m_schProcedureTable,
												sCombinedProcedureCode);
				externalProcedureIterator.next();
				
				String sBodyPart = externalProcedureIterator.getValue("0HBP");
				if (sBodyPart != null && !"".equals(sBodyPart))
					bodyPartSet.add(sBodyPart);	// add unique body parts
				
				String sProcedureTime = externalProcedureIterator.getValue("0HTI");
				if (sProcedureTime != null && !"".equals(sProcedureTime))
				{
					sProcedureTimes = addTimes(sProcedureTimes, sProcedureTime);
				}

				String sRVU = externalProcedureIterator.getValue("0HRV");
				if (sRVU != null && !"".equals(sRVU))
				{
					sRVUs = addTimes(sRVUs, sRVU);
				}
			}
			
			if (bodyPartSet.size() > 0)
			{
				// body parts are joined with a backslash
				Iterator bodyPartIterator = bodyPartSet.iterator();
				boolean bFirstPart = true;
				while (bodyPartIterator.hasNext())
				{
					if (!bFirstPart)
					{
						sBodyParts += "\\";
					}
					bFirstPart = false;
					sBodyParts += (String) bodyPartIterator.next();
				}
			}
			
			if (!"".equals(sBodyParts))
				setValue("0HBP", sBodyParts);
			if (!"000000".equals(sProcedureTimes))
				setValue("0HTI", sProcedureTimes);
			if (!"000000".equals(sRVUs))
				setValue("0HRV", sRVUs);
		}
	}
	
	public void validate()
	{
		String sProcedureLength = getValue("0HTI");
		
		if (!"".equals(sProcedureLength))
		{
			try
			{
				// "0" or "-5" gives the "must be positive" error, and "abc", "1.5" or a null value
				// gives "not a valid number". Only an empty string skips the check.
				if (Integer.parseInt(sProcedureLength) <= 0)
					m_errors.add(getLabel("0HTI") + " must be positive.");
			}
			catch (Throwable t)
			{
				m_errors.add(getLabel("0HTI") + " is not a valid number.");
			}
		}
		
		RecordIterator deviceProcedureIterator = getIterator(m_schDeviceProcedureTable);
		while (deviceProcedureIterator.next())
		{
			String sDeviceCode = deviceProcedureIterator.getValue("0EDI");
			
			// One warning is added for each device row without a device, so two empty rows give
			// two warnings.
			if (sDeviceCode == null || "".equals(sDeviceCode))
			{
				m_warnings.add("A device should be selected at Device Info.");
			}
		}
			
		RecordIterator combinedProcedureIterator = getIterator(m_schCombinedProcedureTable);
		// Runs only if this procedure has parts. It searches stored part rows whose 0CPC is this
		// procedure's 0HID; each parent 0CPP found adds an error naming that parent.
		if (combinedProcedureIterator.next())
		{
			String sCombinedProcedureCode = getValue("0HID");
			Properties condition = new Properties();
			condition.setProperty("0CPC", sCombinedProcedureCode);
			MTDBIterator combinedParentProcedureIterator = getMTDBIterator(new String [] {"0CPP"}, condition);
			while (combinedParentProcedureIterator.next())
			{
				RecordIterator externalRecordIterator = getExternalRecord(m_schProcedureTable, combinedParentProcedureIterator.getValue("0CPP"));
				if (externalRecordIterator != null)
				{
					String sParentProcedureName;
					externalRecordIterator.next();
					sParentProcedureName = externalRecordIterator.getValue("0HNA");
	            	m_errors.add("This combined procedure is a sub-procedure of " + sParentProcedureName + ".");
				}
			}
		}
		combinedProcedureIterator = getIterator(m_schCombinedProcedureTable);
        while (combinedProcedureIterator.next())
        {
        	String sCombinedProcedureCode = combinedProcedureIterator.getValue("0CPC");
        	if (sCombinedProcedureCode != null)
        	{
        		RecordIterator externalRecordIterator = getExternalRecord(m_schProcedureTable, sCombinedProcedureCode);
        		String sCombinedProcedureName;
        		externalRecordIterator.next();
        		sCombinedProcedureName = externalRecordIterator.getValue("0HNA");
        		Properties condition = new Properties();
        		// Searches for rows whose parent 0CPP is this part. Any such row means the part is
        		// itself combined, which gives an error naming the part.
        		condition.setProperty("0CPP", sCombinedProcedureCode);
        		MTDBIterator combinedprocedureExtractor = getMTDBIterator(new String [] {"0CPC"}, condition);
        		// a sub-procedure must not itself be combined
        		if (combinedprocedureExtractor.next())
        		{
        			String sCombinedSubProcedureCode = combinedprocedureExtractor.getValue("0CPC");
        			if (sCombinedSubProcedureCode != null && !"".equals(sCombinedSubProcedureCode))
        			{
        				Helper.DEBUG("procedure validator", "0CPC:" + sCombinedSubProcedureCode);
        				m_errors.add("This combined procedure contains another combined procedure (" + sCombinedProcedureName + ")");
        			}
        		}
        		// every device of this procedure should support the sub-procedure
                RecordIterator deviceProcedureIterator2 = getIterator(m_schDeviceProcedureTable);
                while (deviceProcedureIterator2.next())
                {
                	String sDeviceCode = deviceProcedureIterator2.getValue("0EDI");
                	// For each device row, looks through every stored 0EPI entry for the device's
                	// 0EDI and stops at the first match with the part code. A device row without a
                	// device record never matches, so it warns with an empty device name.
                	boolean bCurrentDeviceSupportsSubprocedure = false;
                	String sCurrentDeviceName = "";
                	
                	RecordIterator deviceIterator = deviceProcedureIterator2.getIterator(m_schDeviceTable);
                	while (deviceIterator.next())
                	{
                		sCurrentDeviceName = deviceIterator.getValue("0DNA");
                		Properties deviceCondition = new Properties();
                		deviceCondition.setProperty("0EDI", sDeviceCode);
                		MTDBIterator deviceProcedureExtractor = getMTDBIterator(new String[] {"0EPI"}, deviceCondition);
                		while (deviceProcedureExtractor.next())	// multiple procedure 
                		{
                			if (sCombinedProcedureCode.equals(deviceProcedureExtractor.getValue("0EPI")))
                			{
                				bCurrentDeviceSupportsSubprocedure = true;
                				break;
                			}
                				
                		}
                	}
            		if (!bCurrentDeviceSupportsSubprocedure)
					{
						m_warnings.add("The sub-procedure " + sCombinedProcedureName + " is not supported by the device " + sCurrentDeviceName + " .");
					}
                }
                	
        	}
        }
	}
}
