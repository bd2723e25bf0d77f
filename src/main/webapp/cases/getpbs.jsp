<%@ page contentType="text/plain; charset=UTF-8" import="mellevex.imsession.*,mellevex.imtables.*,mellevex.tables.TableDescriptor,mellevex.jsputil.GetpbsToolbox" %><%
// The reply that opens a study (cGr=<study UID>, or cExpMain=) in the viewer, "# Key: value" lines:
// the study's part (cDictate, cEditReport, cTranscribe=true add theirs), the radiologists and the
// transcriptionists, and the next and the previous study of the worklist whose state the context
// cContext holds (all its rows).
IMSession global = new IMSession(request, response, out);
if (global.regID == null) { %>Not signed in: open this page with ?cUser=<login>.
<% } else try {
    global.imRequest.mergeContext();
    String uid = global.imRequest.getVal("cGr");
    boolean xPatMain = uid == null;
    if (xPatMain)
        uid = global.imRequest.getVal("cExpMain", "");
    TableDescriptor td = new TableDescriptor();
    td.setTableParams(new WorklistTableParams(global));
    td.getTableParams().setPageSize(0);
    IMFieldManager fm = new IMFieldManager();
    fm.setTableName(IMEnv.getEnv("STUDYTBL"));
    td.setFieldManager(fm);
    out.print(GetpbsToolbox.getParGr(new String[] {GetpbsToolbox.getPerStudyPart(global, uid), GetpbsToolbox.getRadiologistsPart(),
            GetpbsToolbox.getTranscriptionistsPart(),
            GetpbsToolbox.getPrevNextPart(global, new WorklistResult(td), uid, global.imRequest.getVal("cContext", ""), xPatMain)}));
} catch (Exception e) {
    throw new ServletException(e);
} %>
