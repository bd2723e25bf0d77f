package mellevex.types.date;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterDate;
import mellevex.imsession.IMEnv;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A date, kept as yyyyMMdd and shown in the date format of the setting DATE_FORMAT. Its filter
 * is the date filter (IMFilterDate): "[!]item;item...", an item being
 * "(from-to)(days)(timefrom-timeto)" or a value that the dates start with.
 */
public class IMTypeDA extends IMType {

	/** The date format the users read and type. */
	public static String getFormat() {
		return IMEnv.getEnv("DATE_FORMAT");
	}

	/** yyyyMMdd in the date format, or null when it is no date. */
	static String showDate(String date) {
		Date d = parse(date, "yyyyMMdd");
		return d == null ? null : new SimpleDateFormat(getFormat()).format(d);
	}

	private static Date parse(String s, String format) {
		SimpleDateFormat f = new SimpleDateFormat(format);
		// Non-lenient, so an impossible day such as "20010231" is rejected instead of rolling into
		// the next month.
		f.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date d = f.parse(s, pos);
		// The whole text must parse: "20010131x" is no date.
		return pos.getIndex() == s.length() ? d : null;
	}

	public String displayText(String value) {
		String date = value == null ? "" : showDate(value);
		// A value that is no date shows unchanged; null shows as "".
		return date == null ? value : date;
	}

	/**
	 * A date in the date format or as yyyyMMdd, with the time of day after a blank or '_' for
	 * the types that keep one; a value that is no date stays as it is.
	 */
	public String canonize(String value) {
		value = super.canonize(value);
		// Splits at the first blank or '_' into the date and the rest, taken as the time of day.
		String[] dt = value.split("[ _]", 2);
		// The user's format is tried first, so a text that fits both formats reads as the user's.
		Date d = parse(dt[0], getFormat());
		if (d == null)
			d = parse(dt[0], "yyyyMMdd");
		if (d == null)
			return value;
		String date = new SimpleDateFormat("yyyyMMdd").format(d);
		// A time typed for a type without a time column is dropped.
		return dt.length > 1 && hasTime() ? date + "_" + IMFilterDate.canonizeTime(dt[1]) : date;
	}

	public IMFilter getFilter(int filterMode) {
		return new IMFilterDate(filterMode);
	}

	/** The SQL of the value, of its date and of its time of day (null without one) in the column(s) db. */
	protected String valueSQL(String db) {
		return db;
	}

	protected String dateSQL(String db) {
		return db;
	}

	protected String timeSQL(String db) {
		return null;
	}

	private boolean hasTime() {
		// Probes with "": this class answers null, and the subclasses that keep a time answer SQL
		// text.
		return timeSQL("") != null;
	}

	private String bound(String b) {
		// Without a time column, a bound is cut to its 8 date characters: "20010131_0830" gives
		// "20010131".
		return !hasTime() && b.length() > 8 ? b.substring(0, 8) : b;
	}

	private static String q(String s) {
		return "'" + Helper.sqlEncode(s) + "'";
	}

