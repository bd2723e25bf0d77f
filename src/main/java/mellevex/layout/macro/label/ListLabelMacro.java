/*
 * Renders the list display text supplied by a NotifyDataSource, and throws a RuntimeException with
 * any other data source, so it only works inside a NotifyLayout.
 */
package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.NotifyDataSource;

public class ListLabelMacro extends LabelMacro {

	public ListLabelMacro(LayoutPart parentPart) {
		super(parentPart);
	}

	@Override
	public void checkProperties() throws IMException {
	}

	public String getHtml(String prefix, String macroMode, LayoutDataSource dataSource, String forcedID) {
		if( dataSource instanceof NotifyDataSource) {
			return ((NotifyDataSource)dataSource).getListDisp();
		} else {
			throw new RuntimeException( "ListLabelMacro should be used in NotifyLayout only.");
		}
	}

	public void init() throws IMException {
	}
	

}
