package mellevex.filters;

import mellevex.types.IMType;

import java.util.Map;
import java.util.Properties;

/**
 * A date filter "(from-to)(days)(timefrom-timeto)": dates from and to (yyyyMMdd, or
 * yyyyMMdd_HHmmss), the last days days up to today, and a time of day range (HHmmss); any part may
 * be empty, e.g. "(20240101-)()()". The form takes the dates as the date types show them.
 */
public class IMFilterDate extends IMFilter {

  public IMFilterDate(int filterMode) {
    super(filterMode);
  }

  /**
   * The parts {from, to, days, timefrom, timeto} of "(from-to)(days)(timefrom-timeto)", where the
   * groups after the first may be missing and a group without '-' is both bounds; null when the
   * item has another form.
   */
  public static String[] parse(String item) {
    String[] groups = {"", "", ""};
    int g = 0;
    String s = item;
    // At most three groups, and "()" is allowed: "(20240101-)()()" gives from 20240101 and every
    // other part "".
    while (s.startsWith("(") && s.indexOf(')') > 0 && g < 3) {
      groups[g++] = s.substring(1, s.indexOf(')'));
      s = s.substring(s.indexOf(')') + 1);
    }
    // Nothing read, or text left after the groups, such as a fourth group, gives null.
    if (g == 0 || s.length() > 0)
      return null;
    String[] r = range(groups[0]), t = range(groups[2]);
    return new String[] {r[0], r[1], groups[1], t[0], t[1]};
  }

  private static String[] range(String group) {
    int i = group.indexOf('-');
    // Split at the first '-'; without one the group is both bounds, e.g. "20240101" gives from and
    // to 20240101.
    return i < 0 ? new String[] {group, group} : new String[] {group.substring(0, i), group.substring(i + 1)};
  }

  public String input(String vcName, String label, String value, Properties attributes) {
    String[] p = value == null ? null : parse(value);
    // An unparsable value shows an empty form, not an error.
    if (p == null)
      p = new String[] {"", "", "", "", ""};
    IMType date = IMType.getTypeFor("Date");
    StringBuffer sb = row(attributes);
    sb.append("  from ").append(text("f" + vcName + "from", date.displayText(p[0]), 19));
    sb.append(" to ").append(text("f" + vcName + "to", date.displayText(p[1]), 19)).append("\n  ");
    sb.append("or the last ").append(text("f" + vcName + "days", p[2], 4)).append(" days\n  ");
    sb.append("between ").append(text("f" + vcName + "tfrom", showTime(p[3]), 8));
    sb.append(" and ").append(text("f" + vcName + "tto", showTime(p[4]), 8)).append("\n");
    return sb.append("</TD>\n</TR>\n").toString();
  }

  public String process(String vcName, Map<String, String[]> vcValues, Properties vcAttributes) {
    IMType date = IMType.getTypeFor("Date");
    // The dates come as the date type shows them and are turned back to the stored form.
    String from = date.canonize(first(vcValues, "f" + vcName + "from"));
    String to = date.canonize(first(vcValues, "f" + vcName + "to"));
    String days = first(vcValues, "f" + vcName + "days");
    String tfrom = canonizeTime(first(vcValues, "f" + vcName + "tfrom"));
    String tto = canonizeTime(first(vcValues, "f" + vcName + "tto"));
    // All parts empty means no filter: "" rather than "()()()".
    if ((from + to + days + tfrom + tto).length() == 0)
      return "";
    // days goes in as typed, not checked as a number.
    return group(from, to) + "(" + days + ")" + group(tfrom, tto);
  }

  private static String group(String from, String to) {
    // A lone bound keeps its '-', e.g. "(20240101-)", so parse reads it as a from date only, not
    // as both bounds.
    return "(" + (from.length() + to.length() == 0 ? "" : from + "-" + to) + ")";
  }

  /** HHmmss as "HH:mm:ss"; other text as it is. */
  public static String showTime(String t) {
    // E.g. 083000 shows 08:30:00, while 0830 stays as it is.
    return t.matches("\\d{6}.*") ? t.substring(0, 2) + ":" + t.substring(2, 4) + ":" + t.substring(4, 6) : t;
  }

  /** "H:mm[:ss]" or "HHmm[ss]" as HHmmss; other text as it is. */
  public static String canonizeTime(String t) {
    String[] f = t.split(":");
    // E.g. "8:30" gives 083000, "8:30:15" gives 083015, "0830" gives 083000; fields aren't range
    // checked, so "25:70" gives 257000.
    if (t.matches("\\d{1,2}(:\\d{2}){1,2}"))
      return String.format("%02d%s%s", Integer.parseInt(f[0]), f[1], f.length > 2 ? f[2] : "00");
    return t.matches("\\d{4}") ? t + "00" : t;
  }
}
