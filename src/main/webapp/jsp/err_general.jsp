<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/cscm.tld" prefix="cscm" %>
<html>
<head><title>Call recorder: error</title></head>
<body>
<h2>Error</h2>
<table><cscm:err cols="1"/></table>
<p><a href="cscm?cmd=intro">Back to the menu</a></p>
</body>
</html>
