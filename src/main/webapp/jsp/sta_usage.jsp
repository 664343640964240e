<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/cscm.tld" prefix="cscm" %>
<html>
<head><title>Call recorder: usage report</title>
<link rel="stylesheet" type="text/css" href="../scripts/admin.css"/>
<script type="text/javascript" src="../scripts/admin.js"></script>
<script type="text/javascript" src="../html/calendar.js"></script>
</head>
<body>
<%@ include file="menu.jspf" %>
<h2>Usage report</h2>
<form name="searchPanel" method="get" action="cscm">
<input type="hidden" name="cmd" value="usage"/>
<table><tr><td><cscm:daterange/></td><td><input type="submit" value="Show"/></td></tr></table>
</form>
<table cellspacing="0" cellpadding="3">
<cscm:err cols="3"/>
<tr><td colspan="3"><cscm:misc what="TimedReport" param="usage.heading.timed"/></td></tr>
<tr class="titlerow"><td>Recording mode</td><td>Most in use</td><td>Stations</td></tr>
<cscm:iterateperiodusage><tr <cscm:periodusage field="Class"/>><td><cscm:periodusage field="mode"/></td><td><cscm:periodusage field="usage"/></td><td><cscm:periodusage field="detail"/></td></tr></cscm:iterateperiodusage>
</table>
</body>
</html>
