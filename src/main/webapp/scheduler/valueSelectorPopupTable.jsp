<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession,mellevex.imtables.*,mellevex.layout.datasource.DBLayoutDataSource,mellevex.tables.*,mellevex.util.Helper,java.net.URLDecoder" %><%
// Lists the rows of cTable (not deleted nor internal ones) with the cDispField columns (filters qf_<colid>);
// picking one hands its cIDField value to the opener: with cAddBatch=true the opener's saveForm
// is submitted with cOp=cOperName, cFIDColid=cTargetField and cID=the value; with cInputID the
// opener's applySelectedValue(cInputID, value, shown values) is called.
IMSession global = new IMSession(request, response, out);
%><HTML><HEAD><TITLE>Select</TITLE></HEAD><BODY>
<% if (global.regID == null) { %>Not signed in.<% } else {
    String table = global.imRequest.getVal("cTable", "");
    String idField = global.imRequest.getVal("cIDField", "");
    String[] fields = global.imRequest.getVals("cDispField");
    if (fields == null)
        fields = new String[] {idField};
    TableParams tp = new TableParams(global.imRequest);
    tp.setDefaultPageSize(-1);
    tp.setFields(fields);
    tp.setSort(new String[] {"a_" + fields[0]});
    IMBaseFieldManager fm = new IMBaseFieldManager(new String[] {table});
    TableDescriptor td = new TableDescriptor();
    td.setTableParams(tp);
    td.setFieldManager(fm);
    Result r = new DBLDSWrapperNatSqlResult(td, new DBLayoutDataSource(global, null, table, DBLayoutDataSource.getIDColid(table), null),
            DBLDSWrapperNatSqlResult.SQL_11_MODE, true, true);
    String target = global.imRequest.getVal("cAddBatch") != null
            ? "var f = opener.document.saveForm; opener.setHidden(f, 'cFIDColid', " + js(global.imRequest.getVal("cTargetField", "")) + "); opener.setHidden(f, 'cID', v); opener.doSubmit(f, "
              + js(URLDecoder.decode(global.imRequest.getVal("cOperName", ""), "UTF-8")) + ");"
            : "opener.applySelectedValue(" + js(global.imRequest.getVal("cInputID", "")) + ", v, d);";
%><SCRIPT language="JavaScript">function pick(v, d) { <%= target %> window.close(); }</SCRIPT>
<TABLE border="1"><TR><% for (String f : fields) { %><TH><%= Helper.htmlEncode(fm.getHeaderName(f)) %></TH><% } %></TR>
<%  while (r.next()) {
        String shown = "";
        for (String f : fields)
            shown += (shown.length() > 0 ? ", " : "") + js(fm.displayText(r.getValue(f), f, r, null));
%><TR><% for (String f : fields) { %><TD><A href="javascript:pick(<%= Helper.htmlEncode(js(r.getValue(idField)), true) %>, [<%= Helper.htmlEncode(shown, true) %>])"><%= Helper.htmlEncode(fm.displayText(r.getValue(f), f, r, null)) %></A></TD><% } %></TR>
<%  } %></TABLE><%
} %>
</BODY></HTML><%!
    /** The text as a JavaScript string. */
    static String js(String s) {
        return "'" + (s == null ? "" : s).replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
%>
