<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.velvorix.util.html.HTMLUtils" %>
<%@ taglib uri="/WEB-INF/cscm.tld" prefix="cscm" %>
<% String pool = HTMLUtils.escapeHtmlSpecials((String) request.getAttribute("pool")); %>
<html>
<head><title>Call recorder: recording mode</title>
<link rel="stylesheet" type="text/css" href="../scripts/admin.css"/>
<script type="text/javascript" src="../scripts/admin.js"></script>
<script type="text/javascript">var enterform = '../servlet/cscm?cmd=recmode&pool=<%= pool %>';</script>
</head>
<body>
<%@ include file="menu.jspf" %>
<h2><cscm:portpool field="Name"/></h2>
<p><cscm:portpool field="Desc"/></p>
<p>Ports: <cscm:portpool field="Capacity"/>; more the licence allows: <cscm:portpool field="Available"/>.</p>
<form name="searchPanel" method="get" action="cscm">
<input type="hidden" name="cmd" value="recmode"/>
<input type="hidden" name="pool" value="<%= pool %>"/>
<input type="hidden" name="editmode" value=""/>
<input type="hidden" name="page" value=""/>
<input type="hidden" name="col" value=""/>
<input type="hidden" name="dir" value=""/>
<input type="hidden" name="token" value="<%= session.getAttribute("token") %>"/>
<table cellspacing="0" cellpadding="3">
<cscm:err cols="5"/>
<cscm:portpoolheading/>
<cscm:resultsrows><tr><cscm:portpoolrow/></tr></cscm:resultsrows>
<tr><td colspan="<cscm:resultscolspan/>"><cscm:pageselect jscriptfunction="doPage"/></td></tr>
</table>
<table><tr>
<td><a href="#" onclick="return openPopup(enterform + '&editmode=new&ispopup=true');"><cscm:portpool field="Add"/></a></td>
<td><a href="#" onclick="doCommand('delete'); return false;"><cscm:portpool field="Delete"/></a></td>
</tr></table>
</form>
<h3>Settings</h3>
<table cellspacing="0" cellpadding="3">
<cscm:iteratesettings settingsobj="settings"><tr <cscm:setting field="Class"/>><td><cscm:setting field="Desc"/></td><td><cscm:setting field="Val"/></td><td><cscm:setting field="ChangeTag"/></td></tr></cscm:iteratesettings>
</table>
<p><cscm:portpool field="PrevNext"/></p>
</body>
</html>
