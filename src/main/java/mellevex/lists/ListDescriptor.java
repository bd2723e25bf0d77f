package mellevex.lists;

import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.jsputil.FolderToolbox;
import mellevex.jsputil.IMAdminToolbox;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

/**
 *  A descriptor that identifies an individual worklist,
 *  as well as state information on that list
 *  (current, saved, folder).
 */
public class ListDescriptor {
    public static final int LIST_DEFAULT = 0;
    public static final int LIST_USERFILTER = 1;
    public static final int LIST_SCHEDULERPATIENTSFILTER = 2;
    public static final int LIST_SCHEDULERORDERSFILTER = 3;
    public static final int LIST_SCHEDULERFACILITIESFILTER = 4;
    public static final int LIST_SCHEDULERDEVICESFILTER = 5;
    public static final int LIST_SCHEDULERPROCEDURESFILTER = 6;
    public static final int LIST_SCHEDULERINSURERSFILTER = 7;
    public static final int LIST_SCHEDULERREFERRERSFILTER = 8;
    public static final int LIST_SCHEDULERLOGSFILTER = 9;
    public static final int LIST_SCHEDULERICD9FILTER = 10;

    /**
     * Bit flags that combine with OR. Zero means no flag is set.
     */
    public static final int DEFAULT_STATE  = 0x00000000;
    public static final int SAVED_STATE    = 0x00000001;
    public static final int CUSTOM_STATE   = 0x00000002;
    public static final int FOLDER_STATE   = 0x00000004;
    public static final int COMPOUND_STATE = 0x00000008;
    public static final int SAVEDDEFAULT_STATE = 0x00000010;

    protected int m_ilistState = DEFAULT_STATE;
    protected int m_ilistType;
    protected String m_slistName;
    protected String m_slistOwner;
    protected String m_sparamName;
    // compound lists
    protected List<ListDescriptor> m_lcompoundLists = new ArrayList<ListDescriptor>();


    /**
     *  Create an empty ListDescriptor.
     */
    public ListDescriptor () {
    } // ListDescriptor constructor


    /**
     *  Create a ListDescriptor for the specified list.
     *  @param listType  the list type (LIST_DEFAULT, etc.)
     *  @param owner     owner of the list
     *  @param listName  the name of the list
     */
    public ListDescriptor (int listType, String owner, String listName) {
        setList(listType, owner, listName);
    } // ListDescriptor constructor


    public int getState () {
        return m_ilistState;
    } // getState

    public int getListType () {
        return m_ilistType;
    } // getListType

    public String getListName () {
        return m_slistName;
    } // getListName

    public String getListOwner () {
        return m_slistOwner;
    } // getListOwner

    public String getListParameterName () {
        return m_sparamName;
    } // getListParameterName


    /**
     *  Store parameters for the list of the form cList_<type>.
     */
    private void setList (String owner, IMRequest request, String paramName) {
        m_sparamName = paramName;

        m_ilistType = LIST_DEFAULT;
        int index = paramName.indexOf('_');
        // Only "cList_<n>" carries a type: "cList_3" gives 3. Plain "cList" has no '_' and stays
        // LIST_DEFAULT. A non-numeric suffix throws NumberFormatException, which the process
        // method catches.
        if (index > -1) m_ilistType = Integer.parseInt(paramName.substring(index+1));

        String listName = request.getVal(paramName);

        String listOwner = owner;
        // A value of "owner/name" overrides the given owner. The overload below splits again on
        // any further '/' in the name.
        index = listName.indexOf('/');
        if (index != -1) {
            listOwner = listName.substring(0,index);
            listName = listName.substring(index+1);
        }

        setList(m_ilistType, listOwner, listName);
    } // setList


    /**
     *  Store parameters for the list.
     */
    private void setList (int listType, String owner, String listName) {
        m_ilistType = listType;
        m_slistOwner = owner;

        int index = listName.indexOf('/');
        if (index > -1) {
            m_slistOwner = listName.substring(0,index);
            listName = listName.substring(index+1);
        }

        m_slistName = listName;
        // OR keeps flags already set, such as COMPOUND_STATE. It must come before getFileName
        // below, which returns a list file name only when SAVED_STATE is set.
        m_ilistState |= SAVED_STATE;

        // A descriptor that is already compound, set from the request, keeps those lists instead
        // of the ones saved in the list file. Each sub-list built by fillCompounds starts with no
        // flags, so it reads its own file here.
        if (!isStateCompound()) {
            String lists = IMProperties.readValueFromFile(getFileName(), "cCompoundLists");
            if (lists != null) fillCompounds(new String[] { lists }, m_slistOwner);
        }
    } // setList


