<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/cscm.tld" prefix="cscm" %>
<html>
<head><title>Call recorder: soft phones</title>
<link rel="stylesheet" type="text/css" href="../scripts/admin.css"/>
<script type="text/javascript" src="../scripts/admin.js"></script>
</head>
<body>
<%@ include file="menu.jspf" %>
<h2>Soft phones</h2>
<form name="searchPanel" method="get" action="cscm">
<input type="hidden" name="cmd" value="statussoftphones"/>
<input type="hidden" name="editmode" value=""/>
<input type="hidden" name="page" value=""/>
<input type="hidden" name="col" value=""/>
<input type="hidden" name="dir" value=""/>
<table cellspacing="0" cellpadding="3">
<cscm:err cols="6"/>
<cscm:softphonesheading/>
<cscm:resultsrows><tr><cscm:softphonesrow/></tr></cscm:resultsrows>
<tr><td colspan="<cscm:resultscolspan/>"><cscm:pageselect jscriptfunction="doPage"/></td></tr>
</table>
</form>
</body>
</html>
