<%! String layoutType = "schFacility", title = "Facility"; %><%@ include file="editor.jspf" %>
