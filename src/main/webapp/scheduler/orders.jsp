<%! String layoutType = "schOrder", title = "Order"; %><%@ include file="editor.jspf" %>
