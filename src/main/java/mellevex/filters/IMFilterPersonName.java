/*
 * Turns a stored person-name filter into a form row and back: input() parses the expression and
 * fills a choice list, five component fields and two checkboxes; process() rebuilds the expression
 * from the posted fields, returning the choice's result first when there is one.
 */
package mellevex.filters;

import java.util.Map;
import java.util.Properties;

/**
 * A person-name filter: a choice among the names (select style), or one text a name component
 * (PN style, "<pnfilter[!][~]>family^given^middle^prefix^suffix</pnfilter>", each component's
 * values separated by ';'), with "not" and "whole value". A choice wins over the components.
 */
public class IMFilterPersonName extends IMFilter {

  static final String[] COMPONENTS = {"Family name", "Given name", "Middle name", "Prefix", "Suffix"};

  public IMFilterPersonName(int filterMode) {
    super(filterMode);
  }

  public String input(String vcName, String label, String value, Properties attributes) {
    IMFilterPNString f = IMFilterSelect.parse(new IMFilterPNString(), value);
    StringBuffer sb = row(attributes);
    // The choice list also appears without options when the current filter is select style, so an
    // existing choice stays visible.
    if (!"0".equals(attributes.getProperty("OptionsCounter", "0")) || (f.isInUse() && f.isSelectStyle()))
      sb.append(IMFilterSelect.select(vcName, label, f, attributes)).append("  or\n");
    boolean pn = f.isInUse() && !f.isSelectStyle();
    for (int c = 0; c < COMPONENTS.length; c++) {
      StringBuffer text = new StringBuffer();
      // A select-style filter leaves all five component fields empty.
      IMFilterStringPart[] parts = pn ? f.getFilterStringParts(c) : new IMFilterStringPart[0];
      for (int i = 0; i < parts.length; i++)
        text.append(i > 0 ? ";" : "").append(parts[i].generateFilterStringPart());
      sb.append("  ").append(COMPONENTS[c]).append(" ").append(text("f" + vcName + "pn" + c, text.toString(), 12)).append("\n");
    }
    sb.append("  ").append(checkbox("f" + vcName + "pnnot", pn && f.isNegated(), "not")).append("\n  ");
    sb.append(checkbox("f" + vcName + "exact", pn && f.isStrict(), "whole value")).append("\n");
    return sb.append("</TD>\n</TR>\n").toString();
  }

  public String process(String vcName, Map<String, String[]> vcValues, Properties vcAttributes) {
    String select = IMFilterSelect.processSelect(vcName, vcValues);
    if (!"".equals(select))
      return select;
    StringBuffer components = new StringBuffer();
    for (int c = 0; c < COMPONENTS.length; c++)
      components.append(c > 0 ? "^" : "").append(first(vcValues, "f" + vcName + "pn" + c));
    // Five empty components join to the four carets alone, so a length of 4 means nothing was
    // typed.
    if (components.length() == COMPONENTS.length - 1)
      return "";
    // A checkbox is posted only when checked, so its presence decides; e.g. family "Smith" with
    // nothing checked gives "<pnfilter~>Smith^^^^</pnfilter>".
    return "<pnfilter" + (vcValues.containsKey("f" + vcName + "pnnot") ? "!" : "")
      + (vcValues.containsKey("f" + vcName + "exact") ? "" : "~") + ">" + components + "</pnfilter>";
  }
}