	private static String daysAgo(int days) {
		// The long constant keeps days * 86400000 from overflowing int. The date is formatted in
		// the server's default time zone.
		return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - days * 86400000L));
	}

	public String filterSQLClauseAND(String dbField, String expr) {
		boolean not = expr != null && expr.startsWith("!");
		StringBuffer sb = new StringBuffer();
		// A null expression gives no clause. Empty items, as in "a;;b", are skipped.
		for (String item : (expr == null ? "" : expr.substring(not ? 1 : 0)).split(";")) {
			if (item.length() > 0)
				sb.append(sb.length() > 0 ? " OR " : "").append("(").append(itemSQL(dbField, item)).append(")");
		}
		// "!" negates the OR of all items together.
		return sb.length() == 0 ? "" : (not ? " AND NOT (" : " AND (") + sb + ")";
	}

	private String itemSQL(String db, String item) {
		String[] p = IMFilterDate.parse(item);
		String v = valueSQL(db), t = timeSQL(db);
		// A plain item is a prefix match over its own length: "200101" keeps the whole month
		// 200101.
		if (p == null)
			return "LEFT(" + v + "," + bound(item).length() + ")=" + q(bound(item));
		List<String> c = new ArrayList<String>();
		if (p[0].length() > 0)
			c.add(v + ">=" + q(bound(p[0])));
		// The upper bound compares only as many characters as it has, so "-200101" includes the
		// last day of that month.
		if (p[1].length() > 0)
			c.add("LEFT(" + v + "," + bound(p[1]).length() + ")<=" + q(bound(p[1])));
		// "last n days" runs from n days ago to today, both included.
		if (p[2].matches("\\d+"))
			c.add(dateSQL(db) + " BETWEEN " + q(daysAgo(Integer.parseInt(p[2]))) + " AND " + q(daysAgo(0)));
		// Time bounds apply only to types with a time column.
		if (t != null && p[3].length() > 0)
			c.add(t + ">=" + q(p[3]));
		if (t != null && p[4].length() > 0)
			c.add("LEFT(" + t + "," + p[4].length() + ")<=" + q(p[4]));
		// An item with every part empty gives "1=1" and keeps all rows.
		return c.isEmpty() ? "1=1" : String.join(" AND ", c);
	}

	/** E.g. "2024-01-01 - 2024-01-31, last 7 days, 08:00:00 - 12:00:00"; items are separated by "; ". */
	public String displayFilter(String expr) {
		boolean not = expr.startsWith("!");
		List<String> items = new ArrayList<String>();
		for (String item : expr.substring(not ? 1 : 0).split(";")) {
			String[] p = IMFilterDate.parse(item);
			// An item that is no range shows as a single value.
			if (p == null) {
				items.add(displayText(item));
				continue;
			}
			List<String> c = new ArrayList<String>();
			if (p[0].length() + p[1].length() > 0)
				c.add(displayText(p[0]) + " - " + displayText(p[1]));
			if (p[2].length() > 0)
				c.add("last " + p[2] + " days");
			if (p[3].length() + p[4].length() > 0)
				c.add(IMFilterDate.showTime(p[3]) + " - " + IMFilterDate.showTime(p[4]));
			items.add(String.join(", ", c));
		}
		return (not ? "!" : "") + String.join("; ", items);
	}

	/**
	 * The DICOM date range of a single filter item for the date tag and, when the tag is
	 * "date_time", the time range for the time tag; empty for what a query can't express.
	 */
	public String createQRClause(String dicomTag, String value) {
		String[] tags = dicomTag.split("_");
		String date = "", time = "";
		// A negation or several items cannot be put into one query, so both ranges stay empty.
		if (value != null && !value.startsWith("!") && value.indexOf(';') < 0) {
			String[] p = IMFilterDate.parse(value);
			if (p == null) {
				// A single value gives from = to. Its time is what follows '_': "20010131_0830"
				// gives date "20010131" and time "0830".
				String t = value.indexOf('_') > 0 ? value.substring(value.indexOf('_') + 1) : "";
				p = new String[] {value, value, "", t, t};
			}
			// A day count without dates turns into a date range ending today.
			if (p[0].length() + p[1].length() == 0 && p[2].matches("\\d+"))
				p = new String[] {daysAgo(Integer.parseInt(p[2])), daysAgo(0), "", p[3], p[4]};
			date = range(p[0].split("_")[0], p[1].split("_")[0]);
			time = range(p[3], p[4]);
		}
		String s = "(" + tags[0] + ") [" + date + "]\n";
		return tags.length > 1 ? s + "(" + tags[1] + ") [" + time + "]\n" : s;
	}

	private static String range(String from, String to) {
		// Equal bounds give one value. An empty bound gives an open range such as "20010101-".
		return from.equals(to) ? from : from + "-" + to;
	}
}
