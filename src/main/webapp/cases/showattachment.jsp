<%@ page trimDirectiveWhitespaces="true" import="mellevex.imsession.IMSession,mellevex.jsputil.AttachmentManager,java.io.File" %><%
// Sends an attachment with its content type: the attachment name of the record type/id, or
// cFileName, an attachment's name under the attachment folder, else a static print file.
IMSession global = new IMSession(request, response, out);
File f = global.regID == null ? null : AttachmentManager.getShownFile(global);
if (f == null || !f.isFile()) {
    response.sendError(404, global.regID == null ? "Not signed in" : "Not Present");
    return;
}
String type = application.getMimeType(f.getName());
response.setContentType(type != null ? type : "application/octet-stream");
response.setContentLength((int) f.length());
java.nio.file.Files.copy(f.toPath(), response.getOutputStream());
%>