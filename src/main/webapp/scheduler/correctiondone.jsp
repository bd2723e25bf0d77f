<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession,mellevex.util.*,mellevex.scheduler.SchedulerInterface" %><%
// Records the id chosen in a correction step (the parameter named by the step) in the context
// cContext, under the colid that the next steps and the order read it from, and goes on with the
// next step; after the last one, to a new order of the context's values, on the device's
// procedure (0ZDP), in the order editor.
IMSession global = new IMSession(request, response, out);
String[][] steps = {{"Device", "0DID"}, {"Procedure", "0ZRI"}, {"Patient", "0ZPI"}, {"Referrer", "0YRI"}};
String context = request.getParameter("cContext");
String file = global.imRequest.getContextFileName(context);
IMProperties values = new IMProperties();
values.recRead(file);
String next = "/scheduler/orders.jsp?cOp=NewCorrection&cContext=" + Helper.URLEncode(context);
for (int i = 0; i < steps.length; i++)
    if (request.getParameter(steps[i][0]) != null) {
        values.setProperty(steps[i][1], request.getParameter(steps[i][0]));
        if (i + 1 < steps.length)
            next = "/scheduler/correction.jsp?cOp=" + steps[i + 1][0] + "&cContext=" + Helper.URLEncode(context);
    }
String devProc = SchedulerInterface.getDeviceProcedureID(values.getProperty("0DID"), values.getProperty("0ZRI"));
if (devProc != null)
    values.setProperty("0ZDP", devProc);
values.recWrite(file);
response.sendRedirect(next);
%>
