/*
 * Renders one HTML table row that lets a user bound a value by a day, hour, minute and second
 * interval, and turns the submitted form back into a "low:high" filter value. input splits the
 * stored value at its first colon and parses each side with IMTypeDateTimeInterval.parseValue into
 * four fields. It then emits a checkbox and four text boxes for each bound. process reads the same
 * field names, all built from "f"+vcName+"num", rebuilds each checked bound with
 * IMTypeDateTimeInterval.getValue and joins the two with a colon, so both methods must agree on
 * these names.
 */
package mellevex.filters;

import mellevex.types.number.IMDateTimeIntervalObject;
import mellevex.types.number.IMTypeDateTimeInterval;
import mellevex.util.Helper;

import java.util.Map;
import java.util.Properties;

public class IMFilterDateTimeInterval extends IMFilter {

  public IMFilterDateTimeInterval(int filterMode) {
    super(filterMode);
  }

  /**
   * A null value leaves both checkboxes unchecked and every box empty. A value with no colon, such
   * as "X", becomes "X:X", so both bounds are checked and filled with the same interval.
   */
  public String input(String vcName, String label, String value, Properties attributes) {
    String cb1Value="", cb2Value="";
    String loD="", loH="", loM="", loS="";
    String hiD="", hiH="", hiM="", hiS="";
    if (null!=value) {
      int idx=value.indexOf(':');
      if (-1==idx) {
        value=value+":"+value;
        idx=value.indexOf(':');
      }
      // A colon at index 0, as in ":Y", means there is no lower bound, so its checkbox stays
      // unchecked.
      if (0!=idx) {
        cb1Value="CHECKED";
        String loVal=value.substring(0,idx);
        // If parsing fails, the checkbox is still CHECKED while the four boxes stay empty.
        try {
          IMDateTimeIntervalObject o=IMTypeDateTimeInterval.parseValue(loVal);
          loD=""+o.m_days;
          loH=""+o.m_hours;
          loM=""+o.m_minutes;
          loS=""+o.m_seconds;
        } catch (Exception e) {
          // unparsable bound, fields stay empty
        }
      }
      // A trailing colon, as in "X:", means there is no upper bound. Otherwise everything after
      // the first colon is taken as the upper bound.
      if (!value.endsWith(":")) {
        cb2Value="CHECKED";
        String hiVal=value.substring(idx+1);
        try {
          IMDateTimeIntervalObject o=IMTypeDateTimeInterval.parseValue(hiVal);
          hiD=""+o.m_days;
          hiH=""+o.m_hours;
          hiM=""+o.m_minutes;
          hiS=""+o.m_seconds;
        } catch (Exception e) {
          // unparsable bound, fields stay empty
        }
      }
    }
    String name=Helper.htmlEncode(attributes.getProperty("UIName"),true);
    StringBuffer sb=new StringBuffer("\n<TR>\n  ");
    sb.append("<TD bgcolor=#999999>&nbsp;&nbsp;").append(name).append(" </TD>\n  ");
    sb.append("<TD bgcolor=#cccccc nowrap>\n  ");
    // The checkbox has no value attribute. Browsers submit it only when it is checked, and process
    // tests only whether its name is present.
    sb.append("  <INPUT type=checkbox name=\"f").append(vcName).append("numLOWcb\" "+cb1Value+" > at least\n  ");
    sb.append("  <INPUT type=text name=\"f").append(vcName).append("numLOWdays\" value=\"").append(loD).append("\" ");
    // Focusing any of the four boxes checks the matching "at least" checkbox, so typing a number
    // also switches that bound on.
    sb.append(" size=").append(6).append(" maxlength=").append(6)
      .append("\n").append("      onFocus=\"f").append(vcName).append("numLOWcb.checked=true;\" > days \n  ");
    sb.append("  <INPUT type=text name=\"f").append(vcName).append("numLOWhours\" value=\"").append(loH).append("\" ");
    sb.append(" size=").append(6).append(" maxlength=").append(6)
      .append("\n").append("      onFocus=\"f").append(vcName).append("numLOWcb.checked=true;\" > hours \n  ");
    sb.append("  <INPUT type=text name=\"f").append(vcName).append("numLOWminutes\" value=\"").append(loM).append("\" ");
    sb.append(" size=").append(6).append(" maxlength=").append(6)
      .append("\n").append("      onFocus=\"f").append(vcName).append("numLOWcb.checked=true;\" > minutes \n  ");
    sb.append("  <INPUT type=text name=\"f").append(vcName).append("numLOWseconds\" value=\"").append(loS).append("\" ");
    sb.append(" size=").append(6).append(" maxlength=").append(6)
      .append("\n").append("      onFocus=\"f").append(vcName).append("numLOWcb.checked=true;\" > seconds \n  ");
    sb.append("</TD>\n  ");
    sb.append("<TD bgcolor=#ffffff width=20 align=center><I>and</I></TD>\n  ");
    sb.append("<TD bgcolor=#cccccc nowrap>\n  ");
    // This uses the same layout as the lower bound, with "HI" names and the cb2Value state.
    sb.append("  <INPUT type=checkbox name=\"f").append(vcName).append("numHIcb\" "+cb2Value+" > at most\n  ");
    sb.append("  <INPUT type=text name=\"f").append(vcName).append("numHIdays\" value=\"").append(hiD).append("\" ");
    sb.append(" size=").append(6).append(" maxlength=").append(6)
      .append("\n").append("      onFocus=\"f").append(vcName).append("numHIcb.checked=true;\" > days \n  ");
    sb.append("  <INPUT type=text name=\"f").append(vcName).append("numHIhours\" value=\"").append(hiH).append("\" ");
    sb.append(" size=").append(6).append(" maxlength=").append(6)
      .append("\n").append("      onFocus=\"f").append(vcName).append("numHIcb.checked=true;\" > hours \n  ");
    sb.append("  <INPUT type=text name=\"f").append(vcName).append("numHIminutes\" value=\"").append(hiM).append("\" ");
    sb.append(" size=").append(6).append(" maxlength=").append(6)
      .append("\n").append("      onFocus=\"f").append(vcName).append("numHIcb.checked=true;\" > minutes \n  ");
    sb.append("  <INPUT type=text name=\"f").append(vcName).append("numHIseconds\" value=\"").append(hiS).append("\" ");
    sb.append(" size=").append(6).append(" maxlength=").append(6)
      .append("\n").append("      onFocus=\"f").append(vcName).append("numHIcb.checked=true;\" > seconds \n  ");
    sb.append("</TD>\n");
    sb.append("</TR>\n");
    return sb.toString();
  }

