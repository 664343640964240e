<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/cscm.tld" prefix="cscm" %>
<html>
<head><title>Call recorder: about</title></head>
<body>
<%@ include file="menu.jspf" %>
<h2>About</h2>
<table>
<tr><td>Version</td><td><cscm:license field="Version"/></td></tr>
<tr><td>Serial number</td><td><cscm:license field="SerialNumber"/></td></tr>
</table>
</body>
</html>
