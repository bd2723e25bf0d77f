<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.*,mellevex.layout.*,mellevex.layout.cache.LayoutCache,mellevex.layout.datasource.*,mellevex.imtables.WorklistResult,mellevex.jsputil.ReportToolbox,mellevex.util.Helper,mellevex.exception.IMException,java.io.File,java.util.TreeSet" %><%
// The layout editor of the user's working copy of a layout type (cLayoutType: report, notify,
// generic or a scheduler type). cOp: add (a part of the tag cChildType after the part cPrevID, or
// first, in the group cID; addForm asks for it), props (the part cID's properties; propsForm asks
// for them), fwd, bck, remove (the part cChildID of the group cID), save (the working copy as the
// template cName), choose (the template cName becomes the user's layout of the type), clear (the
// built-in layout again). cPreview=true shows the working copy: a notify layout over the first
// study of the list cList_0, a report layout over that study's report.
IMSession global = new IMSession(request, response, out);
%><HTML><HEAD><TITLE>Layout editor</TITLE><SCRIPT language="JavaScript" src="/cases/im.js"></SCRIPT><SCRIPT language="JavaScript" src="/cases/LayoutScripts.js"></SCRIPT></HEAD><BODY>
<% if (global.regID == null) { %>Not signed in: open this page with ?cUser=&lt;login&gt;.<% } else {
    String type = global.imRequest.getVal("cLayoutType", "report");
    String op = global.imRequest.getVal("cOp", "");
    String id = global.imRequest.getVal("cID");
    String name = global.imRequest.getVal("cName", "");
    String self = "editReportXml.jsp?cLayoutType=" + Helper.URLEncode(type);
    LayoutRoot root = null;
    for (String t : LayoutPart.LAYOUTTYPES)
        out.print("<A href=\"editReportXml.jsp?cLayoutType=" + t + "\">" + t + "</A> ");
    out.println("<H3>Layout " + Helper.htmlEncode(type) + "</H3>");
    try {
        if ("choose".equals(op)) {
            LayoutCache.getXmlFileName(type, name); // refuses a name outside the type's templates
            LayoutCache.setUserLayoutXmlName(type, global.regID, name);
        } else if ("clear".equals(op))
            LayoutCache.clearUserLayoutXmlName(type, global.regID);
        root = LayoutCache.getUserTempLayout(type, global);
        LayoutPart part = root.getDescendant(id);
        try {
            if (part == null && op.matches("add|props|propsForm|addForm|fwd|bck|remove"))
                throw new IMException("No part \"" + id + "\" in the layout.");
            if ("add".equals(op))
                part.addChild(global.imRequest.getVal("cPrevID"), global.imRequest.getVal("cChildType"), global.imRequest);
            else if ("props".equals(op)) {
                part.setProperties(global.imRequest);
                part.checkProperties();
                part.init();
            } else if ("fwd".equals(op))
                part.fwdChild(global.imRequest.getVal("cChildID"));
            else if ("bck".equals(op))
                part.bckChild(global.imRequest.getVal("cChildID"));
            else if ("remove".equals(op))
                part.removeChild(global.imRequest.getVal("cChildID"));
            else if ("save".equals(op))
                root.save(LayoutCache.getXmlFileName(type, name));
            if (op.matches("add|props|fwd|bck|remove"))
                root.save();
        } catch (Exception e) {
            // the working copy as it was before
            LayoutCache.forceUpdateTempLayout(type, global);
            root = LayoutCache.getUserTempLayout(type, global);
            throw e;
        }
        if ("save".equals(op)) {
            LayoutCache.forceUpdateTempLayout(type, global);
            root = LayoutCache.getUserTempLayout(type, global);
            out.println("<P>Saved as " + Helper.htmlEncode(name) + ".</P>");
        }
    } catch (Exception e) {
        out.println("<P class=\"ValidationErrors\">" + Helper.htmlEncode(e.getMessage() != null ? e.getMessage() : e.toString()) + "</P>");
    }
    if (root != null) try {
        root.check();
        root.checkErrorMessages();
    } catch (IMException e) {
        out.println("<P class=\"ValidationErrors\">Layout error: " + Helper.htmlEncode(e.getMessage()) + "</P>");
    }
    if (root != null && root.getDescendant(id) != null && "propsForm".equals(op))
        out.print(root.getDescendant(id).getPropertiesForm("", global));
    else if (root != null && root.getDescendant(id) != null && "addForm".equals(op)) {
        String newID = null;
        for (int i = 1; root.getDescendant(newID = "part" + i) != null; i++) {}
        %><FORM method="post" action="editReportXml.jsp"><INPUT type="hidden" name="cOp" value="add">
<INPUT type="hidden" name="cLayoutType" value="<%= Helper.htmlEncode(type, true) %>"><INPUT type="hidden" name="cID" value="<%= Helper.htmlEncode(id, true) %>">
<INPUT type="hidden" name="cPrevID" value="<%= Helper.htmlEncode(global.imRequest.getVal("cPrevID", ""), true) %>">
New part <SELECT name="cChildType"><% for (String tag : new TreeSet<String>(LayoutPart.getPartTags())) out.print("<OPTION>" + tag + "</OPTION>"); %></SELECT>
id <INPUT name="cProp_id" value="<%= newID %>"> content <INPUT name="cProp_content"> text <INPUT name="cProp_text">
<INPUT type="submit" value="Add"></FORM>
<%  }
    if (root != null && "true".equals(global.imRequest.getVal("cPreview"))) try {
        WorklistResult study = ReportToolbox.getStudy(global, null);
        String list = global.imRequest.getListDescriptor().getListName();
        LayoutDataSource lds = "notify".equals(type) ? new NotifyDataSource(global, global.imRequest.getVal("cList_0", ""), list == null ? "" : list, study)
                : "report".equals(type) ? ReportToolbox.getReportDataSource(global, study.getValue("SYUI")) : null;
        if (lds == null)
            out.println("<P>Open the page of the layout type with cPreview=true to see the working copy.</P>");
        else {
            out.print(root.getHtml("", "viewonly", lds));
            root.writeJSCommands(global);
        }
    } catch (Exception e) {
        out.println("<P class=\"ValidationErrors\">" + Helper.htmlEncode(e.getMessage() != null ? e.getMessage() : e.toString()) + "</P>");
    } else if (root != null)
        out.print(root.getHtml("", "xml editing", new ContainerDataSource(global)));
    String current = LayoutCache.getUserLayoutXmlName(type, global.regID);
    File[] files = new File(LayoutCache.getXmlDir(type)).listFiles();
    out.print("<P><A href=\"" + self + "&amp;cPreview=true\">Preview</A> | <A href=\"" + self + "\">Edit</A></P><P>Templates:");
    for (int i = 0; files != null && i < files.length; i++)
        if (files[i].getName().endsWith(".xml")) {
            String t = files[i].getName().substring(0, files[i].getName().length() - 4);
            out.print(" <A href=\"" + self + "&amp;cOp=choose&amp;cName=" + Helper.URLEncode(t) + "\">" + Helper.htmlEncode(t) + "</A>" + (t.equals(current) ? " (chosen)" : ""));
        }
    out.println(" <A href=\"" + self + "&amp;cOp=clear\">built-in</A>" + ("".equals(current) ? " (chosen)" : "") + "</P>");
    %><FORM method="post" action="editReportXml.jsp"><INPUT type="hidden" name="cOp" value="save"><INPUT type="hidden" name="cLayoutType" value="<%= Helper.htmlEncode(type, true) %>">
Save as template <INPUT name="cName"> <INPUT type="submit" value="Save"></FORM>
<% } %>
</BODY></HTML>
