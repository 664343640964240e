<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/cscm.tld" prefix="cscm" %>
<%-- TestServlet's main page: the soft-phone load tests and their counts --%>
<html>
<head><title>Call recorder: tests</title>
<link rel="stylesheet" type="text/css" href="../scripts/admin.css"/>
</head>
<body>
<%@ include file="menu.jspf" %>
<h2>Tests</h2>
<table cellspacing="0" cellpadding="3">
<cscm:err cols="2"/>
<tr class="oddrow"><td>Tests done</td><td id="testsdone"><%= request.getAttribute("testsdone") %></td></tr>
<tr class="evenrow"><td>Passed</td><td id="passes"><%= request.getAttribute("passes") %></td></tr>
<tr class="oddrow"><td>Pass rate</td><td><%= request.getAttribute("passrate") %></td></tr>
<tr class="evenrow"><td>Average time (ms)</td><td><%= request.getAttribute("avg") %></td></tr>
<tr class="oddrow"><td>Standard deviation (ms)</td><td><%= request.getAttribute("stddev") %></td></tr>
<tr class="evenrow"><td>Slowest (ms)</td><td><%= request.getAttribute("slowest") %></td></tr>
</table>
<form method="post" action="test">
<table cellspacing="0" cellpadding="3">
<tr><td>Test</td><td><select name="test">
<option value="sosetup">sosetup: quality ports observe the target</option>
<option value="soconnected">soconnected: quality ports observe and connect</option>
<option value="soactive">soactive: quality ports observe and record</option>
<option value="call">call: replay ports dial the target</option>
<option value="hangup">hangup: replay ports dial and hang up</option>
<option value="simplecall">simplecall: replay ports dial and play help_custom.wav</option>
<option value="eqbusage">eqbusage: quality monitoring usage of the target</option>
<option value="genalarms">genalarms: every alarm, audit and history entry</option>
<option value="reset">reset: clear the counts</option>
</select></td></tr>
<tr><td>Target</td><td><input type="text" name="target"/></td></tr>
<tr><td>Timeout (s)</td><td><input type="text" name="timeout" value="10"/></td></tr>
<tr><td>Iterations</td><td><input type="text" name="iterations" value="1"/></td></tr>
<tr><td colspan="2"><input type="submit" value="Run"/></td></tr>
</table>
</form>
<p><a href="test">Refresh</a> | <a href="test?test=eqbpage">Quality monitoring controller</a> |
<a href="test?test=unifypage">Unify controller</a> | <a href="test?test=allsettings">All settings</a></p>
</body>
</html>
