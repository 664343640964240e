<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="java.util.List" %>
<%@ taglib uri="/WEB-INF/cscm.tld" prefix="cscm" %>
<% String group = (String) request.getAttribute("lastcmd"); %>
<html>
<head><title>Call recorder: settings</title>
<link rel="stylesheet" type="text/css" href="../scripts/admin.css"/>
<script type="text/javascript" src="../scripts/admin.js"></script>
<script type="text/javascript">var enterform = '../servlet/cscm?cmd=<%= group %>';</script>
</head>
<body>
<%@ include file="menu.jspf" %>
<cscm:bundle root="com.velvorix.cscm.resources.AdminResources">
<h2><cscm:message key='<%= "settings.heading." + group %>'/></h2>
<table cellspacing="0" cellpadding="3">
<cscm:err cols="3"/>
<cscm:iteratesettings settingsobj="settings"><tr <cscm:setting field="Class"/>><td><cscm:setting field="Desc"/></td><td><cscm:setting field="Val"/></td><td><cscm:setting field="ChangeTag"/></td></tr></cscm:iteratesettings>
<% if (((List) request.getAttribute("settings")).isEmpty()) { %>
<tr><td class="oddrow"><cscm:message key="general.alarms.norows"/></td></tr>
<% } %>
</table>
</cscm:bundle>
</body>
</html>
