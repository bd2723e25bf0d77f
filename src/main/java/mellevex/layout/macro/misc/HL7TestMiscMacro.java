/*
 * Renders a form for sending the report over HL7, but only in view-only mode. It reads the devices
 * that offer the RepU service from the table named by the DEVSERVTBL environment value. It then
 * emits a select whose choice sends the browser to sendReportHL7.jsp with the study UID, the
 * addendum's sriuid and the chosen device. A database error or an empty device list is shown as
 * bold text in place of the form.
 */
package mellevex.layout.macro.misc;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class HL7TestMiscMacro extends Macro
{
    public HL7TestMiscMacro(LayoutPart part)
    {
        super(part);
    }

    /**
     * These three hooks are empty; the macro reads everything it needs from the data source inside
     * getHtml.
     */
    public void checkProperties() throws IMException
    {
    }

    public void init() throws IMException
    {
    }

    public void checkMandatory(Validator validator)
    {
    }

    public String getHtml(String prefix, String mode, LayoutDataSource dataSource, String renderId)
    {
        // Every other mode renders nothing, so the database is queried only when viewing.
        if (!"viewonly".equals(mode))
            return "";

        String sriuid = dataSource.getValue(new FieldPointer("addendum", "sriuid"));
        ResultSet rs = null;
        Statement stmt = null;
        List   devlist = null;
        try {
            stmt = IMEnv.getDB().createStatement();
            rs = stmt.executeQuery("select DEVICE from "+IMEnv.getEnv("DEVSERVTBL")+" where SERVICE='RepU'");
            devlist = new ArrayList();
            while(rs.next())
                devlist.add(rs.getString("DEVICE"));
            // Returning here still runs the finally block, so the statement is closed on this path
            // as well as on the error path; closing a JDBC statement also closes its result set.
            if(devlist.isEmpty())
                return "<b>No suitabe Device found for HL7 sending!</b>";
        } catch(SQLException exc) {
            return "<b>"+escapeHtml(exc.getMessage())+"</b>";
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
            } catch(SQLException exc) {
            }
        }
        StringBuffer sb = new StringBuffer("");
        sb.append("Send Report via HL7 by selecting target device!\n<br>");
        // The interpretation's number (repeat pointer + 1, 0 for the report itself) is appended so
        // each addendum on the page gets its own select name.
        String listname = "HL7TestMisc_"+(dataSource.getRepeatPointer(new SourcePointer("addendum"))+1);
        String studyuid = dataSource.getValue(new FieldPointer("study", "SYUI"));
        // The study UID and sriuid are URL-encoded into the script, with null becoming an empty
        // string. The onChange handler appends the selected option's value as cDevice, so choosing
        // device B loads sendReportHL7.jsp?cStudy=...&cSRUid=...&cDevice=B.
        sb.append("<form><select name='"+listname+"' onChange='l="+listname+".options["+listname+".selectedIndex].value; document.location.href=\"/cases/sendReportHL7.jsp?cStudy="+Helper.URLEncode(studyuid == null ? "" : studyuid)+"&cSRUid="+Helper.URLEncode(sriuid == null ? "" : sriuid)+"&cDevice=" + "\" + l;'>\n" );
        // This placeholder is what the select shows first, so picking any real device, even the
        // first one, is a change and fires onChange.
        sb.append("<option value='---'> -----\n");
        String device = null;
        for(int i=0; i<devlist.size(); i++)
        {
            device = (String)devlist.get(i);
            sb.append("<option value='"+escapeHtml(device)+"'> "+escapeHtml(device)+"\n");
        }
        sb.append("</select></form>\n");
        return sb.toString();
    }

    /**
     * Escapes the five HTML-significant characters, including both quote kinds so results fit
     * inside single- or double-quoted attributes; null becomes "". Example: a<b becomes a&lt;b.
     */
    private static String escapeHtml(String s)
    {
        if (s == null)
            return "";
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
