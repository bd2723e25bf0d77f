<%! String layoutType = "schInsurer", title = "Insurer"; %><%@ include file="editor.jspf" %>
