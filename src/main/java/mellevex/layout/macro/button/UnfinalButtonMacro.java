/*
 * Renders a plain "Unfinal" text link to /cases/unfinal.jsp, with the record's sopiuid passed as
 * cSOPIUID. The link appears only in viewonly mode, for an addendum whose status is APPROVED, and
 * only when the session's regRights contains '@' or 'A'. Otherwise getHtml returns an empty
 * string. check() forbids placing the button inside external layouts.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;

public class UnfinalButtonMacro extends ButtonMacro {
    // CONSTRUCTOR *************************************************************

    private static final FieldPointer SOPIUID =
        new FieldPointer("addendum","sopiuid");
    private static final FieldPointer STATID =
        new FieldPointer("addendum","statid");

    public UnfinalButtonMacro(LayoutPart owner){
      super(owner);
    }

    // LAYOUT INITIALIZATION ***************************************************

    public void checkProperties() throws IMException{
    }

    public void init() throws IMException{
    }

    public void check() throws IMException {
        if (isInType("external"))
            throw new IMException("Unfinal button may not be added to externals!");
    }

    // ACTION HTML RENDERING ***************************************************

    public String getHtml(String indent, String editType, LayoutDataSource ds, String renderId)  {
        String dictatorRegRights=null;
        // A null regRights means no dictator right; otherwise either an '@' or an 'A' anywhere in
        // the string is enough, so "xA" qualifies.
        if (ds.getSession().regRights!=null && (ds.getSession().regRights.indexOf('@')>-1 || ds.getSession().regRights.indexOf('A')>-1)) {
            dictatorRegRights= "true";
        }

        boolean dictatorRight=(dictatorRegRights!=null);

        // A missing status defaults to "CREATED", which never matches APPROVED.
        String statid=ds.getValue(STATID,"CREATED");

        // All three conditions must hold at once; for example, an APPROVED record in editonly mode
        // gets nothing.
        if (dictatorRight && "APPROVED".equals(statid) && "viewonly".equals(editType)) {
            String sopiuid=ds.getValue(SOPIUID);
            StringBuffer v_buf = new StringBuffer(512);
            v_buf.append(indent + "<A HREF=\"/cases/unfinal.jsp?cSOPIUID="+sopiuid+"\" ");
            v_buf.append("onMouseOver=\"window.status='Unfinal'\">\n");
            // The link text is indented one level deeper, and the closing tag goes back to the
            // original level.
            String ni=indent(indent);
            v_buf.append(ni+"Unfinal\n");
            v_buf.append(unIndent(ni) + "</a>\n");
            return v_buf.toString();
        } else {
            return "";
        }
    }
}
