<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession,mellevex.scheduler.SchedulerInterface" %><%
// A step of the correction of the order data that PACS sent (the context cContext, made by
// interface.jsp?cOp=PACSOrder): the records that loosely match the data, of the step cOp (Device,
// Procedure, Patient or Referrer), to choose from; the choice goes to correctiondone.jsp.
IMSession global = new IMSession(request, response, out);
%><HTML><HEAD><TITLE>Correction</TITLE><SCRIPT language="JavaScript" src="/cases/im.js"></SCRIPT></HEAD><BODY>
<% if (global.regID == null) { %>Not signed in: open this page with ?cUser=&lt;login&gt;.<% } else {
    global.imRequest.mergeContext();
    SchedulerInterface.createCorrection(global);
} %>
</BODY></HTML>
