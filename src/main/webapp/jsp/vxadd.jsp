<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.velvorix.util.html.HTMLUtils, com.velvorix.utils.session.SessionState, com.velvorix.vx2.database.Callset" %>
<% Callset[] sets = Callset.getCallsets(SessionState.getFromSession(session).getUsername()); %>
<html>
<head><title>Call recorder: add to a call set</title>
<script type="text/javascript">
// hands the chosen call set to the viewer's form, which adds the ticked calls to it
function doAdd() {
	var f = document.addform;
	var panel = window.opener.document.searchPanel;
	if (f.ecallset.value != '')
		panel.ecallset.value = f.ecallset.value;
	else if (f.ncallset.value != '')
		panel.ncallset.value = f.ncallset.value;
	else
		return false;
	panel.editmode.value = 'redraw';
	panel.submit();
	window.close();
	return false;
}
</script>
</head>
<body>
<h3>Add the ticked calls to a call set</h3>
<form name="addform" onsubmit="return doAdd();">
<table>
<tr><td>Call set</td><td><select name="ecallset"><option value="">(a new call set)</option>
<% for (Callset cs : sets) { %><option value="<%= cs.getId() %>"><%= HTMLUtils.escapeHtmlSpecials(cs.getName()) %></option>
<% } %></select></td></tr>
<tr><td>New call set's name</td><td><input type="text" name="ncallset" maxlength="20"/></td></tr>
</table>
<input type="submit" value="Add"/> <input type="button" value="Cancel" onclick="window.close();"/>
</form>
</body>
</html>
