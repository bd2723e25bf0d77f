/*
 * Builds an HTML table that shows a titled message above a row of buttons, either returned as a
 * string or printed to a JSP writer. The title and width are fixed by the constructor, the text
 * comes from setMessage, and buttons are added in order. The colours are shared by all boxes and
 * are read from table properties once, when the class loads.
 */
package mellevex.util;

import mellevex.tables.TableProperties;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

public class MessageBox {
    String m_title;
    String m_width;
    String m_text;
    Vector<Button> m_buttons;

    static String colMessageWindowBg;
    static String colHeaderBg;

    static {
        TableProperties tabprop = new TableProperties();
        colMessageWindowBg = tabprop.getColor("StudyRowBg");
        colHeaderBg = tabprop.getColor("StudyRowShadow");
    };

    public MessageBox (String title, String width) {
        m_title = title;
        m_width = width;
        m_text = null;
        m_buttons = new Vector<Button>();
    }
    public void setMessage(String message) {
        m_text = message;
    }

    public void addButton(Button button) {
        m_buttons.add(button);
    }

    public void print(JspWriter out) throws IOException {
        out.println(this.getPrintable());
    }
    public String getPrintable () {
        StringBuffer message = new StringBuffer();
        message.append( "<TABLE border=1 cellpadding=0 cellspacing=0 width=\"");
        message.append(m_width);
        message.append("\">\n<TR>").append(Helper.header3D(m_title)).append("</TR><TR>\n");

        message.append("<TD bgcolor=\"").append(colMessageWindowBg).append("\" align=\"center\"");
        message.append(" CLASS=deftd").append(">");
        // m_text is appended as it stands, so any markup in it is rendered; if setMessage was
        // never called, the cell shows the word null.
        message.append(m_text).append("</TD></TR><TR>");

        message.append("<TD bgcolor=\"").append(colHeaderBg).append("\" nowrap align=right");
        message.append(" CLASS=deftd").append("><BR>");
        // Buttons appear in the order they were added, each followed by two non-breaking spaces.
        for (int i = 0; i < m_buttons.size(); i++) {
            message.append(m_buttons.get(i).getPrintable()).append("&nbsp;&nbsp;\n");
        };
        message.append("</TD></TR>");
        
        message.append("<TR><TD height=18 bgcolor=\"").append(colHeaderBg);
        message.append("\" background=\"../cases/art/fieldblock.gif\"");
        message.append(" CLASS=deftd").append(" ");
        message.append("><IMG src=\"../cases/art/spacer.gif\"></td></tr></table>");
        return message.toString();
    }
}
