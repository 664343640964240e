<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/cscm.tld" prefix="cscm" %>
<html>
<head><title>Call recorder: switch</title>
<link rel="stylesheet" type="text/css" href="../scripts/admin.css"/>
<script type="text/javascript" src="../scripts/admin.js"></script>
<script type="text/javascript">var enterform = '../servlet/cscm?cmd=cm';</script>
</head>
<body>
<%@ include file="menu.jspf" %>
<h2>Switch</h2>
<p>Soft phones on the switch: <cscm:stnpool field="size"/>; more the licence allows: <cscm:stnpool field="available"/>.</p>
<form name="searchPanel" method="get" action="cscm">
<input type="hidden" name="cmd" value="cm"/>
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
<cscm:button title="softphone.command.add" action="openPopup(enterform + '&editmode=new&ispopup=true')" align="left"/>
<cscm:button title="softphone.command.delete" action="doCommand('delete')" align="left"/>
</tr></table>
</form>
<h3>Switch settings</h3>
<table cellspacing="0" cellpadding="3">
<cscm:iteratesettings settingsobj="settings"><tr <cscm:setting field="Class"/>><td><cscm:setting field="Desc"/></td><td><cscm:setting field="Val"/></td><td><cscm:setting field="ChangeTag"/></td></tr></cscm:iteratesettings>
</table>
<p><cscm:portpool field="Next"/></p>
</body>
</html>
