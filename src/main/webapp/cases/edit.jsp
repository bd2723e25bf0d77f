<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.*,mellevex.imtables.IMFieldManager,mellevex.tables.*,mellevex.jsputil.EditToolbox,mellevex.dicom.*,mellevex.util.*,mellevex.exception.IMGeneralException,java.util.*,java.sql.*" %><%
// The edit form of a study (cGr=<study UID>): its fields that have a DICOM tag, each value from the
// study's row or, for a field that is no column (RPDT), from its first DICOM object, with the select
// buttons and the copy-study link; below, the object's elements as the viewer's herelo reads them.
// A study that may not be edited, or that doesn't exist, gets its message in a box instead.
IMSession global = new IMSession(request, response, out);
%><HTML><HEAD><TITLE>Edit study</TITLE><SCRIPT language="JavaScript" src="/cases/im.js"></SCRIPT></HEAD><BODY>
<% if (global.regID == null) { %>Not signed in: open this page with ?cUser=&lt;login&gt;.<% } else try {
    String uid = global.imRequest.getVal("cGr", "");
    IMFieldManager fm = new IMFieldManager(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"), IMEnv.getEnv("STUDYTBL"));
    TableParams tp = new TableParams();
    tp.getFilters().setProperty("SYUI", uid);
    Result cr = new SQLResult(fm, tp, null);
    if ("".equals(uid) || !cr.next())
        throw new IMGeneralException("<center>There is no study " + Helper.htmlEncode(uid) + ".</center>", "cases/index.jsp", "Edit Error (No study)", "edit.jsp");
    EditToolbox.isStudyEditable(uid, cr.getValue("PANM"), "edit.jsp");
    PreparedStatement st = IMEnv.getDB().prepareStatement("select FNAME from " + IMEnv.getEnv("OBJECTTBL") + " where STYIUID=? order by SOPIUID");
    st.setString(1, uid);
    ResultSet rs = st.executeQuery();
    String file = rs.next() ? RepositoryHandler.getLocation(RepositoryHandler.DATA, uid) + "/" + rs.getString(1) : null;
    st.close();
    String raw = file == null ? null : Helper.readTextFile(file);
    DicomItem ds = raw == null ? null : DicomFile.createDicomFile(new DicomParser(raw)).getDicomParser().getDataset();
    boolean report = EditToolbox.hasReport(raw);
    List<String> fields = new ArrayList<String>();
    for (String f : fm.getFields())
        if (!"SYUI".equals(f) && fm.getDicomTag(f) != null && !"".equals(fm.getDicomTag(f)))
            fields.add(f);
%><FORM name="editForm" action="/cases/edit.jsp" method="post"><INPUT type="hidden" name="cGr" value="<%= Helper.htmlEncode(uid, true) %>"><TABLE>
<%  for (String f : fields) {
        String val = EditToolbox.getValue(f, false, ds, cr, fm);
        out.print("<TR><TD>" + Helper.htmlEncode(fm.getHeaderName(f)) + "</TD><TD><INPUT name=\"qe_" + f + "\" value=\"" + Helper.htmlEncode(val, true) + "\">");
        if (EditToolbox.isSelect(f))
            EditToolbox.printSelectButton(global, f, "editForm", val, "Select " + fm.getHeaderName(f));
        out.println("</TD></TR>");
    } %></TABLE>Report: <%= report ? "yes" : "no" %><% EditToolbox.printCopyStudy(global, fields.toArray(new String[0]), "editForm"); %></FORM>
<%  Properties herelo = file == null ? null : EditToolbox.callHerelo(file, true);
    for (String tag : herelo == null ? new TreeSet<String>() : new TreeSet<String>(herelo.stringPropertyNames()))
        out.println("<BR>" + tag + " " + Helper.htmlEncode(herelo.getProperty(tag)));
} catch (IMGeneralException e) {
    MessageBox box = new MessageBox(e.getTitle(), "60%");
    box.setMessage(e.getMessage());
    box.addButton(new Button("Back", "/" + e.getBackUrl()));
    box.print(out);
} catch (SQLException e) {
    throw new ServletException(e);
} %>
</BODY></HTML>
