<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="java.util.Enumeration, java.util.HashSet, java.util.Set, com.velvorix.utils.session.SessionState, com.velvorix.vx2.ExportControlCreds" %>
<%
	SessionState ss = SessionState.getFromSession(session);
	// the viewer's form brings the ticked calls
	Set inums = ss.getInumSet() != null ? ss.getInumSet() : new HashSet();
	for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
		String name = (String) e.nextElement();
		if (name.startsWith("inum_") && "on".equalsIgnoreCase(request.getParameter(name)))
			inums.add(new Long(name.substring(5)));
	}
	ss.setInumSet(inums);
	String url = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + "/replay";
%>
<html>
<head><title>Call recorder: export</title></head>
<body>
<h3>Export the ticked calls</h3>
<% if (!ss.mayExport()) { %>
<p>This user may not export calls.</p>
<% } else { %>
<table>
<tr><td>Calls</td><td><%= inums.size() %></td></tr>
<tr><td>Replay address</td><td><%= url %></td></tr>
<tr><td>Export credentials</td><td><%= ExportControlCreds.getCreds(url, ss.getUsername(), inums) %></td></tr>
</table>
<% } %>
<input type="button" value="Close" onclick="window.close();"/>
</body>
</html>
