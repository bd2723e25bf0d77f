<%! String layoutType = "schReferrer", title = "Referrer"; %><%@ include file="editor.jspf" %>
