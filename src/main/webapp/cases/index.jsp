<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.*,mellevex.imtables.*,mellevex.tables.*,mellevex.lists.ListDescriptor,mellevex.lists.ListSaveForm,mellevex.exception.IMException" %><%
// The study worklist: the current list's fields, sort, filters and page, with the list chooser, the
// edit-fields button and the form that saves the list.
IMSession global = new IMSession(request, response, out);
%><HTML><HEAD><TITLE>Studies</TITLE><SCRIPT language="JavaScript" src="/cases/im.js"></SCRIPT></HEAD><BODY>
<% if (global.regID == null) { %>Not signed in: open this page with ?cUser=&lt;login&gt;.<% } else try {
    TableDescriptor td = new TableDescriptor();
    td.setTableParams(new WorklistTableParams(global));
    String study = global.imRequest.getVal("cOpen", global.imRequest.getVal("cQV")); // a notice's Open and Quick view links
    if (study != null)
        td.getTableParams().getFilters().setProperty("SYUI", study);
    td.setTableProperties(new TableProperties());
    IMFieldManager fm = new IMFieldManager();
    fm.setTableName(IMEnv.getEnv("STUDYTBL"));
    td.setFieldManager(fm);
    td.setResult(new WorklistResult(td));
    td.addTopCell(new ListsTopCell(ListDescriptor.LIST_DEFAULT, td, global.regID, global.regRights.indexOf('A') >= 0));
    td.addTopCell(new FieldsTopCell(td, ""));
%><SCRIPT language="JavaScript">var IMcontext = "<%= global.imRequest.m_context %>";</SCRIPT><%
    new Table(td).print(global);
    out.print(ListSaveForm.getListSaveForm(ListDescriptor.LIST_DEFAULT, global, td));
} catch (IMException e) {
    out.print(e.getMessage() + "<P><A href=\"/cases/lists.jsp?cListType=0\">Lists</A>");
} catch (java.sql.SQLException e) {
    throw new ServletException(e);
} %>
</BODY></HTML>
