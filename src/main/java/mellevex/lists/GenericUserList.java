package mellevex.lists;

import mellevex.exception.IMException;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A saved list: a file "<name>.rec" of a list type in the list folder of its owner (a login,
 * "#group" or "@system"), which holds the list's fields (cFields), sort (cSort) and filters
 * (qf_<colid>). The name "default" is the owner's default list; names that start with '.' are
 * kept for the list kinds that only admins see (".access", ".archive").
 */
public class GenericUserList
{
    /** The page of each list type (ListDescriptor.LIST_*); null for a type without one. */
    private static final String[] PRIMARY_PAGES = {"/cases/index.jsp", null, "/scheduler/patients.jsp",
        "/scheduler/orders.jsp", "/scheduler/facilities.jsp", "/scheduler/devices.jsp", "/scheduler/procedures.jsp",
        "/scheduler/insurers.jsp", "/scheduler/referrers.jsp"};

    protected String m_listFileName;
    protected IMProperties m_list = new IMProperties();

    /** The list type of a page (its path or URI), or -1. */
    public static int getListType(String page)
    {
        // endsWith lets a full URI, with its context path, match. The first match wins, and a null
        // page gives -1.
        for (int i = 0; page != null && i < PRIMARY_PAGES.length; i++)
            if (PRIMARY_PAGES[i] != null && page.endsWith(PRIMARY_PAGES[i]))
                return i;
        return -1;
    }

    public static String getPrimaryPage(int listType)
    {
        // -1, or a type past the table, throws ArrayIndexOutOfBoundsException. Type 1 gives null.
        return PRIMARY_PAGES[listType];
    }

    public static String getListFileName(int listType, String owner, String listName)
    {
        // The name is used as given. "default" gives "<folder>/default.rec".
        return IMType.getFilterDirectoryName(listType, owner) + "/" + listName + ".rec";
    }

    /** The names of the owner's lists, sorted; those that start with '.' only when hidden ones are asked for. */
    public static String[] getListNames(int listType, String owner, boolean withHidden)
    {
        List<String> names = new ArrayList<String>();
        // list() gives null when the folder is missing or unreadable, which counts as no lists.
        String[] files = new File(IMType.getFilterDirectoryName(listType, owner)).list();
        for (int i = 0; files != null && i < files.length; i++)
            if (files[i].endsWith(".rec") && (withHidden || !files[i].startsWith(".")))
                names.add(files[i].substring(0, files[i].length() - 4));
        return Helper.sortCaseInSensitive(names.toArray(new String[0]));
    }

    /** The value of the key in the owner's list, "" when it has none (e.g. "cCompoundLists", names on lines). */
    public static String getProperty(int listType, String owner, String listName, String key)
    {
        return IMProperties.readValueFromFile(getListFileName(listType, owner, listName), key);
    }

    /** Whether the owner's list is a compound of other lists (names them under cCompoundLists). */
    public static boolean isCompound(int listType, String owner, String listName)
    {
        // Any non-empty value marks a compound list.
        return getProperty(listType, owner, listName, "cCompoundLists").length() > 0;
    }

    /** Reads the list file; throws IMException when there is none. */
    public void setListFileName(String fileName) throws IMException
    {
        // The check comes first, so a missing file leaves the previous name and properties as they
        // were.
        if (!new File(fileName).isFile())
            throw new IMException("no list " + fileName);
        m_listFileName = fileName;
        m_list.recRead(fileName);
    }
}
