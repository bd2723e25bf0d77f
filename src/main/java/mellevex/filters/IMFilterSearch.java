package mellevex.filters;

import java.util.Map;
import java.util.Properties;

/**
 * A free-text search (search style, "<searchfilter[!][~]>a;b</searchfilter>"): the text, "not",
 * and "whole value"; without "whole value" the text may lie anywhere in the value.
 */
public class IMFilterSearch extends IMFilter {

  public IMFilterSearch(int filterMode) {
    super(filterMode);
  }

  public String input(String vcName, String label, String value, Properties attributes) {
    return row(attributes).append(search(vcName, IMFilterSelect.parse(value))).append("</TD>\n</TR>\n").toString();
  }

  public String process(String vcName, Map<String, String[]> vcValues, Properties vcAttributes) {
    return processSearch(vcName, vcValues);
  }

  /** The text field "f<vcName>search" with the checkboxes "f<vcName>not" and "f<vcName>exact". */
  static String search(String vcName, IMFilterString f) {
    // The text and the boxes are filled only from a search-style filter.
    boolean search = f.isInUse() && !f.isSelectStyle();
    StringBuffer text = new StringBuffer();
    IMFilterStringPart[] parts = search ? f.getFilterStringParts() : new IMFilterStringPart[0];
    for (int i = 0; i < parts.length; i++)
      text.append(i > 0 ? ";" : "").append(parts[i].generateFilterStringPart());
    return "  " + text("f" + vcName + "search", text.toString(), 30) + "\n  "
      + checkbox("f" + vcName + "not", search && f.isNegated(), "not") + "\n  "
      + checkbox("f" + vcName + "exact", search && f.getStatusCode() >= 2, "whole value") + "\n";
  }

  /** The search-style filter of the text, or "" when there is none. */
  static String processSearch(String vcName, Map<String, String[]> vcValues) {
    String text = first(vcValues, "f" + vcName + "search");
    // A blank text gives no filter, even with the boxes ticked.
    if ("".equals(text))
      return "";
    // The text goes into the tag as typed; a ';' in it separates values, as in a;b.
    return "<searchfilter" + (vcValues.containsKey("f" + vcName + "not") ? "!" : "")
      + (vcValues.containsKey("f" + vcName + "exact") ? "" : "~") + ">" + text + "</searchfilter>";
  }
}
