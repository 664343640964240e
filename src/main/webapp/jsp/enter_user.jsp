<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.velvorix.cscm.admin.UserRec,com.velvorix.util.html.HTMLUtils,com.velvorix.utils.session.SessionState" %>
<%@ taglib uri="/WEB-INF/cscm.tld" prefix="cscm" %>
<%
	// the user to edit (userrec), and whether it is new: editmode new or add adds, edit or set changes
	UserRec user = (UserRec) request.getAttribute("userrec");
	String mode = (String) request.getAttribute("editmode");
	boolean adding = mode == null || mode.equalsIgnoreCase("new") || mode.equalsIgnoreCase("add");
	String mayreplay = (String) request.getAttribute("mayreplay");
	if (mayreplay == null)
		mayreplay = user.getReplayList();
	boolean full = SessionState.getFromSession(session).isFullAdmin();
%>
<html>
<head><title>Call recorder: user</title>
<link rel="stylesheet" type="text/css" href="../scripts/admin.css"/>
<script type="text/javascript" src="../scripts/admin.js"></script>
</head>
<body>
<h3><%= adding ? "New user" : "User " + HTMLUtils.escapeHtmlSpecials(user.getName()) %></h3>
<form name="entry" method="post" action="cscm">
<input type="hidden" name="cmd" value="users"/>
<input type="hidden" name="editmode" value="<%= adding ? "add" : "set" %>"/>
<input type="hidden" name="more" value=""/>
<table cellspacing="0" cellpadding="3">
<cscm:err cols="2"/>
<% if (adding) { %>
<tr><td>User name</td><td><input type="text" name="name" size="30" maxlength="50" value="<%= HTMLUtils.escapeHtmlSpecials(user.getName()) %>"/></td></tr>
<% } else { %>
<tr><td>User name</td><td><%= HTMLUtils.escapeHtmlSpecials(user.getName()) %><input type="hidden" name="name" value="<%= HTMLUtils.escapeHtmlSpecials(user.getName()) %>"/></td></tr>
<% } %>
<% if (full) { %>
<tr><td>Role</td><td><select name="role">
<% for (int r = UserRec.ROLE_FULL_ADMIN; r <= UserRec.ROLE_REPLAY; r++) { %>
<option value="<%= r %>"<%= user.getRole() == r ? " selected" : "" %>><%= UserRec.getRoleName(request, r) %></option>
<% } %>
</select></td></tr>
<% } %>
<tr><td>Comment</td><td><input type="text" name="comment" size="30" maxlength="100" value="<%= HTMLUtils.escapeHtmlSpecials(user.getComment()) %>"/></td></tr>
<tr><td>May replay stations</td><td><input type="text" name="mayreplay" size="30" value="<%= HTMLUtils.escapeHtmlSpecials(mayreplay) %>"/></td></tr>
<tr <cscm:misc what="newrow"/>><td colspan="2"><span class="hint">Station numbers and ranges (e.g. 2000-2099) or owner names, separated by commas.</span></td></tr>
<tr><td>May export</td><td><input type="checkbox" name="export" value="Yes"<%= user.mayExport() ? " checked" : "" %>/></td></tr>
<% if (!adding) { %>
<tr><td>Reset the password</td><td><input type="checkbox" name="resetpassword" value="yes"/></td></tr>
<% } %>
<tr><td colspan="2" align="right"><cscm:bundle root="com.velvorix.cscm.resources.AdminResources">
<a href="javascript:submitblank()"><img border="0" src="../images/close.gif"/><cscm:message key="general.command.close"/></a>,
<% if (adding) { %><a href="javascript:submitmore()"><cscm:message key="general.command.enterandstayopen"/></a>, <% } %>
<a href="javascript:submitkey()"><cscm:message key='<%= adding ? "general.command.enterandclose" : "general.command.enter" %>'/></a>
</cscm:bundle></td></tr>
</table>
</form>
</body>
</html>
