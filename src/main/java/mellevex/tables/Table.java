/*
 * Prints a table as HTML to the session's writer (header, rows and page links), or as
 * tab-separated colids and page rows to any writer. print builds a DataHeader for each field,
 * prints all the first header rows and then all the second ones, then walks the Result from the
 * descriptor. Each row gets an actions cell when the descriptor has link actions, then one cell
 * per field, formatted by the field manager. The page links come after the rows and are built from
 * the result's countAll and the table parameters' page and page size.
 */
package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;

/**
 * Prints a table of a TableDescriptor: as HTML for a page (the top cells, two header rows of each
 * column's DataHeader, the rows of the page, the links to the other pages), or tab-separated for
 * a program.
 */
public class Table
{
    protected TableDescriptor m_descriptor;

    public Table(TableDescriptor td)
    {
        m_descriptor = td;
    }

    public void print(IMSession s) throws IOException, IMException
    {
        JspWriter out = s.out;
        TableProperties tp = m_descriptor.getTableProperties();
        String[] fields = m_descriptor.getFields();
        boolean actions = !m_descriptor.m_linkActions.isEmpty();
        // Action links take one extra leading column, which the colspans of the top cells and page
        // links span too.
        int columns = fields.length + (actions ? 1 : 0);
        out.println("<TABLE border=0 cellpadding=2 cellspacing=1 width=\"100%\">");
        if (!m_descriptor.m_topCells.isEmpty()) {
            out.println("<TR><TD colspan=" + columns + "><TABLE border=0 cellpadding=0 cellspacing=0 width=\"100%\"><TR>");
            for (TopCell cell : m_descriptor.m_topCells) {
                out.print("<TD" + cell.getAttributes() + ">");
                cell.printContent(s);
                out.println("</TD>");
            }
            out.println("</TR></TABLE></TD></TR>");
        }
        Header[] headers = new Header[fields.length];
        for (int i = 0; i < fields.length; i++)
            headers[i] = new DataHeader(m_descriptor, fields[i]);
        // An empty cell above the actions column keeps the header cells over their field columns.
        out.println(actions ? "<TR><TD>&nbsp;</TD>" : "<TR>");
        for (Header h : headers)
            h.printFirstRow(s, true);
        out.println("</TR>");
        out.println(actions ? "<TR><TD>&nbsp;</TD>" : "<TR>");
        for (Header h : headers)
            h.printSecondRow(s, true);
        out.println("</TR>");

        Result r = m_descriptor.getResult();
        FieldManager fm = m_descriptor.getFieldManager();
        // Each link action gets the first sort entry, or "" when there is no sort.
        String sortBy = m_descriptor.getSort().length > 0 ? m_descriptor.getSort()[0] : "";
        while (r.next()) {
            out.print("<TR bgcolor=\"" + tp.getColor("StudyRowBg") + "\">");
            if (actions) {
                out.print("<TD nowrap>");
                for (LinkAction a : m_descriptor.m_linkActions)
                    out.print(a.getContent(s, r, sortBy));
                out.print("</TD>");
            }
            for (String f : fields)
                out.print("<TD>" + fm.display(r.getValue(f), f, r, null, s) + "</TD>");
            out.println("</TR>");
        }
        printPageLinks(s, r.countAll(), columns);
        out.println("</TABLE>");
    }

    /** "Rows a-b of n" and the links to the previous, each and the next page. */
    protected void printPageLinks(IMSession s, int count, int columns) throws IOException
    {
        TableParams tp = m_descriptor.getTableParams();
        // A page size of 0 or less puts all rows on one page; the floor of 1 avoids dividing by
        // zero when count is 0.
        int size = tp.getPageSize() > 0 ? tp.getPageSize() : Math.max(count, 1);
        int page = tp.getPage();
        // Rounds up: 45 rows at 20 a page give 3 pages.
        int pages = (count + size - 1) / size;
        // With page 3, size 20 and 45 rows this gives "Rows 41-45 of 45"; a page that starts past
        // the last row gives "No rows".
        String text = (page - 1) * size >= count ? "No rows" : "Rows " + ((page - 1) * size + 1) + "-" + Math.min(page * size, count) + " of " + count;
        // Previous, numbered and Next links appear only with two pages or more; the current page
        // number is bold, not a link.
        if (pages > 1) {
            text += " &nbsp; " + (page > 1 ? "<A href=\"" + tp.getPageLink(page - 1) + "\">&lt; Previous</A> " : "");
            for (int i = 1; i <= pages; i++)
                text += (i == page ? "<B>" + i + "</B>" : "<A href=\"" + tp.getPageLink(i) + "\">" + i + "</A>") + " ";
            text += page < pages ? "<A href=\"" + tp.getPageLink(page + 1) + "\">Next &gt;</A>" : "";
        }
        s.out.println("<TR><TD colspan=" + columns + " align=center>" + text + "</TD></TR>");
    }

    /** The colids, tab-separated, on one line. */
    public void printTabSepFieldsRow(Writer out) throws IOException
    {
        out.write(String.join("\t", m_descriptor.getFields()) + "\n");
    }

    /**
     * A line of each row of the page: the values tab-separated, as a program reads them
     * (processable) or as the user reads them.
     */
    public void printTabSepPageContent(Writer out, boolean processable) throws IOException
    {
        Result r = m_descriptor.getResult();
        FieldManager fm = m_descriptor.getFieldManager();
        String[] fields = m_descriptor.getFields();
        while (r.next()) {
            StringBuffer line = new StringBuffer();
            for (int i = 0; i < fields.length; i++) {
                String v = r.getValue(fields[i]);
                // Only values after the first get a leading tab.
                line.append(i > 0 ? "\t" : "").append(processable ? fm.displayProcessable(v, fields[i]) : fm.displayText(v, fields[i], r, null));
            }
            out.write(line + "\n");
        }
    }
}
