<%! String layoutType = "schProcedure", title = "Procedure"; %><%@ include file="editor.jspf" %>
