<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.velvorix.utils.session.SessionState" %>
<%@ taglib uri="/WEB-INF/cscm.tld" prefix="cscm" %>
<%
	SessionState ss = SessionState.getFromSession(session);
	request.setAttribute("lastcmd", "viewer");
	boolean results = ss.getCrs() != null && ss.getCrs().getRows() > 0;
%>
<html>
<head><title>Call recorder: calls</title>
<style type="text/css">
td.titlerow { background: #dde; font-weight: bold; }
td.evenrow { background: #f2f2f8; }
td.sidebarheading, td.sidegroupheading { font-weight: bold; }
td.errormessage { color: #b00; }
img[src$="calendar.gif"] { border: 1px solid #669; }
img[src$="_up.gif"], img[src$="_up_red.gif"], img[src$="_down.gif"], img[src$="_down_red.gif"] { width: 9px; height: 9px; margin-left: 2px; }
img[src$="outy_up.gif"] { background: url("data:image/svg+xml;utf8,<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 10 10'><path d='M0 9h10L5 1z' fill='%23669'/></svg>"); }
img[src$="outy_down.gif"] { background: url("data:image/svg+xml;utf8,<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 10 10'><path d='M0 1h10L5 9z' fill='%23669'/></svg>"); }
img[src$="inny_up_red.gif"] { background: url("data:image/svg+xml;utf8,<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 10 10'><path d='M0 9h10L5 1z' fill='%23c00'/></svg>"); }
img[src$="inny_down_red.gif"] { background: url("data:image/svg+xml;utf8,<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 10 10'><path d='M0 1h10L5 9z' fill='%23c00'/></svg>"); }
</style>
<script type="text/javascript" src="../html/calendar.js"></script>
<script type="text/javascript">
// the scripts the viewer's tags call; each submits the form searchPanel with what it asks for
function submitPanel(editmode) {
	document.searchPanel.editmode.value = editmode;
	document.searchPanel.submit();
}
function doSort(col, dir) {
	document.searchPanel.col.value = col;
	document.searchPanel.dir.value = dir;
	submitPanel('sort');
}
function doPage(page) {
	document.searchPanel.page.value = page;
	submitPanel('page');
}
function doNewLayout() {
	document.searchPanel.newlayout.value = 'true';
	submitPanel('redraw');
}
function doSelect(all) {
	document.searchPanel.selectallnone.value = all;
	submitPanel('redraw');
}
function doDelete() {
	document.searchPanel.delfromcallset.value = 'true';
	submitPanel('newsearch');
}
function doAddPop() {
	window.open('cscm?cmd=vxpop&subcmd=add', 'vxpop', 'width=460,height=260');
}
// the ticked calls go with the form to the export popup
function doExportPop() {
	var f = document.searchPanel;
	window.open('', 'vxpop', 'width=560,height=260');
	f.target = 'vxpop';
	f.cmd.value = 'vxpop';
	f.subcmd.value = 'exp';
	f.submit();
	f.target = '';
	f.cmd.value = 'viewer';
	f.subcmd.value = '';
}
function playCall(inum, startedat, token) {
	window.open('../replay?uid=' + inum + '&token=' + token + '&audio:format=AsRecorded', 'vxplay', 'width=400,height=200');
}
</script>
</head>
<body>
<% if (ss.isFullAdmin() || ss.isRestrictedAdmin()) { %>
<%@ include file="menu.jspf" %>
<% } else { %>
<table class="menu" cellspacing="0" cellpadding="4"><tr>
<td><a href="cscm?cmd=viewer">Calls</a></td>
<td><a href="cscm?cmd=about">About</a></td>
<td><a href="cscm?cmd=chgpasspage">Password</a></td>
<td><a href="cscm?cmd=logout">Sign out</a></td>
</tr></table>
<% } %>
<h2>Calls</h2>
<form name="searchPanel" method="post" action="cscm">
<input type="hidden" name="cmd" value="viewer"/>
<input type="hidden" name="subcmd" value=""/>
<input type="hidden" name="editmode" value="newsearch"/>
<input type="hidden" name="page" value="<%= ss.getPage() %>"/>
<input type="hidden" name="col" value=""/>
<input type="hidden" name="dir" value=""/>
<input type="hidden" name="newlayout" value="false"/>
<input type="hidden" name="selectallnone" value=""/>
<input type="hidden" name="delfromcallset" value="false"/>
<input type="hidden" name="ecallset" value=""/>
<input type="hidden" name="ncallset" value=""/>
<table cellspacing="0" cellpadding="4"><tr><td valign="top">
<table cellspacing="0" cellpadding="2">
<cscm:layoutselect colspan="3"/>
<cscm:filterpane><cscm:filter/></cscm:filterpane>
<tr><td colspan="3"><input type="submit" value="Search"/></td></tr>
</table>
</td><td valign="top">
<table cellspacing="0" cellpadding="3">
<cscm:err cols="<%= Integer.toString(ss.getLayout().getColumnCount() + 2) %>"/>
<cscm:vxresultsheading/>
<cscm:vxresultsrows><tr>
<cscm:vxresultsrow/></tr>
</cscm:vxresultsrows>
<tr><td colspan="<cscm:resultscolspan/>"><cscm:pageselect jscriptfunction="doPage"/></td></tr>
</table>
<% if (results) { %>
<p><a href="#" onclick="doSelect(1); return false;">Tick all</a>
| <a href="#" onclick="doSelect(0); return false;">Tick none</a>
| <a href="#" onclick="doAddPop(); return false;">Add the ticked calls to a call set</a>
<% if (ss.getActiveCallset() != 0) { %>| <a href="#" onclick="doDelete(); return false;">Remove the ticked calls from this call set</a><% } %>
<% if (ss.mayExport()) { %>| <a href="#" onclick="doExportPop(); return false;">Export the ticked calls</a><% } %>
</p>
<% } %>
</td></tr></table>
</form>
</body>
</html>
