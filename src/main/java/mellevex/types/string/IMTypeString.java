package mellevex.types.string;

import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.util.Properties;

/**
 * The general type: text values (LO, SH, CS, UI, ...), and the type of any VR without a class.
 */
public class IMTypeString extends IMType {

	/** The value for a table cell, as HTML. */
	public String displayField(String value, String dbName, Result results, Properties prop, IMSession session) {
		// The text is HTML-encoded here so its <, > and & show as characters in the cell; null
		// gives an empty cell.
		return Helper.htmlEncode(displayFieldText(value, dbName, results, prop));
	}
}
