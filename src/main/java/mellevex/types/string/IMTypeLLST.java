/*
 * Renders a user list name as a link to the primary page for its list type. Compound lists are
 * marked, and the list's cContainerLists and cCompoundLists properties are appended.
 */
package mellevex.types.string;

import mellevex.actions.UserList;
import mellevex.imsession.IMSession;
import mellevex.lists.GenericUserList;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.util.Properties;

public class IMTypeLLST extends IMTypeString {

	public String displayField(String value, String dbName, Result results, Properties prop, IMSession session) {
		String text = displayFieldText(value, dbName, results, prop);
		String escapedText = Helper.htmlEncode(text, true);
		String listuser = results.getValue("LUSR", "");
		// The link parameter is "owner/name" when the row has an LUSR owner, and just the name
		// otherwise.
		String parameter = Helper.URLEncode(("".equals(listuser))?text:(listuser+"/"+text));
		int listType = 0;
		// The list type comes from the request's cListType, and a missing or non-numeric value
		// means type 0.
		try { listType = Integer.parseInt(session.imRequest.getVal("cListType","0")); } catch (NumberFormatException nfe) {}
		boolean compound = UserList.isCompound(listType, listuser, text);
		String containerLists = "";
		String compoundLists = "";
		String lists = UserList.getProperty(listType, listuser, text, "cContainerLists");
		// Both properties hold newline-separated names, shown joined by ',' in parentheses or by
		// '+' after a colon.
		if (lists.length()>0) containerLists += " ("+Helper.htmlEncode(lists.replace('\n', ','))+")";
		lists = UserList.getProperty(listType, listuser, text, "cCompoundLists");
		if (lists.length()>0) compoundLists += " : "+Helper.htmlEncode(lists.replace('\n', '+'));
		return "<A href='"+GenericUserList.getPrimaryPage(listType)+"?cList_"+listType+"="+parameter+"'>" + (compound?"<b><i>":"") + escapedText + (compound?"</b></i>":"") + "</A>" + containerLists + compoundLists;
	}

}
