<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.velvorix.util.html.HTMLUtils" %>
<%@ taglib uri="/WEB-INF/cscm.tld" prefix="cscm" %>
<html>
<head><title>Call recorder: stations</title>
<link rel="stylesheet" type="text/css" href="../scripts/admin.css"/>
<script type="text/javascript" src="../scripts/admin.js"></script>
</head>
<body>
<form name="entry" method="post" action="cscm">
<input type="hidden" name="cmd" value="<%= HTMLUtils.escapeHtmlSpecials((String) request.getAttribute("lastcmd")) %>"/>
<input type="hidden" name="pool" value="<%= HTMLUtils.escapeHtmlSpecials((String) request.getAttribute("pool")) %>"/>
<input type="hidden" name="more" value=""/>
<table cellspacing="0" cellpadding="3">
<cscm:err cols="2"/>
<cscm:stnrange/>
</table>
</form>
</body>
</html>
