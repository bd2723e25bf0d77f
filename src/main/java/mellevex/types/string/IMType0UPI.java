/*
 * Shows a value as a link to the cases page filtered by that value when tabs are on and results or
 * properties are given; otherwise it shows plain display text.
 */
package mellevex.types.string;

import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.util.Properties;

public class IMType0UPI extends IMTypePAID {

	public String displayField(String value, String dbName, Result results, Properties prop, IMSession session) {
		if ((results != null || prop != null) && "true".equals(session.sessionVariables.getProperty("usetabs"))) {
			String escapedValue = Helper.htmlEncode(displayText(value));
			if ("".equals(escapedValue))
				return "&nbsp;";
			return "<A href=\"/cases/index.jsp?qf_PAID="+Helper.URLEncode(value)+"\">"+escapedValue+"</A>";
		}
		return displayText(value);
	}

}
