<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession,mellevex.jsputil.AttachmentManager,mellevex.util.Helper,java.io.File" %><%
// Deletes an attachment (the attachment name of the record type/id, or cFileName, its name under
// the attachment folder): cPreview=yes shows it with the button that deletes it; the deletion
// refreshes the editor that opened the page.
IMSession global = new IMSession(request, response, out);
%><HTML><HEAD><TITLE>Delete Attachment</TITLE></HEAD><BODY>
<% File f = global.regID == null ? null : AttachmentManager.getAttachment(global);
if (global.regID == null) { %>Not signed in: open this page with ?cUser=&lt;login&gt;.<% } else if (f == null) { %>Not Present<% } else if ("yes".equals(global.imRequest.getVal("cPreview"))) { %>
<FORM method="post" action="/scheduler/delattachment.jsp">Delete the attachment <%= Helper.htmlEncode(f.getName()) %>?
<% for (String p : new String[] {"type", "id", "name", "cFileName"}) if (request.getParameter(p) != null) { %><INPUT type="hidden" name="<%= p %>" value="<%= Helper.htmlEncode(request.getParameter(p), true) %>">
<% } %><INPUT type="submit" value="Delete"></FORM>
<% } else if (AttachmentManager.delete(f)) { %>Deleted <%= Helper.htmlEncode(f.getName()) %>.
<SCRIPT language="JavaScript">if (window.opener && opener.document.saveForm) opener.doSubmit(opener.document.saveForm, 'Refresh');</SCRIPT><% } else { %>Could not delete <%= Helper.htmlEncode(f.getName()) %>.<% } %>
</BODY></HTML>
