/*
 * Renders the order-schedule mode selector as a row of three image buttons, one per mode, in the
 * order getModes fills them. printContent reads the current mode from the cOrderScheduleMode
 * request value and falls back to unscheduled orders. getPart draws the matching mode as a pressed
 * button with no link, and every other mode as a link that reloads the page in that mode.
 */
package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TopCell;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

public class OrderScheduleModeTopCell extends TopCell {

  /**
   * Must equal the number of entries getModes fills, or the array holds nulls or overflows.
   */
  public static final int SCH_MODENUM = 3;
  public static final String SCH_NONE = "All Orders";
  public static final String SCH_SCHEDULED = "Scheduled Orders";
  public static final String SCH_UNSCHEDULED = "Unscheduled Orders";
  public static final String SCH_DEFAULT = SCH_UNSCHEDULED;
  
  private static String[] getModes() {
    String[] modes = new String[SCH_MODENUM];
    modes[0] = SCH_NONE;
    modes[1] = SCH_SCHEDULED;
    modes[2] = SCH_UNSCHEDULED;
    return modes;
  }

  /**
   * Maps each mode label to the base path of its button image; getSchImageName returns null for
   * any other string.
   */
  private static Properties SCH_MODE_IMG_NAMES = new Properties();
  static {
    SCH_MODE_IMG_NAMES.setProperty(SCH_NONE, "/art/b/expOrderSchedule");
    SCH_MODE_IMG_NAMES.setProperty(SCH_SCHEDULED, "/art/b/expSchedule");
    SCH_MODE_IMG_NAMES.setProperty(SCH_UNSCHEDULED, "/art/b/expOrder");
  }
  public static String getSchImageName(String mode) {
    return SCH_MODE_IMG_NAMES.getProperty(mode);
  }

  
  TableDescriptor m_descriptor;

  // **********************************************************************************************

  public OrderScheduleModeTopCell(TableDescriptor descriptor) {
    super(descriptor.getTableProperties(), null);
    m_descriptor = descriptor;
  }
  public OrderScheduleModeTopCell(TableDescriptor descriptor, Properties props) {
    super(descriptor.getTableProperties(), props);
    m_descriptor = descriptor;
  }

  // **********************************************************************************************

  public void printContent(IMSession session) throws IOException, IMException {
    JspWriter out = session.out;
    
    String mode = session.imRequest.digUpVal("cOrderScheduleMode", SCH_DEFAULT);
    String[] modes = getModes();
    
    for (int i = 0; i < modes.length; i++) {
      // A separator cell goes before every button, the first one included.
      printSeparatorTD(session);
      out.print(getPart(session, modes[i], mode));
    }

  }

  private String getPart(IMSession session, String myMode, String mode) {
     if (myMode.equals(mode)) {
	// The current mode gets its image with a ".p" suffix and no link target.
	return JSHelper.getJsButton(session, getSchImageName(myMode)+".p",
	  0, 0, "Show " + myMode);
     } else {
	// Labels contain spaces, such as "All Orders", so they are URL-encoded, and cPage=1 returns to
	// the first page whenever the mode changes.
	return JSHelper.getJsButtonLink(session,
	    "redirPage_Exp('&cPage=1&cOrderScheduleMode=" + Helper.URLEncode(myMode)+"')",
    	    getSchImageName(myMode), 0, 0, "Show " + myMode);
     }
  }
}
