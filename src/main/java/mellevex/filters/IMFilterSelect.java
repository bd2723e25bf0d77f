package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A choice among the field's values (select style, "[!]v;w"): a list of the options, those of the
 * current filter selected, and "not".
 */
public class IMFilterSelect extends IMFilter {

  public IMFilterSelect(int filterMode) {
    super(filterMode);
  }

  public String input(String vcName, String label, String value, Properties attributes) {
    // The closing tags end the row and cell that row() leaves open, so the list and the checkbox
    // share one cell.
    return row(attributes).append(select(vcName, label, parse(value), attributes)).append("</TD>\n</TR>\n").toString();
  }

  public String process(String vcName, Map<String, String[]> vcValues, Properties vcAttributes) {
    return processSelect(vcName, vcValues);
  }

  static IMFilterString parse(String value) {
    return parse(new IMFilterString(), value);
  }

  /** f holding the filter expression, or cleared when the expression can't be read. */
  public static <F extends IMFilterString> F parse(F f, String value) {
    try {
      // An unreadable expression clears f, so the list shows nothing selected and the page still
      // renders.
      f.parseFilterString(value);
    } catch (IMException e) {
      f.clear();
    }
    return f;
  }

  /**
   * The list "f<vcName>sel" of the options Option_0.. and of the values of a select-style filter,
   * with the checkbox "f<vcName>not"; the options show as the VR's type shows them.
   */
  static String select(String vcName, String vr, IMFilterString f, Properties attributes) {
    Set<String> selected = new LinkedHashSet<String>();
    // Only a select-style filter in use preselects options, because a search-style text is not a
    // value of the list.
    if (f.isInUse() && f.isSelectStyle())
      for (IMFilterStringPart p : f.getFilterStringParts())
        selected.add(p.getContent(true, false));
    Set<String> options = new LinkedHashSet<String>();
    // A missing OptionsCounter gives no options, and a value that is not a number throws
    // NumberFormatException.
    int n = Integer.parseInt(attributes.getProperty("OptionsCounter", "0"));
    for (int i = 0; i < n; i++)
      options.add(attributes.getProperty("Option_" + i));
    // Selected values outside the options are appended, so a stored filter still shows them
    // selected; the set drops duplicates and keeps their order.
    options.addAll(selected);
    IMType type = IMType.getTypeFor(vr);
    // The height is the option count kept between 1 and 8: 0 options give 1, and 20 give 8.
    StringBuffer sb = new StringBuffer("  <SELECT name=\"f" + vcName + "sel\" multiple size=" + Math.min(Math.max(options.size(), 1), 8) + ">\n");
    for (String o : options) {
      String text = type.displayText(o);
      sb.append("    <OPTION value=\"").append(Helper.htmlEncode(o, true)).append("\"").append(selected.contains(o) ? " SELECTED" : "")
        .append(">").append("".equals(text) ? "<i>empty</i>" : Helper.htmlEncode(text)).append("</OPTION>\n");
    }
    sb.append("  </SELECT>\n  ");
    // The box is ticked only for a negated select-style filter.
    return sb.append(checkbox("f" + vcName + "not", f.isSelectStyle() && f.isNegated(), "not")).append("\n").toString();
  }

  /** The select-style filter of the selected values, or "" when none is selected. */
  static String processSelect(String vcName, Map<String, String[]> vcValues) {
    String[] values = vcValues.get("f" + vcName + "sel");
    // No selected value means no filter, written "".
    if (values == null || values.length == 0)
      return "";
    IMFilterString f = new IMFilterString();
    for (String v : values)
      f.addFilterStringPart(new IMFilterStringPart(f, v));
    // A browser sends a checkbox only when it is ticked, so its presence means "not".
    f.setNegated(vcValues.containsKey("f" + vcName + "not"));
    return f.generateFilterString();
  }
}
