<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/cscm.tld" prefix="cscm" %>
<html>
<head><title>Call recorder: system state</title>
<link rel="stylesheet" type="text/css" href="../scripts/admin.css"/>
<script type="text/javascript" src="../scripts/admin.js"></script>
</head>
<body>
<%@ include file="menu.jspf" %>
<h2>System state</h2>
<p>The ports of each recording mode by state, and the most in use at once today and in the period.</p>
<p><b>Period:</b> <cscm:misc what="PeriodStart"/></p>
<table cellspacing="0" cellpadding="3">
<cscm:err cols="10"/>
<tr class="titlerow"><td>Recording mode</td><td>Ports</td><td>Out of service</td><td>Registering</td><td>Idle</td><td>Setting up</td><td>Connected</td><td>Recording</td><td>Most today</td><td>Most in the period</td></tr>
<cscm:iterateportpools>
<tr <cscm:portpooltotal field="Class"/>><td><cscm:portpooltotal field="mode"/></td><td><cscm:usage field="available"/></td>
<td><cscm:portpooltotal field="ports" state="0"/></td><td><cscm:portpooltotal field="ports" state="1"/></td><td><cscm:portpooltotal field="ports" state="2"/></td>
<td><cscm:portpooltotal field="ports" state="3"/></td><td><cscm:portpooltotal field="ports" state="4"/></td><td><cscm:portpooltotal field="ports" state="5"/></td>
<td><cscm:usage field="maxnumtoday"/></td><td><cscm:usage field="maxnumperiod"/></td></tr>
<cscm:iteratesubpools>
<tr><td>&nbsp;&nbsp;<cscm:usage field="name"/></td><td><cscm:usage field="available"/></td>
<td><cscm:portpooltotal field="ports" state="0"/></td><td><cscm:portpooltotal field="ports" state="1"/></td><td><cscm:portpooltotal field="ports" state="2"/></td>
<td><cscm:portpooltotal field="ports" state="3"/></td><td><cscm:portpooltotal field="ports" state="4"/></td><td><cscm:portpooltotal field="ports" state="5"/></td>
<td><cscm:usage field="maxnumtoday"/></td><td><cscm:usage field="maxnumperiod"/></td></tr>
</cscm:iteratesubpools>
</cscm:iterateportpools>
<tr class="titlerow"><td>All soft phones</td><td><cscm:portpooltotal field="ports" state="6"/></td>
<td><cscm:portpooltotal field="ports" state="0"/></td><td><cscm:portpooltotal field="ports" state="1"/></td><td><cscm:portpooltotal field="ports" state="2"/></td>
<td><cscm:portpooltotal field="ports" state="3"/></td><td><cscm:portpooltotal field="ports" state="4"/></td><td><cscm:portpooltotal field="ports" state="5"/></td><td></td><td></td></tr>
<tr class="titlerow"><td><cscm:usage field="mode"/> (conference ports)</td><td><cscm:usage field="available"/></td>
<td></td><td></td><td><cscm:overalltotal field="ports" state="2"/></td><td></td><td></td><td><cscm:overalltotal field="ports" state="5"/></td>
<td><cscm:usage field="maxnumtoday"/></td><td><cscm:usage field="maxnumperiod"/></td></tr>
</table>
<form name="resetform" method="post" action="cscm">
<input type="hidden" name="cmd" value="state"/>
<input type="hidden" name="editmode" value="reset"/>
<input type="hidden" name="token" value="<%= session.getAttribute("token") %>"/>
<input type="submit" value="Start a new period"/>
</form>
</body>
</html>
