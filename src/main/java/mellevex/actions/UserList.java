package mellevex.actions;

import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.lists.GenericUserList;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

/**
 * A user's saved list, and the action of the lists page that saves one.
 */
public class UserList extends GenericUserList
{
    /** " AND (...)" of the list's filters (qf_<colid>). */
    public String getFilterClause()
    {
        // Each qf_ property adds its own AND clause, in the unspecified order of the property
        // names; a list without filters gives "".
        String clause = "";
        for (String key : m_list.stringPropertyNames())
            if (key.startsWith("qf_"))
                clause += IMBaseFieldManager.DEFAULTFIELDMANAGER.getFilterAndClause(m_list.getProperty(key), key.substring(3));
        return clause;
    }

    /**
     * Saves the list that the save form posts (cListType, cListUser, savetype, cListName) with the
     * fields, sort and filters of the context it names (cContext). The lists of other owners need
     * the right 'A', any list the right 'W'. Returns the message for the page.
     */
    public static String saveList(IMSession session)
    {
        IMRequest r = session.imRequest;
        // Merged first, so TableParams below reads the fields, sort and filters of the context
        // named by cContext.
        r.mergeContext();
        String owner = r.getVal("cListUser", session.regID);
        String type = r.getVal("savetype", "new");
        // savetype is "new" for a list named in cListName; any other value is itself the name of
        // the list to overwrite.
        String name = "new".equals(type) ? r.getVal("cListName", "").trim() : type;
        if (session.regRights.indexOf('W') < 0 || (!owner.equals(session.regID) && session.regRights.indexOf('A') < 0))
            return "You may not save this list.";
        // '/' separates owner and name in the name shown back, so a name may not hold it; a name
        // that trims to "" is refused.
        if ("".equals(name) || name.indexOf('/') >= 0)
            return "Please give the list a name without '/'.";
        // A cListType that is not a whole number throws NumberFormatException.
        int listType = Integer.parseInt(r.getVal("cListType", "0"));
        new TableParams(r).toProperties().recWrite(getListFileName(listType, owner, name));
        // Owner and name come from the request, so they are encoded before going into the page.
        return "Saved the list " + Helper.htmlEncode(owner + "/" + name) + ".";
    }
}
