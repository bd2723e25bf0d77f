/*
 * Marks 0DNA, 0DFA and 0DTY as mandatory errors. When a 0EPI field change triggers the refresh,
 * each refreshing record takes 0HTI from its linked procedures into 0ETI. When 0DFA changes, the
 * facility's 0FOD, 0FOF and 0FOT are copied into 0DOD, 0DOF and 0DOT.
 */
package mellevex.layout.validator;

public class DefaultschDeviceValidator extends DBValidator
{
	protected void preValidate()
	{
		setMandatoryError("0DNA");
		setMandatoryError("0DFA");
		setMandatoryError("0DTY");

		String refrCol = getRefreshingColid();

		if("fieldChange".equals(getRefreshType()))
		{
			if("0EPI".equals(refrCol))
			{
				RecordIterator ri = getRefreshingRecords();
				if(!ri.isEmpty())
				{
					while(ri.next())
					{
						RecordIterator procedureIterator = ri.getIterator(m_schProcedureTable);

						while(procedureIterator.next())
						{
							String deftime = procedureIterator.getValue("0HTI");

							// Null and empty 0HTI values are skipped so they never clear 0ETI; the
							// last non-empty one wins.
							if(deftime != null)
							{
								if(!"".equals(deftime))
									ri.setValue("0ETI", deftime);
							}
						}
					}
				}
            }

			if("0DFA".equals(refrCol))
			{
				RecordIterator ri = getIterator(m_schFacilityTable);

				while(ri.next())
                {
                    String d = ri.getValue("0FOD");
					if(d != null)
					{
						if(!"".equals(d))
							setValue("0DOD", d);
					}

					d = ri.getValue("0FOF");
					if(d != null)
					{
						if(!"".equals(d))
							setValue("0DOF", d);
					}

					d = ri.getValue("0FOT");
					if(d != null)
					{
						if(!"".equals(d))
							setValue("0DOT", d);
					}
                }
			}
		}
	}

	public void validate()
	{
	}
}
