<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.*,mellevex.imtables.IMBaseFieldManager,mellevex.layout.datasource.*,mellevex.util.Helper,java.sql.*" %><%
// The whole value of the field cField (a colid) of a row: of the study cRowID (its study UID), or
// with cLayoutType of the record cRowID of the layout type's table (IMTypeLT links here).
IMSession global = new IMSession(request, response, out);
%><HTML><HEAD><TITLE>Value</TITLE></HEAD><BODY>
<% if (global.regID == null) { %>Not signed in.<% } else {
    String field = global.imRequest.getVal("cField", "");
    String layoutType = global.imRequest.getVal("cLayoutType");
    LayoutDescriptor ld = layoutType == null ? null : LayoutDescriptor.getLD(layoutType);
    String table = layoutType == null ? IMEnv.getEnv("STUDYTBL") : ld == null ? null : ld.m_stable;
    String id = table == null ? null : layoutType == null ? "SYUI" : DBLayoutDataSource.getIDColid(table);
    String value = null;
    if (id != null && IMBaseFieldManager.DEFAULTFIELDMANAGER.isInTable(table, field)) {
        PreparedStatement st = IMEnv.getDB().prepareStatement("SELECT " + IMBaseFieldManager.staticGetDbName(field) + " FROM " + table
                + " WHERE " + IMBaseFieldManager.staticGetDbName(id) + "=?");
        st.setString(1, global.imRequest.getVal("cRowID", ""));
        ResultSet rs = st.executeQuery();
        value = rs.next() ? rs.getString(1) : null;
        st.close();
    }
    if (value == null) { %>No such value.<% } else { %>
<B><%= Helper.htmlEncode(IMBaseFieldManager.staticGetUiName(field)) %></B><P><%= Helper.htmlEncode(value, false, true) %></P>
<%  }
} %>
</BODY></HTML>
