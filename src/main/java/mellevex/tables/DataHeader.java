/*
 * Writes the two header rows of one result table column as HTML to the session's JspWriter.
 * printFirstRow puts the field's header name in a nested table between top and bottom border
 * images and, when both descriptor and field manager allow sorting, wraps it in a sort link and
 * adds a numbered ascending or descending icon that links to the reversed sort. printSecondRow
 * writes the filter cell: the field's current filter in display form, with "empty" written in
 * italics where an alternative is empty, or a filter icon, optionally inside a link that opens the
 * filter popup. Both methods take the sort list, filters, table properties and field manager from
 * m_descriptor.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

public class DataHeader extends Header
{
    /**
     * Column id of this header; when null or empty, printFirstRow writes a blank cell.
     */
    String m_field;
    
    public DataHeader(String field)
    {
        m_field = field;
    }

    public DataHeader(TableDescriptor d, String field)
    {
        super(d);
        m_field = field;
    }

    // prints first row of result table such as
    // header name and buttons to sort and reverse sort
    public void printFirstRow(IMSession s, boolean doLinks) 
                                  throws IOException
    {
        TableProperties tp = m_descriptor.getTableProperties();
        JspWriter wr = s.out;

        wr.print("<TD bgcolor=\"" + tp.getColor("StudyRowShadow") + "\"");
        wr.println(" align=\"center\" height=18>");
        wr.println("<TABLE border=0 cellpadding=0 cellspacing=0 width=\"100%\">");

        wr.print("<TR><TD background=\"" + tp.getImage("FieldBlockTop") + "\">");
        wr.print("<IMG src=\"" + tp.getImage("Spacer") + "\""
                     + " height=4 vspace=0 hspace=0>");
        wr.println("</TD></TR>");
        
        wr.print("<TR><TD background=\""
                     + tp.getImage("FieldBlockCenter") + "\" ");
        wr.print("nowrap align=center>");

        if (m_field != null && !"".equals(m_field)) 
        {
            String fieldHeaderName = m_descriptor.getFieldManager().
                getHeaderName(m_field);
                
            String fieldHeaderDispName = "<FONT color=\"" + 
                                         tp.getColor("BlackText") + "\">" + 
                                           "&nbsp;" + fieldHeaderName + 
                                           "&nbsp;" +
                                         "</font>";
            
            if (m_descriptor.isSortable() && 
                m_descriptor.getFieldManager().isSortable(m_field))
            {
                // Each sort entry is a two-character prefix followed by a field id, so every entry
                // must be at least two characters long.
                String[] sort = m_descriptor.getSort();
                int sortOrder = 0, index = 0;

                if (sort != null)
                {
                    for (int i = 0; i < sort.length; i++)
                    {
                        // A "d_" prefix means descending (2), any other prefix ascending (1), and
                        // index is the 1-based position; with sort {"a_Name","d_Date"} and field
                        // Date this gives sortOrder 2, index 2. If the field appears twice, the
                        // last match wins.
                        if (m_field.equals(sort[i].substring(2)))
                        {
                            sortOrder = (sort[i].startsWith("d_"))?2:1;
                            index = i;
                            index++;
                        }
                    }
                }

                String reverseSortLink = "";
                String changeSortLink = m_descriptor.getTableParams()
                                            .getSortLinkFirst(m_field, 
                                                              m_descriptor);
                
                String changeSortMouseOverHandler =
                    "wso('"+fieldHeaderName+"');return true;";
                String changeSortAlt = "Order on "+fieldHeaderName;

                // Only a field that already takes part in the sort gets the reverse-sort icon.
                if (sortOrder > 0)
                {
                    String reverseSortHref = m_descriptor.getTableParams().
                        getSortLinkChange(m_field, m_descriptor);
                        
                    // The icon shows the current direction, which the link reverses.
                    String reverseSortLinkKey = (sortOrder == 1)?"SortAscending":"SortDescending";
                    
                    String reverseSortMouseOverHandler = "wsro();return true;";
                    String reverseSortAlt = "Reverse sort order";
                            
                    // use the numbered image if there is one
                    if (null != tp.getImage(reverseSortLinkKey + index))
                    {
                        // With index 2 and key SortDescending this tries SortDescending2, and
                        // keeps the plain key when the table properties have no such image.
                        reverseSortLinkKey += index;
                    }
                    
                    reverseSortLink = tp.getImage(reverseSortLinkKey);
                    int reverseSortLinkWidth = tp.getImageWidth(reverseSortLinkKey);
                    int reverseSortLinkHeight = tp.getImageHeight(reverseSortLinkKey);

                    // The icon is written by a JavaScript getImage call, so the quotes around its
                    // arguments are escaped for the HTML attribute.
                    reverseSortLink = "<A href=\"" + reverseSortHref + "\"" + 
                                          " onMouseOver=\"" + 
				          reverseSortMouseOverHandler + "\">" + 
                                          "<script language=\"JavaScript\">getImage(\""
                                          + reverseSortLink + "\", \""
                                          + reverseSortLinkWidth + "\", \""
                                          + reverseSortLinkHeight +
                                          "\", \"alt=\\\"" + reverseSortAlt + 
                                          "\\\"\");" + "</script>" +
                                      "</A>";
                    
                    // sort is non-null here because sortOrder is only set by a matching entry;
                    // when this field is the only sort key, clicking the header name reverses the
                    // order instead of sorting by it again.
                    if (sort.length == 1) //if only one field 
                    {
                        //our alt on col header should say "revers order not just order"
                        changeSortLink = reverseSortHref;
                        changeSortMouseOverHandler = 
                            reverseSortMouseOverHandler;
                        changeSortAlt = reverseSortAlt;
                    }
                }
                
                // Without doLinks the header name stays plain and the reverse-sort icon is
                // dropped, since it is only appended here.
                if (changeSortLink != null && doLinks) 
                {
                    fieldHeaderDispName = "<A href=\"" + 
                                          changeSortLink + "\"" + 
                                          " onMouseOver=\"" + 
				          changeSortMouseOverHandler + "\"" + 
					  " alt=\"" + changeSortAlt + "\">" + 
				          fieldHeaderDispName + 
				          "</A>" + reverseSortLink;
                }
            }

            wr.print(fieldHeaderDispName);
        }
        else 
        {
            wr.print("&nbsp;");
        }
        
        wr.println("</TD></TR>");
        
        wr.print("<TR><TD background=\""
                     + tp.getImage("FieldBlockBottom") + "\">");
        wr.print("<IMG src=\"" + tp.getImage("Spacer") + "\""
                     + " height=4 vspace=0 hspace=0>");
        wr.println("</TD></TR></TABLE>");
        wr.print("</TD>");
    }

    // prints second row of result table such as filter button
    public void printSecondRow(IMSession s, boolean doLinks)
        throws IOException
    {
        // Both the descriptor and the field manager must allow filtering; otherwise an empty cell
        // keeps the column layout.
        if (m_descriptor.isFilterable() &&
            m_descriptor.getFieldManager().isFilterable(m_field))
        {
            TableProperties tp = m_descriptor.getTableProperties();
            FieldManager fm = m_descriptor.getFieldManager();
            String       filter = null;
            Properties   filters = m_descriptor.getFilters();
        
            if (null != filters)
            {
                // Filters are keyed by field id; a field without an entry gets the filter icon
                // instead of text.
                filter = filters.getProperty(m_field);
            }
        
            String headerName = fm.getHeaderName(m_field);
            String filterAlt = filter==null?"Filter on ":"Change filter on ";
            filterAlt+=headerName;            
            
            JspWriter wr = s.out;
        
            wr.print("<TD align=center>");

            if (doLinks)
            {
                // The popup needs a table name; when the field manager has none, the first name
                // from IMBaseFieldManager is used.
                String tn=fm.getTableName(m_field);
                if (tn == null)
                {
                    tn =
                        IMBaseFieldManager.staticGetTableNames(m_field).iterator().next();
                }
                
                wr.print("<A href=\"#\" onClick=\"popUpFilterWin(\'" +
                         "cField=" + m_field + "&cIndexTab=" + tn + 
                         "\');\" ");
		// The mouse-over handler is wsfc when a filter is set and wsf when none is.
		wr.print("onMouseOver=\"wsf" +
			 (filter==null?"":"c") + "('"+headerName+"');" +
                         "return true;\">");
            }
        
            if (filter != null)
            {
                filter = fm.displayFilter(filter, m_field);

                boolean bNot = false;

                // A leading "!" negates the filter; it is removed for the markup below and put
                // back at the end.
                if (filter.startsWith("!"))
                {
                    bNot = true;
                    filter = filter.substring(1);
                }
                
                //a filter that is empty apart from a leading tilde
                //means "empty"
                String filterDup = filter;
                if (filterDup.startsWith("~")) 
                  filterDup = filterDup.substring(1);

                // A filter of "" or "~" shows as an italic "empty", and "!~" as "not empty"; here
                // the word "not" stands in for the "!".
                if ("".equals(filterDup)) {
                    filter = "<i>" + (bNot?"not ":"") + "empty" + "</i>";
                } else {
                    //"empty" or semicolon followed by "empty" in 
                    //italic letters - so it's not confused with multi-choice filter
                                    
                    //semicolon at the beginning of the filter
                    if (filter.startsWith(";")) {
                        // A leading ";" means the first alternative is empty, so ";A" shows as
                        // "<i>empty</i>;A".
                        filter = "<i>" + "empty" + "</i>" + filter;
                    }
            
                    // A leading "~;" drops the tilde: "~;A" becomes "<i>empty</i>;A".
                    if (filter.startsWith("~;")) {
                        filter = "<i>" + "empty" + "</i>" + filter.substring(1);
                    } 
            
                    String tmp = "";
                    // Copies the text one character at a time, replacing each "; ;" or "; ~;" with
                    // an italic "empty" alternative; "A; ;B" becomes "A; <i>empty</i>;B".
                    while (filter.length() > 0) {
                        //insert 'empty' into the filter string
                        if (filter.startsWith("; ;")) {
                            tmp += "; <i>" + "empty" + "</i>;";
                            filter = filter.substring(3);
                        } else if (filter.startsWith("; ~;")) {
                            tmp += "; <i>" + "empty" + "</i>;";
                            filter = filter.substring(4);
                        } else {
                            tmp += filter.charAt(0);
                            filter = filter.substring(1);
                        }
                    }
                    filter = tmp;

                    //handle case if string ends with '; '
                    if (filter.endsWith("; ")) {
                        // A trailing empty alternative gets the marker as well, "A; " becoming "A;
                        // <i>empty</i>" and "A; ~" losing its tilde first.
                        filter = filter + "<i>" + "empty" + "</i>";
                    } else if (filter.endsWith("; ~")) {
                        filter = 
                            filter.substring(0,filter.length()-1) 
                            + "<i>" + "empty" + "</i>";
                    }
            
                    filter = (bNot?"!":"") + filter;
                }
                           
                wr.print(filter);
            }
            else
            {
                String fImage = tp.getImage("Filter");
                int fWidth    = tp.getImageWidth("Filter");
                int fHeight   = tp.getImageHeight("Filter");
            
                // With no filter set the filter icon is shown, and it gets alt text only when it
                // is linked.
                wr.print("<script language=\"JavaScript\">getImage(\"" 
                         + fImage + "\", \"" 
                         + fWidth + "\", \"" 
                         + fHeight + "\", " 
                         + (doLinks?"\" alt=\\\""+filterAlt+"\\\"\"":"\"\"")
                         + ");</script>");
            }
            
            // The closing tag matches the anchor, which was only opened when doLinks is true.
            wr.println((doLinks?"</A>":"") + "</TD>");
        }
        else
        {
            JspWriter wr = s.out;
            
            wr.print("<TD align=center>&nbsp;</TD>");
        }
    }
}
