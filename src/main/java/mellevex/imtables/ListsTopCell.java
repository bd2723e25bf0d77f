package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.lists.GenericUserList;
import mellevex.lists.ListDescriptor;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TopCell;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

/**     TopCell for user lists.
 *      An admin could view all lists of other users, therefore contains drop-down box.
 */
public class ListsTopCell extends TopCell {

  public static final String DEFAULT="default";
  public static final String UNNAMED=" --- Unnamed --- ";
  
  boolean m_isAdmin;
  String m_user;
  TableDescriptor m_descriptor;
  boolean m_readOnly;
  int m_listType;
  
  protected void setDefaultProps() {
    setDefaultProp("width","30%");
    setDefaultProp("align","left");
    super.setDefaultProps();
  }
  
  public ListsTopCell(int listType, TableDescriptor description, String user, boolean isAdmin) {
    this(listType,description,user,isAdmin,false,null);
  }
  
  public ListsTopCell(int listType, TableDescriptor description, String user, boolean isAdmin, boolean readOnly){
    this(listType,description,user,isAdmin,readOnly,null);
  }
  
  public ListsTopCell(int listType, TableDescriptor description, 
        String user, boolean isAdmin, boolean readOnly, Properties props) {
    super(description.getTableProperties(),props);
    m_descriptor=description;
    m_user=user;
    m_isAdmin=isAdmin;
    m_readOnly=readOnly;
    m_listType=listType;
  }
  
