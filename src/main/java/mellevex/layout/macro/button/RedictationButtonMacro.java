/*
 * Renders a Redictate button for an addendum record, but only when its status is TRANSCRIBED and
 * the session variable bApproveRight is "true"; otherwise getHtml returns an empty string. The
 * output is a small POST form to /cases/redictate.jsp that carries the record's sopiuid and
 * typeid, plus the session's common hidden fields. After the form comes a link that submits it
 * through doSubmit with the operation 'Redictate'. A static counter gives each form a distinct
 * name so several buttons can sit on one page, and check() forbids placing the button inside
 * external layouts.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.jsputil.ReportToolbox;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Button;

public class RedictationButtonMacro extends ButtonMacro {
    // CONSTRUCTOR *************************************************************

    private static final FieldPointer SOPIUID =
        new FieldPointer("addendum","sopiuid");
    private static final FieldPointer INTID =
        new FieldPointer("addendum","intid");
    private static final FieldPointer TYPEID =
        new FieldPointer("addendum","typeid");
    private static final FieldPointer STATID =
        new FieldPointer("addendum","statid");

    public RedictationButtonMacro(LayoutPart owner){
      super(owner);
    }

    /**
     * Shared by all instances and threads and changed only inside the synchronized getCounter,
     * which increments it and returns the new value, so the first call returns 1.
     */
    private static int counter=0;
    private static synchronized int getCounter() {
        try {
            counter++;
        } catch (Throwable t) {
            counter=0;
        }
        return counter;
    }

    // LAYOUT INITIALIZATION ***************************************************

    public void checkProperties() throws IMException{
    }

    public void init() throws IMException{
    }

    /**
     * Runs at layout check time and rejects any placement inside a layout of type "external".
     */
    public void check() throws IMException {
        if (isInType("external"))
            throw new IMException("Redictate button may not be added to externals!");
    }

    // ACTION HTML RENDERING ***************************************************

    public String getHtml(String indent, String editType, LayoutDataSource ds, String renderId)  {
        // Falls back to "CREATED" when the field is empty, so a record with no status never shows
        // the button.
        String statid=ds.getValue(STATID,"CREATED");
        String ownIntID=ds.getValue(INTID);

        String approveRightS=ds.getSession()
                               .sessionVariables
                               .getProperty("bApproveRight");
        // Only the exact string "true" grants the right; null or any other value leaves it false.
        boolean approveRight=false;
        if ("true".equals(approveRightS))
            approveRight=true;

        if ("TRANSCRIBED".equals(statid) && approveRight) {
            // In batch approving, a non-empty cIntID in the request limits the button to the
            // record whose intid matches it; other records get an empty string. A missing or empty
            // cIntID lets every transcribed record show the button.
            if ("batch approving".equals(editType)) {
                String currentIntID=
                    ds.getSession()
                      .request
                      .getParameter("cIntID");

                if (   currentIntID!=null
                    && currentIntID.length()>0
                    && !currentIntID.equals(ownIntID)) {
                    return "";
                }
            }

            String sopiuid=ds.getValue(SOPIUID);
            String typeid =ds.getValue(TYPEID);

            StringBuffer v_buf = new StringBuffer(512);
            // Counter keeps the form name unique when several buttons are on one page
            String counterS="_" + getCounter();
            // With a counter value of 3 the form is named redictateForm_3, and the link below
            // submits that same name.
            v_buf.append(indent + "<FORM action=\"/cases/redictate.jsp\" name=\"redictateForm"+counterS+"\" method=post>\n");
            String n_indent=LayoutPart.indent(indent);
            v_buf.append(n_indent + "<INPUT type=\"hidden\" name=\"int0_sopiuid\" value=\"" + sopiuid + "\">\n");
            v_buf.append(n_indent + "<INPUT type=\"hidden\" name=\"int0_typeid\" value=\"" + typeid + "\">\n");
            // Only in batch approving mode is the request context passed along, as
            // batch_approve_context.
            if ("batch approving".equals(editType)) {
                v_buf.append(n_indent+"<INPUT type=\"hidden\" name=\"batch_approve_context\" value=\""+ds.getSession().imRequest.m_context+"\">\n");
            }
            v_buf.append(ReportToolbox.getCommonHidden(ds.getSession(),n_indent)+"\n");

            // The form is closed before the link is written, so the link sits outside the form and
            // reaches it by its name.
            v_buf.append(LayoutPart.unIndent(n_indent)+"</FORM>\n");
            v_buf.append(LayoutPart.unIndent(n_indent) + "<A HREF=\"javascript:doSubmit(self.document.redictateForm"+counterS+",'Redictate');\" ");

            v_buf.append("onMouseOver=\"window.status='Redictate'; return true\">\n");
            v_buf.append(indent(LayoutPart.unIndent(n_indent)) + Button.getJsButton(ds.getSession(),"Redictate",""));
            v_buf.append("\n");
            v_buf.append(LayoutPart.unIndent(indent(LayoutPart.unIndent(n_indent))) + "</a>\n");
            return v_buf.toString();
        } else {
            return "";
        }
    }
}
