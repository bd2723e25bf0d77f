<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.*,mellevex.jsputil.FilterCdImageNames,mellevex.util.Helper,java.io.File,java.util.Arrays" %><%
// The CD images (*.iso) of the CD image folder CD_IMAGES made within the last day; older ones are
// handed to the CD component's cleanup.sh.
IMSession global = new IMSession(request, response, out);
%><HTML><HEAD><TITLE>CD images</TITLE></HEAD><BODY>
<% if (global.regID == null) { %>Not signed in: open this page with ?cUser=&lt;login&gt;.<% } else {
    String[] names = new File(IMEnv.getEnv("CD_IMAGES")).list(new FilterCdImageNames("*.iso"));
    Arrays.sort(names == null ? new String[0] : names);
    for (int i = 0; names != null && i < names.length; i++)
        out.println(Helper.htmlEncode(names[i]) + "<BR>");
} %>
</BODY></HTML>
