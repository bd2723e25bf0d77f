/*
 * Renders the study table's SYUI field through the inherited getValue helper and has no properties
 * to check.
 */
package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

public class StudyCommentMacro extends LabelMacro {

	public StudyCommentMacro(LayoutPart parentPart) {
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
		return getValue("study", "SYUI", dataSource);
	}

}