    /**
     *  Determine what type of list to display in request.
     */
    public static int getListTypeFrom (IMRequest request) {
        return getListTypeFrom(request, null);
    } // getListTypeFrom

    /**
     * Resolution order: the page name mapping first, then the first "cList_<n>" parameter with a
     * numeric suffix. Returns -1 when neither matches.
     */
    public static int getListTypeFrom (IMRequest request, String pageName) {
        // is there a cIndexPage option?
        if (pageName == null) pageName = request.getVal("cIndexPage", request.getRequestURI());
        int listType = GenericUserList.getListType(pageName);
        if (listType > -1) {
            return listType;
        } // if

        // check parameter list for list type override
        for (Enumeration paramEnum=request.getParameterNames();
                                paramEnum.hasMoreElements(); ) {
            String paramName = (String) paramEnum.nextElement();
            // starts with cList_?
            if (!paramName.startsWith("cList_")) continue;
            try {
                // A non-numeric suffix is skipped and the next parameter is tried.
                return Integer.parseInt(paramName.substring("cList_".length()));
            } catch (Throwable t) {
            }
        } // for

        return -1;
    } // getListTypeFrom


    /**
     *  Process the given request with the default index page.
     *  @param regID    the login id for the folder owner
     *  @param request  the HTTP request parameters
     */
    public void process (String regID, IMRequest request) {
        process(regID, request, null);
    } // process


    /**
     *  Process the given request with the given index page.
     *  @param regID    the login id for the folder owner
     *  @param request  the HTTP request parameters
     *  @param pageName  the page name
     */
    public void process (String regID, IMRequest request, String pageName) {
        process(getListTypeFrom(request, pageName), regID, request);
    } // process


    /**
     *  Process the given request with the given type.
     *  @param listType   the list type key
     *  @param regID      the login id for the folder owner
     *  @param request    the HTTP request parameters
     */
    public void process (int listType, String regID, IMRequest request) {
        m_ilistType = listType;
        // State is reset on every call so flags from an earlier request do not carry over. A
        // negative type leaves the descriptor in DEFAULT_STATE with no name.
        m_ilistState = DEFAULT_STATE;
        if (listType < 0) return;

        if (regID == null) {
            // fall back to the session's login id
            IMSession sess = request.getSession();
            if (sess != null) regID = sess.regID;
        } // if

        // determine parameters based on request options/list type
        if (request.exist("cFolder")) {
            // we have a folder
            m_ilistState = FOLDER_STATE;
            // A folder wins over every other option and returns before compound lists are read.
            // The owner is regID unless the value has the form "owner/name".
            String listName = request.getVal("cFolder");
            m_slistOwner = regID;
            int index = listName.indexOf('/');
            if (index > -1) {
                m_slistOwner = listName.substring(0,index);
                listName = listName.substring(index+1);
            } // if
            m_slistName = listName;
            return;
        } // if

        String [] compoundLists = request.getVals("cCompoundLists");
        fillCompounds(compoundLists, regID);
        if (isStateCompound()) {
            // With compound lists present, the owner of the first one becomes the owner for the
            // saved and default lookups below.
            regID = m_lcompoundLists.get(0).getListOwner();
        } // if

        // was a global list specified?
        if (request.exist("cList_"+listType)) {
            try {
                setList(regID, request, "cList_"+listType);
                return;
            } catch (NumberFormatException nfe) {
                // ignore
            }
        } // if

        // could still be the default list in an unusual context
        if (listType == LIST_DEFAULT && request.exist("cList")) {
            try {
                setList(regID, request, "cList");
                return;
            } catch (NumberFormatException nfe) {
                // ignore
            }
        } // if

        // was a custom query specified?
        if (request.exist("cFields")) {
            m_ilistState |= CUSTOM_STATE;
        } // if


        // neither saved, custom, nor folder; check defaults
        if (!isStateCustom() && !isStateFolder() && !isStateSaved()) {
            // Default lookup order is the user's own "default", then the group's "#group" default,
            // then "@system"; the first file that exists wins. SAVEDDEFAULT_STATE marks that the
            // list came from this fallback and was not named in the request.
            String groupID = IMAdminToolbox.getUserGroup(regID);
            if (new File(
                    GenericUserList.getListFileName(listType, regID, "default")).exists()) {
                setList(listType, regID, "default");
                m_ilistState |= SAVEDDEFAULT_STATE;
            } else if (groupID != null
                    && new File(
                        GenericUserList.getListFileName(listType, "#"+groupID, "default")).exists()) {
                setList(listType, "#"+groupID, "default");
                m_ilistState |= SAVEDDEFAULT_STATE;
            } else if (new File(
                        GenericUserList.getListFileName(listType, "@system", "default")).exists()) {
                setList(listType, "@system", "default");
                m_ilistState |= SAVEDDEFAULT_STATE;
            }
        } // if

        return;
    } // process


