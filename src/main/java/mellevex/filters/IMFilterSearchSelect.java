package mellevex.filters;

import java.util.Map;
import java.util.Properties;

/**
 * The choice among the field's values and, beside it, a free-text search; a search text wins
 * over the choice.
 */
public class IMFilterSearchSelect extends IMFilter {

  public IMFilterSearchSelect(int filterMode) {
    super(filterMode);
  }

  public String input(String vcName, String label, String value, Properties attributes) {
    IMFilterString f = IMFilterSelect.parse(value);
    // The same field names as IMFilterSearch, so processSearch reads this form too.
    return row(attributes).append(IMFilterSelect.select(vcName, label, f, attributes)).append("  or\n")
      .append(IMFilterSearch.search(vcName, f)).append("</TD>\n</TR>\n").toString();
  }

  public String process(String vcName, Map<String, String[]> vcValues, Properties vcAttributes) {
    String search = IMFilterSearch.processSearch(vcName, vcValues);
    // The choice is read only when the search text is empty; ticked boxes without a text don't
    // beat a choice.
    return "".equals(search) ? IMFilterSelect.processSelect(vcName, vcValues) : search;
  }
}
