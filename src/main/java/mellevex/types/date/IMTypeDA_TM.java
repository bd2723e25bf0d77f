package mellevex.types.date;

/**
 * A date and a time of day kept in two columns (DA and TM); the value is "date_time".
 */
public class IMTypeDA_TM extends IMTypeDate {

	/** The date and the time of day as one text; either may be "". */
	public String displayTextFromTypes(String date, String time) {
		return displayText(date + (time == null || time.length() == 0 ? "" : "_" + time));
	}

	protected String valueSQL(String db) {
		// Builds "date_time" in SQL, so prefix matches and ">=" compare as with a one-column Date
		// value. A NULL time gives "date_".
		return "CONCAT(" + dateSQL(db) + ",'_',IFNULL(" + timeSQL(db) + ",''))";
	}

	protected String dateSQL(String db) {
		// db holds the two columns as "dateColumn,timeColumn".
		return db.split(",")[0];
	}

	protected String timeSQL(String db) {
		// Without a comma, indexOf gives -1 and the whole of db is taken.
		return db.substring(db.indexOf(',') + 1);
	}
}
