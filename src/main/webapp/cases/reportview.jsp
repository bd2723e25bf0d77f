<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.*,mellevex.layout.LayoutRoot,mellevex.layout.cache.LayoutCache,mellevex.layout.datasource.ReportDataSource,mellevex.jsputil.ReportToolbox,mellevex.util.Helper" %><%
// The report of a study (cGr=<study UID>) through the user's report layout: viewonly, or editonly
// with cEdit=true (the form saveForm posts the edited fields back here). A POST applies the
// report forms' int<N>_<field> values (e.g. Approve: int0_statid=100) to that report row first.
IMSession global = new IMSession(request, response, out);
%><HTML><HEAD><TITLE>Report</TITLE><SCRIPT language="JavaScript" src="/cases/im.js"></SCRIPT><SCRIPT language="JavaScript" src="/cases/LayoutScripts.js"></SCRIPT></HEAD><BODY>
<% if (global.regID == null) { %>Not signed in: open this page with ?cUser=&lt;login&gt;.<% } else try {
    String uid = global.imRequest.getVal("cGr", "");
    boolean edit = "true".equals(global.imRequest.getVal("cEdit"));
    global.sessionVariables.setProperty("bApproveRight", String.valueOf(global.hasRight("R")));
    global.sessionVariables.setProperty("urlName", request.getRequestURI());
    if ("POST".equals(request.getMethod()))
        ReportToolbox.applyFormData(global, uid);
    ReportDataSource lds = ReportToolbox.getReportDataSource(global, uid);
    LayoutRoot root = LayoutCache.getSystemReport(global);
    String html = root.getHtml("", edit ? "editonly" : "viewonly", lds);
    if (edit) { // the layout's own forms (Approve, Redictate) follow saveForm: a browser drops a FORM within another
        java.util.regex.Matcher forms = java.util.regex.Pattern.compile("(?is)<FORM\\b.*?</FORM>\n?").matcher(html);
        StringBuffer after = new StringBuffer();
        while (forms.find())
            after.append(forms.group());
        %><FORM name="saveForm" method="post" action="<%= request.getRequestURI() %>"><%= ReportToolbox.getCommonHidden(global, "") %>
<%= forms.replaceAll("") %><INPUT type="submit" value="Save"></FORM>
<%= after %><% } else
        out.print(html);
    root.writeJSCommands(global);
} catch (Exception e) {
    out.print(Helper.htmlEncode(e.getMessage() != null ? e.getMessage() : e.toString()));
} %>
</BODY></HTML>
