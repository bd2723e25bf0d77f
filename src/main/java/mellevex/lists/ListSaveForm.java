/*
 * Builds the HTML "Save list as" form shown under a worklist, or returns an empty string when the
 * request's list descriptor is a folder, the plain current list, or a saved list that is not a new
 * compound. The owner field is either fixed to the table's list user or a drop-down of users,
 * groups and @system read from two database tables. The save-type options depend on the list type
 * and on the letters in the session's rights string. The form posts to the lists page with the
 * request context, the list type and the typed name.
 */
package mellevex.lists;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistTableParams;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableProperties;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

/**
 *  Builds the HTML form used to save the current worklist.
 */
public class ListSaveForm {
    
    /**
     * Types for which a "Global restriction" save is offered: LIST_DEFAULT and every scheduler
     * filter type, so of the ListDescriptor constants only LIST_USERFILTER (1) is left out.
     */
    private static final Set<Integer> RESTRICTEDTYPES = new HashSet<Integer>();
    
    static {
        RESTRICTEDTYPES.add(new Integer(ListDescriptor.LIST_DEFAULT));
        RESTRICTEDTYPES.add(new Integer(ListDescriptor.LIST_SCHEDULERPATIENTSFILTER));
        RESTRICTEDTYPES.add(new Integer(ListDescriptor.LIST_SCHEDULERORDERSFILTER));
        RESTRICTEDTYPES.add(new Integer(ListDescriptor.LIST_SCHEDULERFACILITIESFILTER));
        RESTRICTEDTYPES.add(new Integer(ListDescriptor.LIST_SCHEDULERDEVICESFILTER));
        RESTRICTEDTYPES.add(new Integer(ListDescriptor.LIST_SCHEDULERPROCEDURESFILTER));
        RESTRICTEDTYPES.add(new Integer(ListDescriptor.LIST_SCHEDULERINSURERSFILTER));
        RESTRICTEDTYPES.add(new Integer(ListDescriptor.LIST_SCHEDULERREFERRERSFILTER));
        RESTRICTEDTYPES.add(new Integer(ListDescriptor.LIST_SCHEDULERLOGSFILTER));
        RESTRICTEDTYPES.add(new Integer(ListDescriptor.LIST_SCHEDULERICD9FILTER));
    }

