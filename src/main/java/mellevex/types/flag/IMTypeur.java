/*
 * Describes a rights field stored as a string of one-character codes, each listed in RIGHT_ORDER
 * with a label in RIGHTS. input draws a checkbox grid that hides rights the session lacks a
 * license for and shows rights forced in rightsForce.cfg as images backed by hidden fields.
 * Outside chgroup.jsp it also adds a group-rights switch and a change() script that copies and
 * locks the selected group's rights. applyForcedRights overlays the same config on a raw code
 * string, and the display methods turn codes back into labels.
 */
package mellevex.types.flag;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterSearch;
import mellevex.filters.IMFilterSearchSelect;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.TabToolbox;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class IMTypeur extends IMTypeFlag {

   /**
    * Values a right may have in rightsForce.cfg; a right with no entry reads as NONFORCED.
    */
   public static final String FORCEDON = "on";
   public static final String NONFORCED = "";
   public static final String FORCEDOFF = "off";

   /**
    * The two config paths, built from the IMEnv values CONF and CLASSES_HOME, passed to
    * IMEnv.getConfigProperties whenever forced states are read.
    */
   private static final String RIGHTSFORCECFG1= IMEnv.getEnv("CONF")+"/rightsForce.cfg";
   private static final String RIGHTSFORCECFG2= IMEnv.getEnv("CLASSES_HOME")+"/mellevex/types/flag/rightsForce.cfg";
   
   private static Properties RIGHTS = new Properties();
   /**
    * Each code is one character, since displayLongText looks codes up one character at a time;
    * upper and lower case are distinct rights, e.g. O and o.
    */
   public static final String USE_GROUP_RIGHTS = "g";
   public static final String ADMIN_RIGHT = "A";
   public static final String ARCHIVE_RIGHT = "S";
   public static final String BILLING_RIGHT = "B";
   public static final String CORRECTION_RIGHT = "Q";
   public static final String DELETE_RIGHT = "D";
   public static final String EDIT_RIGHT = "E";
   public static final String FORWARD_EXPORT_RIGHT = "F";
   public static final String OPEN_RIGHT = "O";
   public static final String REPORT_RIGHT = "R";
   public static final String TRANSCRIBE_RIGHT = "T";
   public static final String DICOM_PRINT_RIGHT = "P";
   public static final String SCHEDULING_RIGHT = "H";
   public static final String LIST_SAVING_RIGHT = "W";
   public static final String SUPPORT_RIGHT = "@";
   public static final String SCHEDULER_CREATE_EDIT_ORDER_RIGHT = "o";
   public static final String SCHEDULER_CREATE_EDIT_PATIENT_RIGHT = "p";
   public static final String SCHEDULER_DELETE_ORDER_PATIENT_RIGHT = "d";
   public static final String SCHEDULER_SCHEDULE_UNSCHEDULE_RIGHT = "s";
   public static final String SCHEDULER_DOUBLE_BOOKING_RIGHT = "b";
   public static final String SCHEDULER_CHECK_IN_OUT_RIGHT = "c";
   public static final String SCHEDULER_CANCEL_RIGHT = "x";
   public static final String SCHEDULER_SEE_LOG_RIGHT = "l";
   public static final String SCHEDULER_BILLING_RIGHT = "e";
   public static final String SCHEDULER_VIEW_CALENDAR_RIGHT = "v";
   public static final String SCHEDULER_CREATE_EDIT_REFERRER_RIGHT = "r";
   public static final String SCHEDULER_CREATE_EDIT_INSURER_RIGHT = "i";

    /**
     * Canonical order of the codes: index 0 is the group-rights switch, which input draws on its
     * own row and fullRight leaves out.
     */
    private static String RIGHT_ORDER[];
   /**
    * Parallel to RIGHT_ORDER, one entry per code (27 each); 0 needs no license, any other number
    * goes to TabToolbox.hasLicense. Scheduling and all twelve Scheduler rights need 32.
    */
   private static int[] LICENSES_NEEDED;
   private static final int INPUT_COLS = 4;

   
   static {
      RIGHTS.setProperty(USE_GROUP_RIGHTS,"Use Group Rights");
      RIGHTS.setProperty(ADMIN_RIGHT,"Admin");
      RIGHTS.setProperty(ARCHIVE_RIGHT,"Archive");
      RIGHTS.setProperty(BILLING_RIGHT,"Billing access");
      RIGHTS.setProperty(CORRECTION_RIGHT,"Correction");
      RIGHTS.setProperty(DELETE_RIGHT,"Delete");
      RIGHTS.setProperty(EDIT_RIGHT,"Edit");
      RIGHTS.setProperty(FORWARD_EXPORT_RIGHT,"Forward/Export");
      RIGHTS.setProperty(OPEN_RIGHT,"Open");
      RIGHTS.setProperty(REPORT_RIGHT,"Report");
      RIGHTS.setProperty(TRANSCRIBE_RIGHT,"Transcribe");
      RIGHTS.setProperty(DICOM_PRINT_RIGHT,"DICOM Printing");
      RIGHTS.setProperty(SCHEDULING_RIGHT,"Scheduling");
      RIGHTS.setProperty(LIST_SAVING_RIGHT,"List saving");
      RIGHTS.setProperty(SUPPORT_RIGHT,"Support");
      RIGHTS.setProperty(SCHEDULER_CREATE_EDIT_ORDER_RIGHT,"Scheduler: Create/Edit Orders");
      RIGHTS.setProperty(SCHEDULER_CREATE_EDIT_PATIENT_RIGHT,"Scheduler: Create/Edit Patients");
      RIGHTS.setProperty(SCHEDULER_DELETE_ORDER_PATIENT_RIGHT,"Scheduler: Delete Orders/Patients");
      RIGHTS.setProperty(SCHEDULER_SCHEDULE_UNSCHEDULE_RIGHT,"Scheduler: Schedule/Unschedule Orders");
      RIGHTS.setProperty(SCHEDULER_DOUBLE_BOOKING_RIGHT,"Scheduler: Double Booking");
      RIGHTS.setProperty(SCHEDULER_CHECK_IN_OUT_RIGHT,"Scheduler: Check In/Out Patient");
      RIGHTS.setProperty(SCHEDULER_CANCEL_RIGHT,"Scheduler: Cancel Orders");
      RIGHTS.setProperty(SCHEDULER_SEE_LOG_RIGHT,"Scheduler: See Logs");      
      RIGHTS.setProperty(SCHEDULER_BILLING_RIGHT,"Scheduler: Edit Billing Data");
      RIGHTS.setProperty(SCHEDULER_VIEW_CALENDAR_RIGHT,"Scheduler: View Calendar");
      RIGHTS.setProperty(SCHEDULER_CREATE_EDIT_REFERRER_RIGHT,"Scheduler: Create/Edit Referring Physicians");
      RIGHTS.setProperty(SCHEDULER_CREATE_EDIT_INSURER_RIGHT,"Scheduler: Create/Edit Insurance Providers");

      RIGHT_ORDER = new String[] {USE_GROUP_RIGHTS,ADMIN_RIGHT,ARCHIVE_RIGHT,BILLING_RIGHT,CORRECTION_RIGHT,DELETE_RIGHT,EDIT_RIGHT,
                                  FORWARD_EXPORT_RIGHT,OPEN_RIGHT,REPORT_RIGHT,TRANSCRIBE_RIGHT,
                                  DICOM_PRINT_RIGHT,SCHEDULING_RIGHT,LIST_SAVING_RIGHT,SUPPORT_RIGHT,
                                  SCHEDULER_CREATE_EDIT_ORDER_RIGHT,SCHEDULER_CREATE_EDIT_PATIENT_RIGHT,
                                  SCHEDULER_DELETE_ORDER_PATIENT_RIGHT,SCHEDULER_SCHEDULE_UNSCHEDULE_RIGHT,
                                  SCHEDULER_DOUBLE_BOOKING_RIGHT,SCHEDULER_CHECK_IN_OUT_RIGHT,
                                  SCHEDULER_CANCEL_RIGHT,SCHEDULER_SEE_LOG_RIGHT,SCHEDULER_BILLING_RIGHT,
                                  SCHEDULER_VIEW_CALENDAR_RIGHT, SCHEDULER_CREATE_EDIT_REFERRER_RIGHT, SCHEDULER_CREATE_EDIT_INSURER_RIGHT};
      LICENSES_NEEDED = new int[] {0, 0, 0, 0, 0, 0, 0,
                                   0, 0, 0, 0, 0,
                                   32, 0, 0,
                                   32, 32,
                                   32, 32,
                                   32, 32,
                                   32, 32,
                                   32, 32,
                                   32, 32,
                                   };
   }

   /**
    * Read the forced state of a right from the rightsForce.cfg file.
    * The state is forced on ("on"), forced off ("off") or non-forced ("")
    * @return the forced state of the given right code
    */
   public static String getRightForcedState(IMProperties props, String rightCode) {
      // Callers checking many rights pass the loaded properties so the config is not read again;
      // null makes this call load it.
      if (props == null)
         props = IMEnv.getConfigProperties(RIGHTSFORCECFG1, RIGHTSFORCECFG2);
      return props.getProperty(rightCode, NONFORCED);
   }

   
   /**
    * Rebuilds the rights in RIGHT_ORDER order: forced-on rights are always added, unforced ones
    * only if rawRights holds them, and forced-off or any other config value drops the right. Codes
    * outside RIGHT_ORDER are lost. Example: rawRights "EOX" with A=on and E=off gives "AO".
    */
   public static String applyForcedRights(String rawRights) {
      IMProperties props = IMEnv.getConfigProperties(RIGHTSFORCECFG1, RIGHTSFORCECFG2);
      StringBuffer retRights = new StringBuffer(RIGHT_ORDER.length);
      for(int ri=0; ri<RIGHT_ORDER.length; ri++) { // check each right to see if it is forced (on or off)
         String force = getRightForcedState(props, RIGHT_ORDER[ri]); 
         if (FORCEDON.equals(force) || (NONFORCED.equals(force) && rawRights.indexOf(RIGHT_ORDER[ri]) != -1))
            retRights.append(RIGHT_ORDER[ri]);
      }
      return retRights.toString();
   }

   /**
    * Labels of recognised codes joined by newlines, unknown characters skipped, so "AE" gives
    * "Admin\nEdit".
    */
   public String displayLongText(String val) {
      if (null==val || 0==val.length()) return "";
      String s = "";
      String q;
      for (int i=0;i<val.length();i++) {
         q = RIGHTS.getProperty(String.valueOf(val.charAt(i)));
         if (q!=null) s += "\n"+q;
      }
      if (!"".equals(s)) s=s.substring(1);
      return s;
   }

   public IMFilter getFilter(int filterMode) {
      // -20 selects a plain search filter; every other mode gets the select-style search filter.
      if (filterMode==-20) return new IMFilterSearch(filterMode);
      return new IMFilterSearchSelect(filterMode);
   }

   public String displayText(String val) {
      if (null==val) return "";
      // mask the support right
      return Helper.replace(val,"@","X");
   }

   public String input(String columnName,String value,boolean visStyling,IMSession sess, Properties props) throws IOException {
      String s;
      StringBuffer out;
      boolean checked;
      String right;
      if (null==value) value = ""; // a new record has no rights yet
      // Ceiling division over all 27 codes gives 7 rows of 4, though the grid starts at index 1
      // and fills only 26 cells.
      int rows = RIGHT_ORDER.length/INPUT_COLS + (0==RIGHT_ORDER.length%INPUT_COLS?0:1);
      int k=0;
      out = new StringBuffer("<table border=0 width=\"100%\">\n");
      String disabled = "";
      // On the group page there is no group-rights switch and no change() script, and the support
      // right appears only as a cross image.
      boolean isForGroup = (-1!=sess.getDescribingURLString().indexOf("chgroup.jsp"));
      if (!isForGroup) {
         right = USE_GROUP_RIGHTS;
         s = Helper.htmlEncode(RIGHTS.getProperty(right));
         checked = (-1 != value.indexOf(right));
         // The DISABLED attribute then goes on every unforced checkbox below it while the group rights apply.
         if (checked) disabled = " DISABLED"; // group rights in use: individual rights are disabled
         out.append("<tr>\n<td>\n");
         out.append("<INPUT type=\"checkbox\" name=\""+columnName+"_r\" value=\""+right+"\"" + (checked?" CHECKED":"") + " id=\"checker\" onclick=\"change()\"> "+ s + "\n");
         out.append("</td>\n</tr>\n");
      }
      // see if these rights are forced
      IMProperties forcedStates = IMEnv.getConfigProperties(RIGHTSFORCECFG1, RIGHTSFORCECFG2);
      String force = "";
      
      for (int i=0;i<rows;i++) {
         out.append("<tr>\n");
         for (int j=0;j<INPUT_COLS;j++) {
            out.append("<td>\n");
            try {
               // some licenses might not be present ...
               if (LICENSES_NEEDED[i*INPUT_COLS+j+ 1]==0 || TabToolbox.hasLicense(sess, LICENSES_NEEDED[i*INPUT_COLS+j+1]) ) {
                  right = RIGHT_ORDER[i*INPUT_COLS+j+1];
                  s = Helper.htmlEncode(RIGHTS.getProperty(right));
                  checked = (-1 != value.indexOf(right));
                  if (SUPPORT_RIGHT.equals(right) && isForGroup) {
                     // support right is not selectable at group level
                     out.append("<img src=\"/imadmin/art/cross.gif\">" + s + "\n");
                  } else if (!SUPPORT_RIGHT.equals(right) || sess.regRights.indexOf(SUPPORT_RIGHT) != -1 || sess.regRights.indexOf("X") != -1) {
                     force = getRightForcedState(forcedStates, right);
                     if (NONFORCED.equals(force)) {
                        // Only unforced rights get an id_k id and the shared disabled flag, so
                        // change() reaches only these; forced or hidden rights leave gaps in the
                        // ids, which is why the script tests obj before use.
                        out.append("<INPUT type=\"checkbox\" name=\""+columnName+"_r\" id=\"id_"+k+"\""+" value=\""+right+"\"" + (checked?" CHECKED":"") + disabled + "> "+ s + "\n");
                     } else {
                        String img = "/imadmin/art/" + (FORCEDOFF.equals(force) ? "cross.gif" : "checkgs.gif");
                        // A forced right cannot be edited: a hidden field submits its code whether
                        // it is forced on or off, and the image shows which.
                        out.append("<INPUT type=\"hidden\" name=\"" + columnName + "_r\" value=\"" + right + "\"> <img src=\"" + img + "\"> " + s + "\n");
                     }
                  }
                  // k counts licensed cells, so it ends one past the highest id_ number and bounds
                  // the script's loop.
                  k++;
               }
            } catch (Throwable ex) {
               out.append("&nbsp;\n");
            }
            out.append("</td>\n");
         }
         out.append("</tr>\n");
      }
      if (sess.getDescribingURLString().indexOf("chgroup.jsp") == -1) {
         out.append("<script language=\"JavaScript\">\n");
         out.append("  function change() {\n");
         out.append("    rights = false;\n");
         // When the switch is on, the selected group's rights are read from groupRights by the
         // index chosen in id_UGRP_sel; if that throws, rights stays false and the boxes keep
         // their checked state.
         out.append("    if (document.getElementById(\"checker\").checked == true) {\n");
         out.append("      try {\n");
         out.append("      	rights = new String(groupRights[document.getElementById(\"id_UGRP_sel\").selectedIndex]);\n");
         out.append("      }\n");
         out.append("      catch (c) {}\n");
         out.append("    }\n");
         out.append("    for (var i=0; i<" + Integer.toString(k) + "; i++) {\n");
         out.append("      var obj=document.getElementById(\"id_\"+i)\n");
         out.append("      if (obj) {\n");
         out.append("        if (rights) {\n");
         // Each box is checked if its code occurs in the group's rights, and every box is disabled
         // while the switch is on.
         out.append("          obj.checked = (rights.search(obj.value) > -1);\n");
         out.append("        }\n");
         out.append("        if (document.getElementById(\"checker\").checked == true) {\n");
         out.append("          obj.disabled = true;\n");
         out.append("        }\n");
         out.append("        else {\n");
         out.append("          obj.disabled = false;\n");
         out.append("        }\n");
         out.append("      }\n");
         out.append("    }\n");
         out.append("  }\n");
         out.append("</script>\n");
      }
            
      out.append("</table>");
      return out.toString();
   }

   /*
    * 'Export' the result value
    * @param reply rawinput from a servlet
    */
   public String convertInput(Properties reply) {
      // Joins every value in reply, in the order propertyNames yields them, with no check that
      // they are known codes.
      StringBuffer out = new StringBuffer("");
      Enumeration names = reply.propertyNames();
      while (names.hasMoreElements()) {
         out.append(reply.getProperty(((String)names.nextElement())) );
      }
      return out.toString();
   }

   /**
    * Starts at 1 to leave out USE_GROUP_RIGHTS, so it returns the other 26 codes in RIGHT_ORDER
    * order, beginning "ASBQDEFOR".
    */
   public static String fullRight() {
      StringBuffer out = new StringBuffer("");
      for (int i=1;i<RIGHT_ORDER.length;i++)
         out.append(RIGHT_ORDER[i]);
      return out.toString();
   }

   public String[] enumValues() {
      return RIGHT_ORDER;
   }
}
