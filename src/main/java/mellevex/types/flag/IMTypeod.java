/*
 * Renders and parses a day-of-week choice stored as a string of digit codes, "1" (Mon) through "7"
 * (Sun). The display methods turn a stored string such as "135" into day names. input draws a
 * checkbox grid whose boxes all share the name columnName_r, and convertNewValue joins the boxes
 * the browser submits back into one code string. DAYS and DAY_ORDER are static and shared by every
 * instance.
 */
package mellevex.types.flag;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IMTypeod extends IMTypeFlag {
   /**
    * Maps each one-character code to its label; any other character has no entry, so the display
    * methods skip it.
    */
   private static Properties DAYS = new Properties();
   private static String DAY_ORDER[];
   private static final int INPUT_COLS = 3;
   static {
      DAYS.setProperty("1","Mon");
      DAYS.setProperty("2","Tue");
      DAYS.setProperty("3","Wed");
      DAYS.setProperty("4","Thu");
      DAYS.setProperty("5","Fri");
      DAYS.setProperty("6","Sat");
      DAYS.setProperty("7","Sun");
      DAY_ORDER = new String[] {"1","2","3","4","5","6","7"};
   }


   /**
    * Each recognised character adds "\n" plus its label, then the leading separator is cut, so
    * "135" gives "Mon\nWed\nFri"; a repeated digit repeats its label.
    */
   public String displayLongText(String val) {
      if (null==val || 0==val.length()) return "";
      String s = "";
      String q;
      for (int i=0;i<val.length();i++) {
         q = DAYS.getProperty(String.valueOf(val.charAt(i)));
         if (q!=null) s += "\n"+q;
      }
      if (!"".equals(s)) s=s.substring(1);
      return s;
   }

   /**
    * Same walk with the three-character " ; " separator, which substring(3) strips from the front:
    * "16" gives "Mon ; Sat".
    */
   public String displayText(String val) {
      if (null==val || 0==val.length()) return "";
      String s = "";
      String q;
      for (int i=0;i<val.length();i++) {
         q = DAYS.getProperty(String.valueOf(val.charAt(i)));
         if (q!=null) s += " ; "+q;
      }
      if (!"".equals(s)) s=s.substring(3);
      return s;
   }

   public String input(String columnName,String value,boolean visStyling,IMSession sess,Properties props) throws IOException {
      String s;
      boolean checked;
      StringBuffer out = new StringBuffer("<table border=0 width=\"100%\">\n");
      String disabled = "";
      String key = columnName;
      if (key.startsWith("qi_")) {
         key = key.substring(3);
      }
      String day;
      // A null value marks a new record: Mon to Fri are pre-checked and a hidden qo_ field with
      // value X is emitted.
      if (value==null) {
         value="12345";
         out.append("<input name=\"qo_"+key+"\" value=\"X\" type=\"hidden\">\n");
      }
      // Ceiling of 7/3 gives three rows; the k bound in the inner loop stops after the seventh
      // box, so the last row has one cell.
      int rows = DAY_ORDER.length/INPUT_COLS + (0==DAY_ORDER.length%INPUT_COLS?0:1);
      int k=0;
      for (int i=0;i<rows;i++) {
         out.append("<tr>\n");
         for (int j=0;j<INPUT_COLS && k<DAY_ORDER.length;j++) {
            out.append("<td>\n");
            try {
               day = DAY_ORDER[i*INPUT_COLS+j];
               s = Helper.htmlEncode(DAYS.getProperty(day));
               checked = (-1 != value.indexOf(day));
               out.append(
                        "<INPUT type=\"checkbox\""+
                        " name=\""+columnName+"_r\""+
                        " id=\""+columnName+k+"\""+
                        " value=\""+day+"\""+(checked?" CHECKED":"") + disabled +
                        "> "+ s + "\n");
               k++;
            } catch (Throwable ex) {
               out.append("&nbsp;\n");
               Helper.DEBUG("IMTypeod::input","Exception: "+Helper.toString(ex));
            }
            out.append("</td>\n");
         }
         out.append("</tr>\n");
      }
      out.append("</table>");
      out.append("<script language=javascript>var inputType_"+key+"=\"od\";</script>\n");
      return out.toString();
   }


   /*
    * 'Export' the result value
    * @param q request from a servlet
    * @param key name of input
    */
   public String convertNewValue(HttpServletRequest q,String key) throws IMException {
      // The boxes are named columnName_r, so they match here when columnName is "qi_"+key; checked
      // values join in request order, e.g. Mon and Fri give "15", none gives "".
      String[] vals = q.getParameterValues("qi_"+key+"_r");
      StringBuffer out = new StringBuffer("");
      if (vals!=null) {
         for (int i = 0; i < vals.length; i++) {
            out.append(vals[i]);
         }
      }
      return out.toString();
   }

   public String[] enumValues() {
      return DAY_ORDER;
   }

}