    // --------------------------------------------------------------------------
    //  Private methods
    // --------------------------------------------------------------------------

    private void fillCompounds (String [] vals, String owner) {
        // Empty or missing input leaves the existing compound lists and state as they are.
        if (vals == null || vals.length == 0 || vals[0] == null
                || vals[0].length() == 0) return;
        m_lcompoundLists.clear();
        for (int m=0; m < vals.length; m++) {
            // One list per line, and each line may be "owner/name". StringTokenizer skips empty
            // lines. Sub-lists take the current m_ilistType, so it must be set before this call.
            StringTokenizer st = new StringTokenizer(vals[m], "\n");
            while (st.hasMoreTokens()) {
                m_lcompoundLists.add(new ListDescriptor(m_ilistType, owner,
                        st.nextToken()));
            } // while
        } // for

        // set compound state, otherwise report the lost lists
        if (m_lcompoundLists.size() > 0) {
            m_ilistState |= COMPOUND_STATE;
        } else {
            Helper.DEBUG("ListDescriptor.fillCompoundLists", "lost lists");
            Helper.debugTrace();
        } // if / else
    } // fillCompounds


    // --------------------------------------------------------------------------
    //  Public interface
    // --------------------------------------------------------------------------

    public String getFileName () {
        // A folder takes precedence over the saved flag. Returns null for default-only or
        // custom-only lists.
        if (isStateFolder()) {
            return FolderToolbox.getFolder(m_slistOwner, m_slistName)+"/default.rec";
        } else if (isStateSaved()) {
            return GenericUserList.getListFileName(m_ilistType, m_slistOwner, m_slistName);
        } // if / else
        return null;
    } // getFileName


    /**
     * Returns the live list, so callers' changes affect this descriptor.
     */
    public List<ListDescriptor> getCompLists () {
        return m_lcompoundLists;
    } // getCompLists


    /**
     * Exact equality, so any set flag makes this false.
     */
    public boolean isStateDefault () {
        return (m_ilistState == DEFAULT_STATE);
    } // isStateDefault


    public boolean isStateSaved () {
        return (m_ilistState & (SAVED_STATE)) > 0;
    } // isStateSaved


    public boolean isStateCompound () {
        return (m_ilistState & (COMPOUND_STATE)) > 0;
    } // isStateCompound


    public boolean isStateFolder () {
        return (m_ilistState & (FOLDER_STATE)) > 0;
    } // isStateFolder


    public boolean isStateCustom () {
        return (m_ilistState & (CUSTOM_STATE)) > 0;
    } // isStateCustom


    public boolean isStateSavedDefault () {
        return (m_ilistState & (SAVEDDEFAULT_STATE)) > 0;
    } // isStateSavedDefault


    /**
     * A compound list counts as new unless it was saved under a name the request chose; a list
     * from the default fallback still counts as new.
     */
    public boolean isStateNewCompound () {
        return isStateCompound() && (!isStateSaved() || isStateSavedDefault());
    } // isStateNewCompound


    public String toString () {
        StringBuffer sb = new StringBuffer("ListDescriptor(");
        sb.append("listState="+m_ilistState);
        sb.append(", listType="+m_ilistType);
        sb.append(", listName="+m_slistName);
        sb.append(", listOwner="+m_slistOwner);
        sb.append(", paramName="+m_sparamName);
        sb.append(", compLists="+Helper.toString(m_lcompoundLists));
        sb.append(")");
        return sb.toString();
    } // toString

} // Class ListDescriptor
