/*
 * Renders the top table cell that holds the "Edit Fields" button. Users whose regRights lack 'W'
 * get a blank cell. Others get a JavaScript button linking to the descriptor's edit-fields link
 * built with m_extra, optionally rewritten to carry a back page and optionally showing the
 * editColumns icon instead of the configured FieldsButton image.
 */
package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

public class FieldsTopCell extends TopCell
{
    TableDescriptor m_descriptor;
    String          m_extra;
    boolean         m_bUseIcon;
    /**
     * Only the constructor that takes bPassBackParam can set this to true.
     */
    boolean 	m_bPassBackParam=false;
 

    public FieldsTopCell(TableDescriptor tdescriptor, String extraValues, 
                         boolean bUseIcon)
    {
        super(tdescriptor.getTableProperties(), null);

        m_descriptor = tdescriptor;
        m_extra = extraValues;
        m_bUseIcon = bUseIcon;        
    }

    public FieldsTopCell(TableDescriptor tdescriptor, String extraValues,
                         boolean bUseIcon, boolean bPassBackParam)
    {
        super(tdescriptor.getTableProperties(), null);

        m_descriptor = tdescriptor;
        m_extra = extraValues;
        m_bUseIcon = bUseIcon;
        m_bPassBackParam=bPassBackParam;       
    }

    public FieldsTopCell(TableDescriptor tdescriptor, String extraValues, 
                         boolean bUseIcon, Properties properties)
    {
        super(tdescriptor.getTableProperties(), properties);

        m_descriptor = tdescriptor;
        m_extra = extraValues;
        m_bUseIcon = bUseIcon;        
    }

    public FieldsTopCell(TableDescriptor tdescriptor, String extraValues)
    {
        // Uses the configured FieldsButton image rather than the fixed icon.
        this(tdescriptor, extraValues, false);
    }

    public void printContent(IMSession mysession)
        throws java.io.IOException, IMException
    {
        // the button is only shown to users with the 'W' right
	     JspWriter out = mysession.out;	
            // regRights is scanned for the letter 'W'; without it no link is built at all.
            if ( mysession.regRights.indexOf('W')<0 
                 )
            {
                 out.println("&nbsp;");
                 return;
            }         

	    String link = m_descriptor.getTableParams().
	                   getEditFieldsLink(m_descriptor, m_extra);
	    if (m_bPassBackParam)
	    { 
	        // Inserting "&cBackPage=" right after "cIndexPage=" moves the page value to cBackPage
	        // and leaves cIndexPage empty, so "cIndexPage=list" becomes
	        // "cIndexPage=&cBackPage=list".
	        link=Helper.replace(link, "cIndexPage=","cIndexPage=&cBackPage=");            
	    }
	    String imgName = m_properties.getImage("FieldsButton");
	    
	    // The fixed icon name overrides whatever image the table properties configure.
	    if (m_bUseIcon)
	        imgName = "editColumns";
	
	    out.println(
	        JSHelper.getJsButtonSLink(mysession, link, 
            imgName, 0, 0, "Edit Fields"));
	
    }
}
