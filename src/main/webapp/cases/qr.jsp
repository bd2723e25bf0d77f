<%@ page contentType="text/html; charset=UTF-8" import="mellevex.http.IMRequest,mellevex.imsession.*,mellevex.imtables.*,mellevex.tables.*,mellevex.util.*,mellevex.exception.IMException" %><%
// The studies that the DICOM node cHost holds (QRResult, through $QR_HOME/find.sh): the worklist's
// fields and filters (its list, the qf_<colid> parameters), at most cLimit (100) of them.
IMSession global = new IMSession(request, response, out);
%><HTML><HEAD><TITLE>Query</TITLE><SCRIPT language="JavaScript" src="/cases/im.js"></SCRIPT></HEAD><BODY>
<% if (global.regID == null) { %>Not signed in: open this page with ?cUser=&lt;login&gt;.<% } else try {
    IMRequest r = global.imRequest;
    if (!r.exist("cIndexPage"))
        r.setProperty("cIndexPage", "/cases/index.jsp");
    String host = r.getVal("cHost", "");
    int limit = Integer.parseInt(r.getVal("cLimit", "100"));
    TableDescriptor td = new TableDescriptor();
    td.setTableParams(new WorklistTableParams(global));
    td.getTableParams().setPageSize(0);
    td.setTableProperties(new TableProperties());
    IMFieldManager fm = new IMFieldManager();
    fm.setTableName(IMEnv.getEnv("STUDYTBL"));
    td.setFieldManager(fm);
    // the table's links keep the node and the limit
    IMProperties context = new IMProperties();
    context.recRead(r.getContextFileName(r.m_context));
    context.setProperty("cHost", host);
    context.setProperty("cLimit", String.valueOf(limit));
    context.recWrite(r.getContextFileName(r.m_context));
    QRResult result = new QRResult(td, host, null, null, limit);
    td.setResult(result);
%><H3>Studies of <%= Helper.htmlEncode(host) %></H3><SCRIPT language="JavaScript">var IMcontext = "<%= r.m_context %>";</SCRIPT><%
    new Table(td).print(global);
    if (!result.isComplete())
        out.print("<P>Incomplete: the node holds more than " + limit + " studies that match.</P>");
} catch (IMException e) {
    out.print(e.getMessage());
} %>
</BODY></HTML>
