<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Call recorder: sign in</title></head>
<body>
<h2>Call recorder</h2>
<% if ("true".equals(request.getAttribute("authfail"))) { %>
<p><b>Sign-in failed: unknown user, or wrong password.</b></p>
<% } %>
<form name="login" method="post" action="cscm">
<input type="hidden" name="cmd" value="login"/>
<input type="hidden" name="token" value="<%= session.getAttribute("token") %>"/>
<table>
<tr><td>User name</td><td><input type="text" name="username"/></td></tr>
<tr><td>Password</td><td><input type="password" name="epassword"/></td></tr>
<tr><td>Telephone number</td><td><input type="text" name="telnumber"/></td></tr>
</table>
<input type="submit" value="Sign in"/>
</form>
<p><a href="cscm?cmd=licenseterms">Licence terms</a></p>
</body>
</html>
