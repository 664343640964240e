<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/cscm.tld" prefix="cscm" %>
<%-- TestServlet's list of every setting, with sample licence errors --%>
<html>
<head><title>Call recorder: all settings</title>
<link rel="stylesheet" type="text/css" href="../scripts/admin.css"/>
</head>
<body>
<%@ include file="menu.jspf" %>
<h2>All settings</h2>
<p><a href="test">Tests</a></p>
<table cellspacing="0" cellpadding="3">
<cscm:err cols="2"/>
<cscm:testsettings/>
</table>
</body>
</html>
