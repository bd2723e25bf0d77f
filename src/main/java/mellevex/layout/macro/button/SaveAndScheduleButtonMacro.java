/*
 * Renders a "Save and schedule" link in editonly mode that submits saveForm with the operation
 * SaveAndSchedule, using the SaveSchedule button image. The link is left out when the request's
 * cOp or cOpOrig is NewCorrection. Every other mode gets a non-breaking space.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Button;

public class SaveAndScheduleButtonMacro extends ButtonMacro{
	public SaveAndScheduleButtonMacro(LayoutPart owner){
	  super(owner);
	}
        public void init() throws IMException{
        }

        public String getHtml(String indent, String mode, LayoutDataSource ds, String renderId) {
	  if(mode.equals("editonly")){
          IMSession session=ds.getSession();
          String oper=session.imRequest.getVal("cOp");
          String operOrig=session.imRequest.getVal("cOpOrig");
          // Both the current and the original operation are checked, so a correction stays
          // excluded even after the operation has changed.
          if ("NewCorrection".equals(oper) || "NewCorrection".equals(operOrig)) {
              return "&nbsp";
          }
              
        StringBuffer v_sb = new StringBuffer(1024);
        v_sb.append(indent + "<A HREF=\"javascript:doSubmit(self.document.saveForm,'SaveAndSchedule');\" ");
                                    v_sb.append("onMouseOver=\"window.status='Save and schedule'; return true\">");
                                    v_sb.append(Button.getJsButton(ds.getSession(),"SaveSchedule",""));
        v_sb.append("</a>\n");
        return v_sb.toString();
	  }
	  return "&nbsp;";
	}
  public void checkProperties() throws IMException{
  }
}
