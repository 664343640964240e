<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/cscm.tld" prefix="cscm" %>
<html>
<head><title>Call recorder: audit trail</title>
<link rel="stylesheet" type="text/css" href="../scripts/admin.css"/>
<script type="text/javascript" src="../scripts/admin.js"></script>
<script type="text/javascript" src="../html/calendar.js"></script>
</head>
<body>
<%@ include file="menu.jspf" %>
<h2>Audit trail</h2>
<form name="searchPanel" method="get" action="cscm">
<input type="hidden" name="cmd" value="audit"/>
<input type="hidden" name="editmode" value=""/>
<input type="hidden" name="page" value=""/>
<input type="hidden" name="col" value=""/>
<input type="hidden" name="dir" value=""/>
<table><tr><td><cscm:daterange/></td><td><input type="submit" value="Show"/></td></tr></table>
<table cellspacing="0" cellpadding="3">
<cscm:err cols="6"/>
<cscm:auditresultsheading/>
<cscm:resultsrows><tr><cscm:auditresultsrow/></tr></cscm:resultsrows>
<tr><td colspan="<cscm:resultscolspan/>"><cscm:pageselect jscriptfunction="doPage"/></td></tr>
</table>
</form>
</body>
</html>
