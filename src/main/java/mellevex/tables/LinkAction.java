package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;

/**
 * An action of each row of a table: a link to the action's page with the row's key values, whose
 * content (a text or an image script) the action gives.
 */
public abstract class LinkAction
{
    protected TableDescriptor m_descriptor;
    protected String m_name;
    protected String m_action;
    protected String m_content;
    protected String m_submitTarget;

    public LinkAction(TableDescriptor td, String name, String action, String content, String submitTarget)
    {
        m_descriptor = td;
        m_name = name;
        m_action = action;
        m_content = content;
        m_submitTarget = submitTarget;
    }

    /** The link of the current row of r. */
    public String getContent(IMSession s, Result r, String sortBy) throws IOException
    {
        String href = m_action;
        String[] keys = r.getIDFields();
        // The first key is joined with '?' unless the action already has one. The action
        // "edit.jsp?x=1" with key id=7 gives "edit.jsp?x=1&id=7". A missing value is sent as
        // empty, and no key fields leave the bare action.
        for (int i = 0; keys != null && i < keys.length; i++)
            href += (href.indexOf('?') < 0 ? "?" : "&") + keys[i] + "=" + Helper.URLEncode(r.getValue(keys[i], ""));
        return "<A href=\"" + href + "\"" + (m_submitTarget == null ? "" : " target=\"" + m_submitTarget + "\"")
                + " onMouseOver=\"window.status='" + m_name + "';return true;\">" + m_content + "</A>";
    }
}
