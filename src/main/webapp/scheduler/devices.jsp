<%! String layoutType = "schDevice", title = "Device"; %><%@ include file="editor.jspf" %>
