<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/cscm.tld" prefix="cscm" %>
<html>
<head><title>Call recorder: server status</title>
<link rel="stylesheet" type="text/css" href="../scripts/admin.css"/>
<script type="text/javascript" src="../scripts/admin.js"></script>
</head>
<body>
<%@ include file="menu.jspf" %>
<h2>Server status</h2>
<table cellspacing="0" cellpadding="3">
<cscm:err cols="2"/>
<cscm:iteratecscmstate><tr <cscm:cscmstate field="Class"/>><td><cscm:cscmstate field="Desc"/></td><td><cscm:cscmstate field="Value"/></td></tr></cscm:iteratecscmstate>
</table>
<table><tr>
<cscm:button title="dvd.command.eject" action="location.href='cscm?cmd=statuscscm&command=eject'" align="left"/>
<cscm:button title="dvd.command.close" action="location.href='cscm?cmd=statuscscm&command=close'" align="left"/>
</tr></table>
<p><a href="cscm?cmd=state">System state</a> &middot; <a href="cscm?cmd=usage">Usage report</a></p>
<h3>Telephony link</h3>
<cscm:misc what="cti"/>
</body>
</html>
