/*
 * Shows a date field and a time field from one table as a single date-time. checkProperties parses
 * the content property into two field pointers and must run before getHtml. getHtml canonizes each
 * value, joins them with an underscore and formats the result through the DA_TM type's report
 * display.
 */
package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.types.IMType;

import java.util.HashMap;
import java.util.Map;

public class DateTimeLabelMacro extends LabelMacro {

	public DateTimeLabelMacro(LayoutPart parentPart) {
		super(parentPart);
	}
	
	protected static final Map<String, Object> PROPERTYMAP = new HashMap<String, Object>();
		
	private FieldPointer dateField;
	private FieldPointer timeField;
	
	@Override
	public void checkProperties() throws IMException {
		String suffix = (getID() == null ? "" : (" " + getID()));
		String content = getProperty("content");
		if (content == null)
			throw new IMException("Required property \"content\" missing in DateTimeLabelMacro" + suffix + "!");
	
		// Content has the form table_dateField+timeField, split at the first underscore and then
		// at the first plus sign. For example, "exam_D1+T1" gives table "exam", date field "D1"
		// and time field "T1", so the table name cannot contain an underscore.
		int i = content.indexOf("_");
		if (i < 0 )
			throw new IMException("Property \"content\" is malformed in DateTimeLabelMacro" + suffix + ": " + content);
		
		String table = content.substring(0, i);
		String fields = content.substring(i + 1);
		i = fields.indexOf("+");
		if (i < 0 )
			throw new IMException("Property \"content\" is malformed in DateTimeLabelMacro" + suffix + ": " + content);
		
		this.dateField = new FieldPointer(table, fields.substring(0, i));
		this.timeField = new FieldPointer(table, fields.substring(i + 1));
	}

	public void init() throws IMException {
	}

	public String getHtml(String prefix, String macroMode, LayoutDataSource dataSource, String forcedID) {
		// With no data source there is nothing to read, and the macro renders null.
		if (dataSource == null)
			return null;
		
		String date = dataSource.getValue(this.dateField);
		String time = dataSource.getValue(this.timeField);
				
		String dateTime = IMType.getTypeFor("DA").canonize(date);
		
		// When the time value is missing, only the canonized date is passed on for display.
		if (time != null) {
			dateTime += "_" + IMType.getTypeFor("TM").canonize(time);
		}
		
		return IMType.getTypeFor("DA_TM").displayReport(dateTime); 
	}
}
