<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession,mellevex.jsputil.AttachmentManager,mellevex.layout.macro.button.PrintButtonMacro,mellevex.util.Helper" %><%
// Prints the page cPrintURL of this server (printStatic.jsp of a static file) on the server's
// printer, with the printer parameters lpparams.
IMSession global = new IMSession(request, response, out);
%><HTML><HEAD><TITLE>Print on Server</TITLE></HEAD><BODY>
<% if (global.regID == null) { %>Not signed in: open this page with ?cUser=&lt;login&gt;.<% } else {
    String err = AttachmentManager.printHTML(global.imRequest.getVal("cPrintURL", "") + PrintButtonMacro.getLpParamsURLPart(global), global, null);
    out.print(err.length() == 0 ? "Printing on Server Done" : "Server Print Error: " + Helper.htmlEncode(err));
} %>
</BODY></HTML>
