<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession,mellevex.util.Helper" %><%
// Stand-in for the scanner, a device on the client that is not part of this project: the
// "scanned" pages are image files that the user uploads (cFile1, cFile2, ... to browseupload.jsp,
// the upload's path) as the attachment name of the record type/id; a generic scan (cGeneric=yes,
// getscanname.jsp) asks for its name (cName) too. The scanner's settings (settings=true) are not
// asked.
IMSession global = new IMSession(request, response, out);
%><HTML><HEAD><TITLE>Scan Attachment</TITLE></HEAD><BODY>
<% if (global.regID == null) { %>Not signed in: open this page with ?cUser=&lt;login&gt;.<% } else { %>
<FORM method="post" enctype="multipart/form-data" action="/scheduler/browseupload.jsp">
<% for (String p : new String[] {"type", "id", "name", "cGeneric"}) { %><INPUT type="hidden" name="<%= p %>" value="<%= Helper.htmlEncode(global.imRequest.getVal(p, ""), true) %>">
<% } if ("yes".equals(global.imRequest.getVal("cGeneric"))) { %>Name <INPUT type="text" name="cName"><BR>
<% } for (int i = 1; i <= 3; i++) { %>Page <%= i %> <INPUT type="file" name="cFile<%= i %>" accept="image/*"><BR>
<% } %><INPUT type="submit" value="Scan"></FORM>
<% } %>
</BODY></HTML>
