<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true" import="mellevex.imsession.*,mellevex.http.IMRequest,mellevex.tables.*,mellevex.imtables.IMBaseFieldManager,mellevex.layout.datasource.*,mellevex.scheduler.SchedulerInterface,mellevex.exception.IMException" %><%
// The scheduler client's page: cOp names the call of SchedulerInterface, which answers in
// "#Key=value" lines, with the request parameters below; times are YYYYMMDD_HHMMSS, the order
// table's window cTimeFrom-cTimeTo days YYYYMMDD (cTimeTo not included). A client of another
// admin version (adminVersion) gets ADMINVERSIONPROBLEM instead.
IMSession global = new IMSession(request, response, out);
IMRequest r = global.imRequest;
String op = r.getVal("cOp", "");
String from = r.getVal("cTimeFrom"), to = r.getVal("cTimeTo"), reason = r.getVal("cReason");
boolean ignoreWarns = "true".equals(r.getVal("cIgnoreWarns"));
TableParams tp = new TableParams();
tp.setDefaultPage(1);
tp.setDefaultPageSize(-1);
TableDescriptor td = new TableDescriptor();
td.setTableParams(tp);
td.setTablePackage("mellevex.imtables");
td.setTableProperties(new TableProperties());
td.setFieldManager(IMBaseFieldManager.DEFAULTFIELDMANAGER);
if (global.regID == null) {
    out.println("#Result=ERROR");
    out.println("#Error=Not signed in: cUser=<login>");
} else if (!SchedulerInterface.checkAdminVersion(global)) {
} else if ("ServerTime".equals(op)) {
    SchedulerInterface.sendServerTime(global);
} else if ("Formats".equals(op)) {
    SchedulerInterface.sendFormats(global);
} else if ("Lists".equals(op)) {
    SchedulerInterface.sendLists(global);
} else if ("Reasons".equals(op)) {
    SchedulerInterface.sendReasons(global);
} else if ("Config".equals(op)) { // cFileName
    SchedulerInterface.sendConfig(global);
} else if ("OrderTable".equals(op)) { // and the list, filter and page parameters of the unscheduled orders
    out.println("#Result=OK");
    SchedulerInterface.sendOrderTable(global, td, tp, from, to);
} else if ("OtherTable".equals(op)) try { // cLayoutType (schDevice, ...), cFields, cSort, qf_<colid>
    String type = r.getVal("cLayoutType");
    LayoutDescriptor ld = LayoutDescriptor.getLD(type);
    if (ld == null)
        throw new IMException("Unknown cLayoutType " + type);
    String table = ld.m_stable;
    TableParams p = new TableParams(r);
    SchedulerInterface.sendOtherTable(global, table, DBLayoutDataSource.getIDColid(table), p.getFields(), p.getSort(), p.getFilters(), type);
} catch (IMException e) { // an unknown field, a calculated field's malformed expression: instead of the table's #Result=OK
    out.clearBuffer();
    out.println("#Result=ERROR");
    out.println("#Error=" + e.getMessage());
} else if ("Schedule".equals(op)) {
    SchedulerInterface.schedule(global, r.getVal("cOrderID"), r.getVal("cVersion"), r.getVal("cDevProc"), r.getVal("cStart"), r.getVal("cEnd"),
            false, false, false, reason, from, to, ignoreWarns);
} else if ("UnSchedule".equals(op)) {
    SchedulerInterface.unSchedule(global, r.getVal("cOrderID"), r.getVal("cVersion"), reason, from, to, ignoreWarns);
} else if ("DeleteBlocks".equals(op)) { // groupID, deleteFrom, deleteTo, timeFrom, timeTo
    SchedulerInterface.deleteBlocks(global);
} else if ("CreateBlock".equals(op)) { // cBlockMode once, daily, weekly or biweekly
    SchedulerInterface.createBlock(global, r.getVal("cDevProc"), r.getVal("cBlockMode", ""), r.getVal("cBlockStartTime"), r.getVal("cBlockEndTime"),
            r.getVal("cBlockStartDate"), r.getVal("cBlockEndDate"), "true".equals(r.getVal("cRemoveOther")),
            "true".equals(r.getVal("cInternalUnSchedule")), r.getVal("cMessage"), from, to);
} else if ("CreateOrder".equals(op)) {
    SchedulerInterface.createOrder(global, r.getVal("cState"), r.getVal("cStart"), r.getVal("cEnd"), r.getVal("cPatientID"),
            r.getVal("cVersion"), r.getVal("cDevProc"));
} else if ("SendOrder".equals(op)) { // cAccessionNumber
    boolean sent = SchedulerInterface.sendOrderIfExists(r.getVal("cAccessionNumber"), global);
    out.println(sent ? "#Result=OK" : "#Result=ERROR\n#Error=No matching order found");
} else if ("PACSOrder".equals(op)) { // the order's ACCN, PANM, PAID, PDOB, PHRF, CPT4, PDSC, PSAE, STAT, SCHD, SCSD, ICD9, MODY
    out.println("#Result=OK");
    out.println("#Context=" + SchedulerInterface.remapAndWritePACSParams(global));
} else {
    out.println("#Result=ERROR");
    out.println("#Error=Unknown cOp " + op);
}
%>
