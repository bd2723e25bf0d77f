<%! String layoutType = "schOrder", title = "Order"; %><%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.*,mellevex.imtables.*,mellevex.tables.*,mellevex.layout.datasource.DBLayoutFactory,mellevex.scheduler.SchedulerInterface,mellevex.util.IMProperties,mellevex.exception.IMException" %><%
// The order list, unless the request opens an order (cID), goes on with one (cEntry, or cTmpEntry
// of a server print) or makes a new one (cOp=New..., the order editor): the orders of the list (its fields, sort and filters,
// else the type's default fields) that the top bar's cell chooses (cOrderScheduleMode: all,
// scheduled or unscheduled orders), without the blocks.
if (request.getParameter("cID") == null && request.getParameter("cEntry") == null && request.getParameter("cTmpEntry") == null && !String.valueOf(request.getParameter("cOp")).startsWith("New")) {
IMSession global = new IMSession(request, response, out);
%><HTML><HEAD><TITLE>Orders</TITLE><SCRIPT language="JavaScript" src="/cases/im.js"></SCRIPT></HEAD><BODY>
<% if (global.regID == null) { %>Not signed in: open this page with ?cUser=&lt;login&gt;.<% } else try {
    TableParams tp = new WorklistTableParams(global);
    if (tp.getFields().length == 0)
        tp.setFields(DBLayoutFactory.getDefaultFields(layoutType));
    TableDescriptor td = new TableDescriptor();
    td.setTableParams(tp);
    td.setTableProperties(new TableProperties());
    td.setFieldManager(IMBaseFieldManager.DEFAULTFIELDMANAGER);
    String mode = global.imRequest.digUpVal("cOrderScheduleMode", OrderScheduleModeTopCell.SCH_DEFAULT);
    IMProperties.setValueInFile(global.imRequest.getContextFileName(global.imRequest.m_context), "cOrderScheduleMode", mode);
    DBLDSWrapperNatSqlResult result = new DBLDSWrapperNatSqlResult(td, DBLayoutFactory.getDefaultDBLDS(global, layoutType), DBLDSWrapperNatSqlResult.SQL_11_MODE);
    result.addToWhereClause(SchedulerInterface.m_notBlockWhereClause);
    if (OrderScheduleModeTopCell.SCH_SCHEDULED.equals(mode))
        result.addToWhereClause(SchedulerInterface.m_scheduledWhereClause);
    else if (OrderScheduleModeTopCell.SCH_UNSCHEDULED.equals(mode))
        result.addToWhereClause(SchedulerInterface.m_unscheduledWhereClause);
    td.setResult(result);
    td.addTopCell(new OrderScheduleModeTopCell(td));
%><SCRIPT language="JavaScript">var IMcontext = "<%= global.imRequest.m_context %>";</SCRIPT><%
    new Table(td).print(global);
%><A href="/scheduler/orders.jsp?cOp=New">New order</A><%
} catch (IMException e) {
    out.print(e.getMessage());
} %>
</BODY></HTML><% } else { %><%@ include file="editor.jspf" %><% } %>
