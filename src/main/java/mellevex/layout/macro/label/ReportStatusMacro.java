/*
 * Turns the study's report status into Preliminary, Final or Empty. The status comes from RPST,
 * falls back to STAT, and is treated as "0" when both are null.
 */
package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;

public class ReportStatusMacro extends LabelMacro {

	/**
	 * This LabelMacro provides information on a report status. Status values: Empty, Preliminary, Final.
	 */
	public ReportStatusMacro(LayoutPart parentPart) {
		super(parentPart);
	}

	@Override
	public void checkProperties() throws IMException {
	}

	@Override
	public void init() throws IMException {
	}

	@Override
	public String getHtml(String prefix, String macroMode, LayoutDataSource dataSource, String forcedID) {
		String stat;
		stat = dataSource.getValue(new FieldPointer("study", "RPST"));
		if (null == stat)
			stat = dataSource.getValue(new FieldPointer("study","STAT"));
		if (null == stat)
			stat = "0";
		// For example "90" gives " Preliminary", with its leading space, and "95" gives "Final"; a
		// non-numeric status makes parseInt throw.
		String result = Integer.parseInt(stat) < 95 ? " Preliminary" : "Final";
		// An addendum repeat count of -1 outside editonly mode overrides the status with Empty;
		// macroMode must not be null here.
		boolean emptyCondition = dataSource.getRepeatCount(new SourcePointer("addendum"))==-1 && !macroMode.equals("editonly");
		result = emptyCondition? "Empty" : result;
		return result;
	}

}
