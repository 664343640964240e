<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.velvorix.cscm.admin.Alarms" %>
<%@ taglib uri="/WEB-INF/cscm.tld" prefix="cscm" %>
<% String severity = request.getParameter("severity"); %>
<% String cleared = "true".equals(request.getParameter("cleared")) ? "true" : ""; %>
<html>
<head><title>Call recorder: alarms</title>
<link rel="stylesheet" type="text/css" href="../scripts/admin.css"/>
<script type="text/javascript" src="../scripts/admin.js"></script>
</head>
<body>
<%@ include file="menu.jspf" %>
<h2>Alarms</h2>
<form name="searchPanel" method="get" action="cscm">
<input type="hidden" name="cmd" value="alarms"/>
<input type="hidden" name="editmode" value=""/>
<input type="hidden" name="page" value=""/>
<input type="hidden" name="col" value=""/>
<input type="hidden" name="dir" value=""/>
<input type="hidden" name="token" value="<%= session.getAttribute("token") %>"/>
<p>Lowest level <select name="severity">
<% for (int level = Alarms.INFO_LEVEL; level <= Alarms.MAJOR_LEVEL; level++) { %>
<option value="<%= level %>"<%= String.valueOf(level).equals(severity) ? " selected" : "" %>><%= Alarms.LocalizedLevel(pageContext, level) %></option>
<% } %>
</select>
<input type="checkbox" name="cleared" value="true" <%= cleared.length() > 0 ? "checked" : "" %>/> with cleared alarms
<input type="submit" value="Show"/></p>
<table cellspacing="0" cellpadding="3">
<cscm:err cols="5"/>
<cscm:alarmresultsheading/>
<cscm:resultsrows><tr><cscm:alarmresultsrow/></tr></cscm:resultsrows>
<tr><td colspan="<cscm:resultscolspan/>"><cscm:pageselect jscriptfunction="doPage"/></td></tr>
</table>
<table><tr>
<cscm:button title="alarms.command.clear" action="doCommand('clear')" align="left"/>
<cscm:button title="alarms.command.clearall" action="doCommand('clearall')" align="left"/>
</tr></table>
</form>
</body>
</html>