  /* This function prints filters list, current filter (that is listName) 
   * and preset filters. If the given user is admin, then other users filters are visible also.*/
  public void printContent(IMSession session) throws IOException, IMException {
    // Writes the list selector for the current holder. regID starts as the session holder and
    // switches to the list owner for folder and saved lists.
    JspWriter out =session.out;

    //get current list descriptor
    ListDescriptor listDescriptor=session.imRequest.getListDescriptor();
    //get current filters holder's regID
    String regID=session.regID;
    String listName = "";

    //choose the string to display in dropdown menu which shows current selected list
    if (listDescriptor.isStateCustom()||listDescriptor.isStateNewCompound()) {
      //current list is new (has no name) or edited by user
      listName=UNNAMED;
    }else if(listDescriptor.isStateFolder()){
      //cFolder has been used -  <FOLDER_ID>
      listName = Helper.htmlEncode("<"+listDescriptor.getListName()+">");
      regID=listDescriptor.getListOwner();
    }else if (!listDescriptor.isStateSaved()) {
      //we are showing all cases
      listName=DEFAULT;
    }else {
      listName=listDescriptor.getListName();
      regID=listDescriptor.getListOwner();
    }
	
    if (m_readOnly) {
      out.println("<NOBR><FONT color=\""+m_properties.getColor("BlackText")+"\" size=4>");
      out.println("<B>&nbsp; "+regID+": ");
      // Folder names are already HTML-encoded with angle brackets, so they are not encoded a
      // second time.
      listName=(listName.startsWith("&lt;")) ? listName : Helper.htmlEncode(listName);
      out.print(listName+"</b></font></NOBR></td>");
      return;
    }

    //we need to have a link to all lists of the user so after a list has been 
    //saved we need to make link back to lists page. following construction does this:
    String lPage=GenericUserList.getPrimaryPage(m_listType);

	//user group
	String user_group = "";

  // If the lookup fails or finds no row, user_group stays "". Then "#"+user_group equals "#",
  // which matches no real group.
  try (PreparedStatement s = IMEnv.getDB().prepareStatement(
                      "SELECT AGROUP FROM " + IMEnv.getEnv("ACCESSTBL") + " WHERE ID=?")) {
        s.setString(1, m_user);
        ResultSet rs = s.executeQuery();
        if ( rs.next() ) {
          user_group = rs.getString("AGROUP"); //returns VCHAR STRING type
        }
  } catch ( Throwable t ) {
        Helper.DEBUG("ListsTopCell.printContent",Helper.throwable2String(t));
  }
      
  out.println("<table cellspacing=0 cellpadding=0 height=100%><tr><td>");
	   
    //print current list name. if the user name of the lists belongs to him/her, then all lists are here.
    out.println("<NOBR><FONT color=\""+m_properties.getColor("BlackText")+"\" size=4>");
    
    //UI: show nickname instead of regID if group is selected
    String niRegID = regID;
    // A leading "#" marks a group owner; "#abc" is shown as "abc group".
    if(niRegID.startsWith("#"))
    	niRegID = regID.substring(1) + " group";
    
    
    // Owners viewing their own lists or their own group get a plain header. Anyone else gets a
    // link back to index.jsp.
    if(regID.equals("#" + user_group) || regID.equals(m_user))
    	out.println("<B>&nbsp; "+niRegID+" :</b></font>"); //ENTER LIST HEADER
    else{
    	String context="";
    	  if(session.imRequest!=null && session.imRequest.m_context!=null && session.imRequest.m_context.length()>0){
    		  	context = "?cDisposableContext=" + Helper.URLEncode(session.imRequest.m_context);
    	  }

        String alt = "Back to " + session.regID + "'s lists";
        out.println("<B>&nbsp; <a href=\"index.jsp"+context+"\" alt=\"" + alt + "\" title=\"" + alt + "\">"+
        							niRegID+"</a> :</b></font>"); 
      }

    //Options are saved in lists of given user (if user=admin & current holder=X) use X otherwise user.
    String listsUser=regID;
    String ui_listsUser =regID;
    
    // Only an admin viewing another user's lists reads that user's directory. Everyone else reads
    // their own.
    if (!m_isAdmin  //if user is not admin
          ||(m_isAdmin && regID.startsWith("#"))   //or if user is admin but list owner is group
          ) { 
      listsUser=m_user;
      ui_listsUser=m_user;  
    }
	  
    String context="";
 	if(session.imRequest!=null && session.imRequest.m_context!=null && session.imRequest.m_context.length()>0){
 		context = "&cDisposableContext=" + Helper.URLEncode(session.imRequest.m_context);
    } 	  

    //DEALING WITH OPTIONS
    out.print("<SELECT NAME=\"selOtherLists\" ");
    out.print("onChange='l=options[selectedIndex].value; ");
    out.println("document.location.href=\""+lPage+"?cList_"+m_listType+"=\" + l+\""+context+"\";'>");

    // default.rec is excluded because the DEFAULT option is written explicitly. Only admins see
    // names starting with ".".
    FilenameFilter myFilter;
    if (m_isAdmin) { 
      myFilter=new FilenameFilter() {
	public boolean accept(File d, String n) {
	  return ((n.endsWith(".rec")) && (!n.equals("default.rec")));
	}
      };
    }else myFilter=new FilenameFilter() {
      public boolean accept(File d, String n) {
	return ((n.endsWith(".rec")) && (!n.equals("default.rec")) && (!n.startsWith(".")));
      }
    };
    // always show current user lists (even with user as a member of the group)
    if (!regID.startsWith("#") || regID.equals("#" + user_group)) {
      //not group but user defined
      
	out.println("<optgroup label=\""+ui_listsUser+"'s lists:\">");
		
      // A new or folder list has no file, so its name is added as the selected entry.
      if (UNNAMED.equals(listName) || listDescriptor.isStateFolder()) {
        //the list is new, we want a possibility to save it
        out.println("<OPTION value=\""+listName+"\" selected> "+ 
        		listName+" ");
        //UI: fix link for DEFAULT lists in the list drop-down.
        out.println("<OPTION value=\""+Helper.URLEncode(listsUser+"/")+DEFAULT+"\">"+DEFAULT);
      }else {
        //UI: fix link for DEFAULT lists in the list drop-down.
        if (DEFAULT.equals(listName)) 
            out.println("<OPTION value=\""+Helper.URLEncode(listsUser+"/")+DEFAULT+"\" selected>"+DEFAULT);
        else 
            out.print("<OPTION value=\""+Helper.URLEncode(listsUser+"/")+DEFAULT+"\">"+DEFAULT);
      }
      // A missing directory makes File.list return null. The resulting exception is swallowed,
      // leaving only the DEFAULT option.
      try {
        // get sorted list of all user's
        File f=new File(IMType.getFilterDirectoryName(m_listType,listsUser));
        ArrayList list = new ArrayList();
        String[] all=f.list(myFilter);
        for (int i=0;i<all.length;i++) {
          // Drops the 4-character ".rec" suffix.
          list.add(all[i].substring(0,all[i].length()-4)); //remove .rec suffix
        }
        all=Helper.sortCaseInSensitive((String[])list.toArray(new String[0]));
        for (int i=0;i<all.length;i++) {
          String fN=Helper.URLEncode(all[i]);
          //work-around for empty strings in the list
          String dN="".equals(all[i]) ? "&nbsp;" : Helper.htmlEncode(all[i]);
          // A user list is marked selected only when the current holder is a user, not a group.
          if (all[i].equals(listName) && (!regID.startsWith("#")))  //not a group but user defined
          {
            out.println("<OPTION value=\""+Helper.URLEncode(listsUser+"/")+fN+"\" selected>"+dN);
          }else {
            out.println("<OPTION value=\""+Helper.URLEncode(listsUser+"/")+fN+"\">"+dN);
          }	
        }
      }catch (Throwable t) {
        //Did not have anything to display in the list
      }
      out.println("</optgroup label=\"\">");
    }

    //DEAL WITH GROUP LISTS IF NEEDED
    if(m_user.equals(regID) || (m_user != regID && regID.startsWith("#"))){ 
      File f;
      String group = user_group;
      // Viewing another group reads that group's directory; otherwise the user's own group
      // directory is read.
      if (!m_user.equals(regID)&& !regID.substring(1).equals(user_group)) { // group is not the user's own group
        group = regID.substring(1);
        out.println("<optgroup label=\"" + regID.substring(1) + " group's lists:\">");
        f = new File(IMType.getFilterDirectoryName(m_listType, regID));
      } else {
        out.println("<optgroup label=\"Group's lists:\">");
        f = new File(IMType.getFilterDirectoryName(m_listType, "#" + user_group));
      }
      ArrayList list = new ArrayList();
      String[] all=f.list(myFilter);
      // A missing group directory yields an empty optgroup.
      for (int i=0;all!=null && i<all.length;i++) {
        list.add(all[i].substring(0,all[i].length()-4)); //remove .rec suffix
      }
      all=Helper.sortCaseInSensitive((String[])list.toArray(new String[0]));
      for (int i=0;i<all.length;i++) {
        String fN=Helper.URLEncode(all[i]);
        //work-around for empty strings in the list
        String dN="".equals(all[i]) ? "&nbsp" : Helper.htmlEncode(all[i]);
        if (all[i].equals(listName) && regID.startsWith("#"))
        {
          // %23 and %2F are the URL-encoded "#" and "/", matching the form URLEncode produces for
          // user options.
          out.println("<OPTION value=\"%23"+group+"%2F"+fN+"\" selected>"+dN);
        }else {
          out.println("<OPTION value=\"%23"+group+"%2F"+fN+"\">"+dN);
        }
      }
      out.println("</optgroup label=\"\">");
    }
	 
    out.println("</select>&nbsp;");
    out.println("</td><td>");
    out.println(JSHelper.getJsButtonSLink(session, "/cases/lists.jsp?cListType="+m_listType, "dotdotButton", 0,0, "See Lists"));
    out.println("</td></tr></table></nobr>");
  }

}//END OF CLASS
