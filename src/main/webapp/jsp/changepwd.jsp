<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Call recorder: change password</title></head>
<body>
<h2>Change password</h2>
<% if ("true".equals(request.getAttribute("authfail"))) { %>
<p><b>The password was not changed: the old password is wrong, or the new one is not allowed.</b></p>
<% } %>
<form name="chgpass" method="post" action="cscm">
<input type="hidden" name="cmd" value="chgpass"/>
<table>
<tr><td>Old password</td><td><input type="password" name="eold"/></td></tr>
<tr><td>New password</td><td><input type="password" name="enew"/></td></tr>
</table>
<input type="submit" value="Change"/>
</form>
</body>
</html>
