package mellevex.types.date;

import mellevex.filters.IMFilterDate;

/**
 * A date with its time of day in one column, yyyyMMdd_HHmmss.
 */
public class IMTypeDate extends IMTypeDA {

	/** E.g. "2024-01-31 08:30:00"; a value that is no date stays as it is. */
	public String displayText(String value) {
		if (value == null)
			return "";
		String[] dt = value.split("_", 2);
		String date = showDate(dt[0]);
		if (date == null)
			return value;
		// An empty time after '_' shows the date alone.
		return dt.length > 1 && dt[1].length() > 0 ? date + " " + IMFilterDate.showTime(dt[1]) : date;
	}

	protected String dateSQL(String db) {
		// Characters 1 to 8 hold the date; SQL's SUBSTRING is 1-based and the time starts at 10,
		// after the '_' at 9.
		return "LEFT(" + db + ",8)";
	}

	protected String timeSQL(String db) {
		return "SUBSTRING(" + db + ",10)";
	}
}