  /**
   * Returns "" when neither checkbox was submitted. Otherwise the result is "low:high" with either
   * side possibly empty; for example, checking only the lower box gives "<low>:".
   */
  public String process(String vcName, Map<String, String[]> vcValues, Properties vcAttributes) {
    StringBuffer sb=new StringBuffer();
    String prefix="f"+vcName+"num";
    boolean isLo=vcValues.containsKey(prefix+"LOWcb");
    boolean isHi=vcValues.containsKey(prefix+"HIcb");
    if (isLo || isHi) {
      if (isLo) { // propagate low range bound
        // The first element of each LOW field array is read directly, so all four fields must be
        // in the map whenever LOWcb is.
        sb.append(IMTypeDateTimeInterval.getValue(
          vcValues.get(prefix+"LOWdays")[0],
          vcValues.get(prefix+"LOWhours")[0],
          vcValues.get(prefix+"LOWminutes")[0],
          vcValues.get(prefix+"LOWseconds")[0]
        ));
      }
      // The colon is written even when only one bound is set, so the missing side stays empty.
      sb.append(':');
      if (isHi) { // propagate hi range bound
        sb.append(IMTypeDateTimeInterval.getValue(
          vcValues.get(prefix+"HIdays")[0],
          vcValues.get(prefix+"HIhours")[0],
          vcValues.get(prefix+"HIminutes")[0],
          vcValues.get(prefix+"HIseconds")[0]
        ));
      }
      // Length 1 means only the colon was written, as when both checked bounds give empty strings
      // from getValue. The result ":" is then turned into "".
      if (sb.length()==1) { // no values for lower and upper bound, filter is not used
        return "";
      }
    }
    return sb.toString();
  }

}
