/*
 * Displays and edits long text fields. displayField cuts text longer than 32 characters and links
 * the cut text to a popup with the full value; the popup needs a row ID taken from a
 * DBLDSWrapperSqlResult or from the SYUI column of results managed by an IMFieldManager.
 * inputField offers a textarea, and createModFileTag writes errorCode to a temporary file
 * referenced by -b.
 */
package mellevex.types.string;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.DBLDSWrapperSqlResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

public class IMTypeLT extends IMTypeString {
	
	public String displayField(String value, String dbName, Result results, Properties prop, IMSession session) {
		String table = "";
		String rowID = "";
		if (results instanceof DBLDSWrapperSqlResult) {
			DBLDSWrapperSqlResult r = (DBLDSWrapperSqlResult) results;
			rowID = r.getRowID();
			table = "&cLayoutType="+r.getLayoutType();
		} else {
			String _syui = null;
			FieldManager _fm = null;
			if (results!=null) {
				_syui = results.getValue("SYUI");
				_fm = results.getFieldManager();
			}
			// Without a row ID no popup link can be built, so the parent's display is used and an
			// empty result shows as "-".
			if (_syui!=null && _fm!=null && _fm instanceof IMFieldManager) rowID = _syui;
			else {
				String text = super.displayField(value, dbName, results, prop, session);
				return ("".equals(text)) ? "-" : text;
			}
		}
		String text = displayFieldText(value, null, results, prop);
		if (text!=null && text.length()>32) {
			text = Helper.htmlEncode(text.substring(0, 32));
			if ("".equals(text)) text = "-";
			// The popup title is the field's UI name with spaces replaced by underscores.
			return "<A href=\"javascript:void IMpopup('/cases/displayLongValue.jsp?cRowID="+rowID+"&cField="+dbName+table+"', '"+Helper.replace(IMBaseFieldManager.staticGetUiName(dbName)," ","_")+"');"+"\">"+text+"</A>";
		} else {
			return Helper.htmlEncode(text);
		}
	}

	protected String createModFileTag(String value, String url, String errorCode) {
		if (value!=null && url!=null && errorCode!=null) {
			// The file name joins the current time and Helper.getCounter() under the TMP
			// directory.
			String filepath = IMEnv.getEnv("TMP") + "/" + "multilinetext_mod."+System.currentTimeMillis()+"."+Helper.getCounter();
			Helper.writeTextFile(filepath, errorCode);
			return "-t \"("+value+")\" -r "+url+" -b \""+filepath+"\"\n";
		}
		return "";
	}

	public String inputField(String colid, String dbName, Properties pp, IMBaseFieldManager fm, boolean showDefValue, IMSession session) throws IOException {
           // The edited value starts as dbName. When StudyInstanceUID is set it is replaced by the
           // value read from DICOM for colid, and an SQLException keeps dbName.
           String valueToEdit = dbName;
           String cStudyUID = pp.getProperty("StudyInstanceUID");
           if (cStudyUID!=null) {
              try {
                 valueToEdit = Helper.readValueFromDicom(cStudyUID, colid);
              } catch (SQLException e) {}
           }
           
           StringBuffer buffer = new StringBuffer("");
           // The old value is emitted only when showDefValue is false, and EmptyInit's presence is
           // passed as a flag.
           if (!showDefValue) buffer.append(inputOldValue(colid, valueToEdit, pp.containsKey("EmptyInit")));
           buffer.append("<TEXTAREA NAME=\"qe_").append(colid).append("\" WRAP=\"SOFT\" rows=5 cols=20>").append(Helper.htmlEncode(valueToEdit)).append("</TEXTAREA>");
           return buffer.toString();

	}
	
}
