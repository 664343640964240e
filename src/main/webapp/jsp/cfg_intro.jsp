<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/cscm.tld" prefix="cscm" %>
<html>
<head><title>Call recorder</title></head>
<body>
<%@ include file="menu.jspf" %>
<h2>Call recorder</h2>
<p>Choose a page from the menu: the recorded calls, the users, the switch and its station ranges,
each recording mode, the server and soft-phone status, the alarms and the audit trail.</p>
<table><cscm:err cols="1"/></table>
</body>
</html>
