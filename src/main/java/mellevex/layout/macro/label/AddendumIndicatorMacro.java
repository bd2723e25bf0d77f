/*
 * Renders a bold, red, underlined link reading "The report contains an addendum" that points at
 * the anchor section_<intid> of the last addendum entry. It renders a non-breaking space in
 * printfriendly mode or when the data source reports no addendum repeats.
 */
package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;

public class AddendumIndicatorMacro extends LabelMacro {

	public AddendumIndicatorMacro(LayoutPart parentPart) {
		super(parentPart);
	}

	@Override
	public void checkProperties() throws IMException {
	}

	@Override
	public void init() throws IMException {
	}

	@Override
	public String getHtml(String prefix, String macroMode,
			LayoutDataSource dataSource, String forcedID) {
		int count = dataSource.getRepeatCount(new SourcePointer("addendum"));
		// A count of zero or a negative count both mean there is nothing to link to.
		if ("printfriendly".equals(macroMode) || count <= 0) { // no addendums at all or printfriendly version
			return "&nbsp;";
		} else {
			int current = dataSource.getRepeatPointer(new SourcePointer("addendum"));
			// Moves to position count - 1 (for example 2 when there are three addendums) so the
			// intid read next comes from the last addendum. The saved position is restored right
			// after, so the surrounding repeated content keeps its place.
			dataSource.setRepeatPointer(new SourcePointer("addendum"), count - 1);
			String intid = dataSource.getValue(new FieldPointer("addendum", "intid"));
			dataSource.setRepeatPointer(new SourcePointer("addendum"), current);
			String anchor = "<A "+"href=\"#section_" + intid + "\">";//<A href="#section_{@+addendum:intid}">
			return "<b>" + anchor + "<font color=red><u>"
					+ "The report contains an addendum" + "</u>" + "</font>"
					+ "</a></b>";
		}
	}
	
	
	

}
