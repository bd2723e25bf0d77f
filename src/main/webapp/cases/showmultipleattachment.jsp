<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession,mellevex.jsputil.AttachmentManager,mellevex.util.Helper,java.io.File,java.util.Arrays" %><%
// Shows the pages of an attachment of several (cFileName, its name under the attachment folder):
// each image, and a link to each other page.
IMSession global = new IMSession(request, response, out);
%><HTML><HEAD><TITLE>Attachment</TITLE></HEAD><BODY>
<% File f = global.regID == null ? null : AttachmentManager.getAttachment(global);
String[] pages = f == null ? null : f.list();
if (global.regID == null) { %>Not signed in: open this page with ?cUser=&lt;login&gt;.<% } else if (pages == null) { %>Not Present<% } else {
    Arrays.sort(pages);
    for (String pg : pages) {
        String url = "/cases/showattachment.jsp?cFileName=" + Helper.URLEncode(global.imRequest.getVal("cFileName") + "/" + pg);
        out.println(AttachmentManager.isImage(pg) ? "<IMG src=\"" + url + "\" alt=\"" + Helper.htmlEncode(pg, true) + "\"><BR>"
                : "<A href=\"" + url + "\">" + Helper.htmlEncode(pg) + "</A><BR>");
    }
} %>
</BODY></HTML>
