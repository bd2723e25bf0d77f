/*
 * Renders a "Save and create order" link in editonly mode that submits saveForm with the operation
 * SaveAndCreateOrder. The link is left out when the root layout's full type is schPatient.CheckIn,
 * or when cOp or cOpOrig in the request is NewCorrection. Every other mode gets a non-breaking
 * space.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Button;

public class SaveAndCreateOrderButtonMacro extends ButtonMacro{
	public SaveAndCreateOrderButtonMacro(LayoutPart owner){
	  super(owner);
	}
	public void init() throws IMException{
	}
  public String getHtml(String indent, String mode, LayoutDataSource ds, String renderId){
	  if(mode.equals("editonly")){
          // The check-in layout is tested before any session access, so that layout never reads
          // the request operations.
          if ("schPatient.CheckIn".equals(this.getRoot().getFullLayoutType())) {
              return "&nbsp;";
          }
          IMSession session=ds.getSession();
              
          String oper=session.imRequest.getVal("cOp");
          String operOrig=session.imRequest.getVal("cOpOrig");
          // Either the current or the original operation can mark a correction, and in that case
          // no order button is offered.
          if ("NewCorrection".equals(oper) || "NewCorrection".equals(operOrig)) {
              return "&nbsp";
          } else {
              StringBuffer v_sb = new StringBuffer(1024);
        v_sb.append(indent + "<A HREF=\"javascript:doSubmit(self.document.saveForm,'SaveAndCreateOrder');\" ");
                                    v_sb.append("onMouseOver=\"window.status='Save and create order'; return true\">");
                                    v_sb.append(Button.getJsButton(ds.getSession(),"SaveOrder",""));
        v_sb.append("</a>\n");
        return v_sb.toString();
          }
	  }
	  return "&nbsp;";
	}
  public void checkProperties() throws IMException{
  }
}
