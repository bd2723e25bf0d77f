<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession,mellevex.jsputil.AttachmentManager,mellevex.layout.macro.button.PrintButtonMacro,mellevex.util.*,java.io.File,java.util.Arrays" %><%
// Shows a static file for printing (cFileName: an attachment's name under the attachment folder,
// all pages of one of several, else a static print file), its images within the page: with
// cPrintType=client the browser prints it, unless cPreview=yes; with cPrintType=server it is the
// page that the server prints (printServer.jsp), and cPreview=yes shows it with the button that
// has it printed there (lpparams).
IMSession global = new IMSession(request, response, out);
%><HTML><HEAD><TITLE>Print</TITLE><SCRIPT language="JavaScript" src="/cases/im.js"></SCRIPT></HEAD><BODY>
<% File f = global.regID == null ? null : AttachmentManager.getShownFile(global);
boolean preview = "yes".equals(global.imRequest.getVal("cPreview"));
if (global.regID == null) { %>Not signed in: open this page with ?cUser=&lt;login&gt;.<% } else if (f == null) { %>Not Present<% } else {
    File[] pages = f.isDirectory() ? f.listFiles() : new File[] {f};
    Arrays.sort(pages);
    for (File pg : pages)
        out.println(AttachmentManager.isImage(pg.getName()) ? "<IMG src=\"data:" + application.getMimeType(pg.getName()) + ";base64,"
                + java.util.Base64.getEncoder().encodeToString(java.nio.file.Files.readAllBytes(pg.toPath())) + "\" alt=\"" + Helper.htmlEncode(pg.getName(), true) + "\"><BR>"
                : Helper.htmlEncode(pg.getName()) + "<BR>");
    String file = Helper.URLEncode(global.imRequest.getVal("cFileName"));
    if ("client".equals(global.imRequest.getVal("cPrintType")) && !preview) { %><SCRIPT language="JavaScript">window.print();</SCRIPT><% }
    else if ("server".equals(global.imRequest.getVal("cPrintType")) && preview) { %><A href="/scheduler/printServer.jsp?cPrintURL=<%= Helper.URLEncode("/scheduler/printStatic.jsp?cFileName=" + file + "&cPrintType=server") + PrintButtonMacro.getLpParamsURLPart(global) %>"><%= JSHelper.getJsButton(global, "printServer", "Print on" + AttachmentManager.getPrinterInfoOnButton(global)) %></A><% }
} %>
</BODY></HTML>
