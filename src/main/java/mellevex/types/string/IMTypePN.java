package mellevex.types.string;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterPNString;
import mellevex.filters.IMFilterPersonName;
import mellevex.filters.IMFilterSelect;
import mellevex.filters.IMFilterString;
import mellevex.filters.IMFilterStringPart;
import mellevex.imsession.IMEnv;

/**
 * A person's name, kept as DICOM keeps it: "family^given^middle^prefix^suffix". It shows as
 * "family, given middle prefix suffix".
 */
public class IMTypePN extends IMTypeString {

	public String displayText(String value) {
		if (value == null)
			return "";
		// Empty components are skipped: "Doe^John^^Dr" shows "Doe, John Dr", and "^John" shows
		// "John".
		String[] c = value.split("\\^");
		StringBuffer sb = new StringBuffer(c[0]);
		for (int i = 1; i < c.length; i++)
			if (c[i].length() > 0)
				sb.append(sb.length() > 0 && i == 1 ? ", " : " ").append(c[i]);
		return sb.toString().trim();
	}

	/** "family, given middle ..." as "family^given^middle..."; a value with '^' stays as it is. */
	public String canonize(String value) {
		value = super.canonize(value);
		// Only a comma form is converted.
		if (value.indexOf('^') >= 0 || value.indexOf(',') < 0)
			return value;
		String rest = value.substring(value.indexOf(',') + 1).trim();
		// "Doe, John Paul" gives "Doe^John^Paul", and "Doe," gives "Doe".
		return value.substring(0, value.indexOf(',')).trim() + ("".equals(rest) ? "" : "^" + rest.replaceAll("\\s+", "^"));
	}

	/**
	 * The lines of a name format (DefaultNameFormat, ListNameFormat), from the setting of that
	 * name, else the built-in one; "%1" to "%5" stand for the family, given and middle names,
	 * the prefix and the suffix.
	 */
	public static String[] getNameFormat(String formatName) {
		String format = IMEnv.getEnv(formatName);
		if (format == null)
			format = "ListNameFormat".equals(formatName) ? "%1, %2 %3" : "%4 %2 %3 %1 %5";
		// A format's lines are separated by '|'.
		return format.split("\\|");
	}

	/** The name by the first line of the format. */
	public String displayNameByFormat(String value, String formatName) {
		if (value == null)
			return "";
		// The padding and the -1 limit give at least five components: "Doe^John" yields Doe, John
		// and empty strings.
		String[] c = (value + "^^^^").split("\\^", -1);
		String text = getNameFormat(formatName)[0];
		for (int i = 1; i <= 5; i++)
			text = text.replace("%" + i, c[i - 1]);
		// Squeezes blanks, strips blanks and commas at both ends and pulls commas left. "Doe^John"
		// gives "Doe, John" in the list format and "John Doe" in the default one.
		return text.replaceAll("\\s+", " ").replaceAll("^[ ,]+|[ ,]+$", "").replaceAll(" ,", ",");
	}

	public String displayOrdinaryText(String value) {
		return displayText(value);
	}

	public IMFilter getFilter(int filterMode) {
		return new IMFilterPersonName(filterMode);
	}

	protected IMFilterString parseFilter(String expr) {
		return IMFilterSelect.parse(new IMFilterPNString(), expr);
	}

	/** A PN- or search-style filter shows its components separated by '^', without the empty ones at the end. */
	public String displayFilter(String expr) {
		IMFilterPNString f = (IMFilterPNString) parseFilter(expr);
		// Select-style filters and those not in use show as plain string filters.
		if (f.isSelectStyle() || !f.isInUse())
			return super.displayFilter(expr);
		StringBuffer sb = new StringBuffer();
		// All five components are written, '^' between each, even when empty; the final replace
		// strips the trailing '^'. A family-only filter "Doe" shows "Doe".
		for (int c = 0; c < 5; c++) {
			IMFilterStringPart[] parts = f.getFilterStringParts(c);
			sb.append(c > 0 ? "^" : "");
			for (int i = 0; i < parts.length; i++)
				sb.append(i > 0 ? "; " : "").append(parts[i].isNegated() ? "!" : "").append(parts[i].getContent(true, false));
		}
		return (f.isNegated() ? "!" : "") + (f.isStrict() ? "" : "~") + sb.toString().replaceAll("\\^+$", "");
	}
}
