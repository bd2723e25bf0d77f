package mellevex.filters;

import mellevex.util.Helper;

import java.util.Map;
import java.util.Properties;

/**
 * The filter form of one field: input() renders the form's row for the current filter expression,
 * process() reads the expression back from the submitted parameters. The form's fields are named
 * "f" + field + a suffix of the filter.
 */
public abstract class IMFilter {

  protected int m_filterMode;

  public IMFilter(int filterMode) {
    m_filterMode = filterMode;
  }

  /**
   * @param vcName the field's colid
   * @param label the field's VR
   * @param value the current filter expression, or null
   * @param attributes UIName, and the options Option_0.. with their count OptionsCounter
   */
  public abstract String input(String vcName, String label, String value, Properties attributes);

  public abstract String process(String vcName, Map<String, String[]> vcValues, Properties vcAttributes);

  /** The first value of a parameter, trimmed; "" when it is absent. */
  static String first(Map<String, String[]> values, String name) {
    String[] v = values.get(name);
    // A missing name, an empty array or a null first value all give "", so callers test only for
    // "".
    return v == null || v.length == 0 || v[0] == null ? "" : v[0].trim();
  }

  /** The row's start: the field's name cell and the opening of the input cell. */
  static StringBuffer row(Properties attributes) {
    StringBuffer sb = new StringBuffer("\n<TR>\n  ");
    sb.append("<TD bgcolor=#999999>&nbsp;&nbsp;").append(Helper.htmlEncode(attributes.getProperty("UIName"), true)).append(" </TD>\n  ");
    return sb.append("<TD bgcolor=#cccccc nowrap>\n  ");
  }

  static String text(String name, String value, int size) {
    // The value is encoded; the name is not, so it must hold no quote.
    return "<INPUT type=text name=\"" + name + "\" value=\"" + Helper.htmlEncode(value, true) + "\" size=" + size + ">";
  }

  static String checkbox(String name, boolean checked, String label) {
    // The label goes out as HTML unencoded; the callers here pass fixed words.
    return "<INPUT type=checkbox name=\"" + name + "\"" + (checked ? " CHECKED" : "") + "> " + label;
  }
}
