/*
 * Renders the current system date, time or both, as chosen by the DTType property. The parts are
 * joined and shown through the DA_TM type's display text. The DTType property is only stored by
 * checkProperties, so that call must come before getHtml.
 */
package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.util.Helper;

import java.util.HashMap;
import java.util.Map;

/**
 * LabelMacro to display current time and/or date.
 * <BR>
 */

public class CurrentDTLabelMacro extends LabelMacro {

	public CurrentDTLabelMacro(LayoutPart parentPart) {
		super(parentPart);
	}
	
	protected static final Map<String, Object> PROPERTYMAP = new HashMap<String, Object>();
		
	private String type;
	
	@Override
	public void checkProperties() throws IMException {
		// Without a DTType property the type is "DA", which shows only the date.
		type = getProperty( "DTType", "DA"); 
	}

	public void init() throws IMException {
	}

	public String getHtml(String prefix, String macroMode, LayoutDataSource dataSource, String forcedID) {
		long currentTime = System.currentTimeMillis();		
		// A type starting with "DA" yields the date, and one ending in "TM" yields the time:
		// "DA_TM" gives both, "TM" only the time, and anything else two empty strings.
		String date = type.startsWith("DA") ? Helper.longToDate( currentTime) : "";
		String time = type.endsWith("TM") ? Helper.longToTime( currentTime) : "";
				
		return ((IMTypeDA_TM)IMType.getTypeFor("DA_TM")).displayTextFromTypes( date, time); 
	}
}
