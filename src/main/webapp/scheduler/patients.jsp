<%! String layoutType = "schPatient", title = "Patient"; %><%@ include file="editor.jspf" %>
