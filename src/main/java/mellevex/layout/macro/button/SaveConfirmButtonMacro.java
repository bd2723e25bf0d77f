/*
 * Renders a Confirm link in editonly mode, except in layouts whose root full type is schPatient.
 * The link calls doSubmitWithOrderID on saveForm with the operation 'SaveConfirm' and the
 * request's c0ZID value. That value is escaped with jsStringEscape before it goes inside the
 * JavaScript string literal. Every other case gets a non-breaking space.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Button;

public class SaveConfirmButtonMacro extends ButtonMacro{
	public SaveConfirmButtonMacro(LayoutPart owner){
	  super(owner);
	}
	public void init() throws IMException{
	}
	public String getHtml(String indent, String mode, LayoutDataSource ds, String renderId) {
	  if(mode.equals("editonly") && (!"schPatient".equals(this.getRoot().getFullLayoutType()))){
          StringBuffer v_sb = new StringBuffer(1024);
          // Order ID is passed along with the confirm submit
          String zid = ds.getSession().request.getParameter("c0ZID");
        // A missing c0ZID becomes an empty string before escaping, because jsStringEscape reads
        // the length of its argument.
        v_sb.append(indent + "<A HREF=\"javascript:doSubmitWithOrderID(self.document.saveForm,'SaveConfirm','" + jsStringEscape(zid == null ? "" : zid) + "');\" ");
                                    v_sb.append("onMouseOver=\"window.status='Confirm'; return true\">");
                                    v_sb.append(Button.getJsButton(ds.getSession(),"Confirm",""));
	    v_sb.append("</a>\n");
	    return v_sb.toString();
	  }
	  return "&nbsp;";
	}
  public void checkProperties() throws IMException{
  }

  private static String jsStringEscape(String s) {
      StringBuilder sb = new StringBuilder(s.length());
      for (int i = 0; i < s.length(); i++) {
          char c = s.charAt(i);
          if (c < 128 && (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.')) {
              sb.append(c);
          } else {
              sb.append(String.format("\\u%04x", (int) c));
          }
      }
      return sb.toString();
  }
}
