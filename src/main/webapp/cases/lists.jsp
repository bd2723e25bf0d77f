<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession,mellevex.actions.UserList,mellevex.lists.GenericUserList,mellevex.jsputil.IMAdminToolbox,mellevex.util.Helper" %><%
// The user's saved lists; saves the list that the worklist's save form posts.
IMSession global = new IMSession(request, response, out);
%><HTML><HEAD><TITLE>Lists</TITLE><SCRIPT language="JavaScript" src="/cases/im.js"></SCRIPT></HEAD><BODY>
<% if (global.regID == null) { %>Not signed in: open this page with ?cUser=&lt;login&gt;.<% } else {
    int type = Integer.parseInt(global.imRequest.getVal("cListType", "0"));
    if ("Save".equals(global.imRequest.getVal("cOper")))
        out.println("<P>" + UserList.saveList(global) + "</P>");
    String[] owners = {global.regID, "#" + IMAdminToolbox.getUserGroup(global.regID)};
    for (String owner : owners) {
        out.println("<H3>" + Helper.htmlEncode(owner) + "'s lists</H3>");
        for (String name : GenericUserList.getListNames(type, owner, global.regRights.indexOf('A') >= 0))
            out.println("<A href=\"" + GenericUserList.getPrimaryPage(type) + "?cList_" + type + "=" + Helper.URLEncode(owner + "/" + name)
                    + "\">" + Helper.htmlEncode(name) + "</A><BR>");
    }
} %>
</BODY></HTML>
