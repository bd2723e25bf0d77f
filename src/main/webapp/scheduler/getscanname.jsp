<%-- Stand-in for the scanner, a device on the client that is not part of this project: the name of
a generic scan and its "scanned" pages, image files that the user uploads (scan.jsp). --%><%@ include file="scan.jsp" %>
