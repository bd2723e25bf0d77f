/*
 * Renders an HTML table row with "at least" and "at most" number boxes and turns the submitted
 * form back into a "low:high" filter string. input splits the stored value at its first colon and
 * shows each side, HTML-encoded, in a text box next to a checkbox. process reads the same
 * "f"+vcName+"num" field names and joins the raw box contents around a colon.
 */
package mellevex.filters;

import mellevex.util.Helper;

import java.util.Map;
import java.util.Properties;

public class IMFilterNumber extends IMFilter {

  public IMFilterNumber(int filterMode) {
    super(filterMode);
  }

  /**
   * A value without a colon, such as "7", becomes "7:7", so both boxes show 7 and both checkboxes
   * are checked. ":9" checks only the upper checkbox, and "3:" only the lower one.
   */
  public String input(String vcName, String label, String value, Properties attributes) {
    String cb1Value="", cb2Value="";
    String loVal="", hiVal="";
    if (null!=value) {
      int idx=value.indexOf(':');
      if (-1==idx) {
        value=value+":"+value;
        idx=value.indexOf(':');
      }
      if (0!=idx) {
        cb1Value="CHECKED";
        loVal=value.substring(0,idx);
      }
      if (!value.endsWith(":")) {
        cb2Value="CHECKED";
        hiVal=value.substring(idx+1);
      }
    }
    String name=Helper.htmlEncode(attributes.getProperty("UIName"),true);
    StringBuffer sb=new StringBuffer("\n<TR>\n  ");
    sb.append("<TD bgcolor=#999999>&nbsp;&nbsp;").append(name).append(" </TD>\n  ");
    sb.append("<TD bgcolor=#cccccc nowrap>\n  ");
    sb.append("  <INPUT type=checkbox name=\"f").append(vcName).append("numLOWcb\" "+cb1Value+" > at least\n  ");
    sb.append("  <INPUT type=text name=\"f").append(vcName).append("numLOWval\" value=\"").append(Helper.htmlEncode(loVal,true)).append("\" ");
    sb.append(" size=").append(10).append(" maxlength=").append(10)
      .append("\n").append("      onFocus=\"f").append(vcName).append("numLOWcb.checked=true;\" >\n  ");
    sb.append("</TD>\n  ");
    sb.append("<TD bgcolor=#ffffff width=20 align=center><I>and</I></TD>\n  ");
    sb.append("<TD bgcolor=#cccccc nowrap>\n  ");
    sb.append("  <INPUT type=checkbox name=\"f").append(vcName).append("numHIcb\" "+cb2Value+" > at most\n  ");
    sb.append("  <INPUT type=text name=\"f").append(vcName).append("numHIval\" value=\"").append(Helper.htmlEncode(hiVal,true)).append("\" ");
    sb.append(" size=").append(10).append(" maxlength=").append(10)
      .append("\n").append("      onFocus=\"f").append(vcName).append("numHIcb.checked=true;\" >\n  ");
    sb.append("</TD>\n");
    sb.append("</TR>\n");
    return sb.toString();
  }

  /**
   * Only checkboxes that were checked appear in the map. For example, LOWcb present with LOWval
   * "3" and no HIcb gives "3:", while both present with empty boxes give ":" and so "".
   */
  public String process(String vcName, Map<String, String[]> vcValues, Properties vcAttributes) {
    StringBuffer sb=new StringBuffer();
    String prefix="f"+vcName+"num";
    boolean isLo=vcValues.containsKey(prefix+"LOWcb");
    boolean isHi=vcValues.containsKey(prefix+"HIcb");
    if (isLo || isHi) {
      if (isLo) { // propagate low range bound
        // The box text is copied as submitted, without checks, and LOWval must be present whenever
        // LOWcb is.
        sb.append(vcValues.get(prefix+"LOWval")[0]);
      }
      sb.append(':');
      if (isHi) { // propagate high range bound
        sb.append(vcValues.get(prefix+"HIval")[0]);
      }
      if (sb.length()==1) { // nothing added means no values for lower and upper bound, filter is not used
        return "";
      }
    }
    return sb.toString();
  }

}
