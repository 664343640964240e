<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/cscm.tld" prefix="cscm" %>
<html>
<head><title>Call recorder: users</title>
<link rel="stylesheet" type="text/css" href="../scripts/admin.css"/>
<script type="text/javascript" src="../scripts/admin.js"></script>
<script type="text/javascript">var enterform = '../servlet/cscm?cmd=users';</script>
</head>
<body>
<%@ include file="menu.jspf" %>
<h2>Users</h2>
<form name="searchPanel" method="get" action="cscm">
<input type="hidden" name="cmd" value="users"/>
<input type="hidden" name="editmode" value=""/>
<input type="hidden" name="page" value=""/>
<input type="hidden" name="col" value=""/>
<input type="hidden" name="dir" value=""/>
<input type="hidden" name="token" value="<%= session.getAttribute("token") %>"/>
<table cellspacing="0" cellpadding="3">
<cscm:err cols="7"/>
<cscm:usersheading/>
<cscm:resultsrows><tr><cscm:usersrow/></tr></cscm:resultsrows>
<tr><td colspan="<cscm:resultscolspan/>"><cscm:pageselect jscriptfunction="doPage"/></td></tr>
</table>
<table><tr>
<cscm:button title="user.command.add" action="openPopup(enterform + '&editmode=new&ispopup=true')" align="left"/>
<cscm:button title="user.command.delete" action="doCommand('delete')" align="left"/>
</tr></table>
</form>
<% int accounts = 0; %><cscm:iterateusers><% accounts++; %></cscm:iterateusers>
<p><%= accounts %> accounts in all.</p>
<h3>Settings</h3>
<table cellspacing="0" cellpadding="3">
<cscm:iteratesettings settingsobj="settings"><tr <cscm:setting field="Class"/>><td><cscm:setting field="Desc"/></td><td><cscm:setting field="Val"/></td><td><cscm:setting field="ChangeTag"/></td></tr></cscm:iteratesettings>
</table>
</body>
</html>
