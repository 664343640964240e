<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.velvorix.util.html.HTMLUtils" %>
<%@ taglib uri="/WEB-INF/cscm.tld" prefix="cscm" %>
<html>
<head><title>Call recorder: setting</title>
<link rel="stylesheet" type="text/css" href="../scripts/admin.css"/>
<script type="text/javascript" src="../scripts/admin.js"></script>
</head>
<body>
<form name="entry" method="post" action="cscm">
<input type="hidden" name="cmd" value="<%= HTMLUtils.escapeHtmlSpecials(request.getParameter("cmd")) %>"/>
<input type="hidden" name="settings" value="<%= HTMLUtils.escapeHtmlSpecials(request.getParameter("settings")) %>"/>
<input type="hidden" name="pool" value="<%= HTMLUtils.escapeHtmlSpecials(request.getParameter("pool")) %>"/>
<input type="hidden" name="name" value="<%= HTMLUtils.escapeHtmlSpecials(request.getParameter("name")) %>"/>
<input type="hidden" name="editmode" value="set"/>
<table cellspacing="0" cellpadding="3">
<cscm:err cols="2"/>
<tr><td><cscm:setting settingobj="setting" field="Desc"/></td><td><cscm:setting settingobj="setting" field="Input"/></td></tr>
<tr><td colspan="2" class="<cscm:hint/>"><cscm:setting settingobj="setting" field="hint"/></td></tr>
<tr><td colspan="2" class="errormessage"><cscm:setting settingobj="setting" field="lockwarning"/></td></tr>
<tr><td colspan="2" align="right"><cscm:bundle root="com.velvorix.cscm.resources.AdminResources">
<a href="javascript:submitblank()"><img border="0" src="../images/close.gif"/><cscm:message key="general.command.close"/></a>,
<a href="javascript:submitkey()"><cscm:message key="general.command.enter"/></a>
</cscm:bundle></td></tr>
</table>
</form>
</body>
</html>
