<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.*,mellevex.jsputil.AttachmentManager,mellevex.util.*,java.util.*" %><%
// Uploads the attachment name of the record type/id (cGeneric=yes: a generic one, under the name
// cName when it is given, else under the file's own name): a GET shows the file form; its POST
// (multipart/form-data, read by MultipartRequest) stores the file cFile1 (several files cFile1,
// cFile2, ...: the pages of one attachment) and refreshes the editor that opened the page. The
// scanner's stand-in (scan.jsp, getscanname.jsp) posts here too.
IMSession global = new IMSession(request, response, out);
%><HTML><HEAD><TITLE>Upload Attachment</TITLE></HEAD><BODY>
<% if (global.regID == null) { %>Not signed in: open this page with ?cUser=&lt;login&gt;.<% } else if (!"POST".equals(request.getMethod())) { %>
<FORM method="post" enctype="multipart/form-data" action="/scheduler/browseupload.jsp">
<% for (String p : new String[] {"type", "id", "name", "cGeneric"}) { %><INPUT type="hidden" name="<%= p %>" value="<%= Helper.htmlEncode(global.imRequest.getVal(p, ""), true) %>">
<% } %><INPUT type="file" name="cFile1"> <INPUT type="submit" value="Upload"></FORM>
<% } else {
    MultipartRequest mr = new MultipartRequest(global, IMEnv.getEnv("TMP"));
    try {
        List<String> files = new ArrayList<String>(), names = new ArrayList<String>();
        for (int i = 1; mr.getParameter("cFile" + i) != null; i++) {
            String name = mr.getFileNameFor("cFile" + i);
            name = name == null ? "" : name.substring(name.replace('\\', '/').lastIndexOf('/') + 1);
            if (name.length() > 0 && new java.io.File(mr.getParameter("cFile" + i)).length() > 0) {
                files.add(mr.getParameter("cFile" + i));
                names.add(name);
            }
        }
        String name = !"yes".equals(mr.getParameter("cGeneric")) ? mr.getParameter("name")
                : mr.getParameter("cName") != null && mr.getParameter("cName").length() > 0 ? mr.getParameter("cName") : names.isEmpty() ? "" : names.get(0);
        String stored = AttachmentManager.store(mr.getParameter("type"), mr.getParameter("id"), name, files, names);
        if (stored == null) { %>No file was uploaded.<% } else { %>Uploaded <%= Helper.htmlEncode(stored) %>.
<SCRIPT language="JavaScript">if (window.opener && opener.document.saveForm) opener.doSubmit(opener.document.saveForm, 'Refresh');</SCRIPT><% }
    } finally {
        mr.cleanup();
    }
} %>
</BODY></HTML>