    /**
     * Requires the table params to be a WorklistTableParams, otherwise the cast throws
     * ClassCastException; any SQLException from the user and group queries propagates to the
     * caller.
     */
    public static String getListSaveForm(int listType, IMSession imSession,
            TableDescriptor table) throws SQLException {
        ListDescriptor listDescriptor = imSession.imRequest.getListDescriptor();
        // The empty branches all fall through to the final empty return. A compound list that is
        // saved but also flagged SAVEDDEFAULT_STATE counts as a new compound here and still gets
        // the form.
        if (listDescriptor.isStateFolder()) {
            // we're in a folder
        } else if (listDescriptor.isStateDefault()) {
            // we're in the current list
        } else if (listDescriptor.isStateSaved()
                && !listDescriptor.isStateNewCompound()) {
            // we're in a saved list
        } else {
            // create the "save" form at the bottom of the list
            TableProperties tableProps = table.getTableProperties();
            WorklistTableParams tableParams = (WorklistTableParams) table.getTableParams();
            String bgColor = tableProps.getColor("StudyRowShadow");
            String textColor = tableProps.getColor("BlackText");

            StringBuffer sb = new StringBuffer();
            sb.append("<TABLE border=1 cellpadding=0 cellspacing=0 width=100%>\n");
            sb.append("<TR bgcolor=\""+bgColor+"\">\n");
            sb.append("<TD valign=\"bottom\" width=\"100%\"><NOBR>\n");
            sb.append("<FONT color=\""+textColor+"\">\n");
            sb.append("<FONT size=\"4\">\n");
            sb.append("<FORM name=\"savForm\" action=\"/cases/lists.jsp\" method=\"post\">\n");
            // The context is HTML-encoded because it is placed inside a quoted attribute value.
            sb.append("<input type=hidden name=\"cContext\" value=\""+
                    Helper.htmlEncode(imSession.imRequest.m_context, true)+"\">\n");
            sb.append("<BR><B>&nbsp; Save list as</b>\n");
            sb.append("</font>\n");

            // adminList holds only for the default list type.
            boolean adminList = listType == ListDescriptor.LIST_DEFAULT;
            boolean priorityList = RESTRICTEDTYPES.contains(new Integer(listType));
            // The 'A' right controls both choosing another owner and the global restriction
            // option.
            boolean globalRestrAllowed = imSession.regRights.indexOf('A') > -1;
            // Compound lists are always saved under the table's list user, even for users with the
            // 'A' right.
            boolean userLocked = !globalRestrAllowed || listDescriptor.isStateCompound();

            if (userLocked) {
                sb.append("<input type=\"hidden\" name=\"cListUser\" value=\""+
                        tableParams.getListUser()+"\">\n");
                sb.append("<B>"+tableParams.getListUser()+"</b>\n");
            } else {
                sb.append("<SELECT name=cListUser size=1 onChange='updateSavForm(\"user\");'>\n");
                // Both statements are closed by try-with-resources even if one query fails part
                // way.
                try (Statement stUsers = IMEnv.getDB().createStatement();
                        Statement stGroups = IMEnv.getDB().createStatement()) {
                    ResultSet rsUsers = stUsers
                        .executeQuery("SELECT ID FROM "+IMEnv.getEnv("ACCESSTBL")+" ORDER BY ID");
                    ResultSet rsGroups = stGroups
                        .executeQuery("SELECT ID FROM "+IMEnv.getEnv("GROUPSTBL")+" ORDER BY ID");
                    while (rsUsers.next()) {
                        String id = rsUsers.getString("ID");
                        // The profile user is preselected; if no row matches, @system is selected
                        // only when it is the profile user, else the browser picks the first
                        // option.
                        if (id.equals(imSession.getProfileUser())) {
                            sb.append("<OPTION value=\""+id+"\" selected>"+id+"\n");
                        } else {
                            sb.append("<OPTION value=\""+id+"\">"+id+"\n");
                        }
                    }
                    rsUsers.close();
                    while (rsGroups.next()) {
                        String id = rsGroups.getString("ID");
                        // The &#35; entity decodes to '#' in the browser, so a group is posted as
                        // "#id", the same group-owner form ListDescriptor uses when looking up
                        // group defaults.
                        sb.append("<OPTION value=\"&#35;"+id+"\">#"+id+"\n");
                    }
                    rsGroups.close();
                }
                String selected = "";
                if ("@system".equals(imSession.getProfileUser()))
                    selected = " selected";
                sb.append("<OPTION value=\"@system\""+selected+">@system\n");
                sb.append("</select>\n");
            }

            sb.append("<SELECT name=\"savetype\" onChange='updateSavForm(\"type\");'>\n");
            sb.append("<OPTION value=\"default\">Default\n");
            // Prefetch options appear only for the default list type and when the rights contain
            // 'O'.
            if (adminList && imSession.regRights.indexOf('O') > -1) {
                sb.append("<OPTION value=\"prefetch\">Prefetch\n");
                sb.append("<OPTION value=\"prefetch-lite\">Prefetch thumbnails\n");
            }
            if (priorityList && globalRestrAllowed)
                sb.append("<OPTION value=\".access\">Global restriction\n");
            // For example, a user without 'A' but with '@' viewing a default list whose list user
            // is "@system" still gets the archive filter option.
            if (adminList
                && imSession.regRights.indexOf('@') > -1
                    && (!userLocked || "@system".equals(tableParams.getListUser()))) {
                sb.append("<OPTION value=\".archive\">Archive filter\n");
            }
            // "New" is preselected, so a plain save uses the name typed into cListName.
            sb.append("<OPTION value=\"new\" SELECTED>New\n");
            sb.append("</select>:\n");
            sb.append("<INPUT type=\"text\" name=\"cListName\" value=\"\" size=12 "+
                      "onChange='updateSavForm(\"name\");'>\n");
            sb.append("&nbsp; &nbsp;\n");
            sb.append("<script language=\"JavaScript\">getInputButton(\"Save\",\"cOper\",\"Save\")</script>\n");
            sb.append("<INPUT type=hidden name=cEnter value=\"\">\n");
            // The list type goes back as a hidden field so the save request knows which list kind
            // to write.
            sb.append("<input type=hidden name=\"cListType\" value=\""+listType+"\">\n");
            sb.append("</form>\n");

            sb.append("</td>\n");
            sb.append("</tr>\n");
            sb.append("</TABLE>\n");
            return sb.toString();
        }
        // An empty string means no save form is rendered for this list.
        return "";
    }
    
    
} // Class ListSaveForm
