<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/cscm.tld" prefix="cscm" %>
<%-- TestServlet's pseudo-controller for Unify: the recorder (setting calls.controllerurls) connects to
     the test socket on the port shown; accept takes its link, each form sends one command, and
     what the recorder sent is shown, a message a line --%>
<html>
<head><title>Call recorder: Unify controller</title>
<link rel="stylesheet" type="text/css" href="../scripts/admin.css"/>
</head>
<body>
<%@ include file="menu.jspf" %>
<h2>Unify controller on port <%= request.getAttribute("port") %></h2>
<table cellspacing="0" cellpadding="3"><cscm:err cols="1"/></table>
<p><a href="test?test=accept&amp;page=test_unify">Accept the recorder's link</a> |
<a href="test?page=test_unify">Refresh</a> | <a href="test?test=resetunify&amp;page=test_unify">Clear</a> | <a href="test">Tests</a></p>
<table cellspacing="0" cellpadding="3">
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="unify"/><input type="hidden" name="page" value="test_unify"/><input type="text" name="command" value="1 HELLO" size="22"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="unify"/><input type="hidden" name="page" value="test_unify"/><input type="text" name="command" value="1 PING" size="22"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="unify"/><input type="hidden" name="page" value="test_unify"/><input type="text" name="command" value="1 START" size="22"/> STN <input type="text" name="startstn" size="8"/> SSC <input type="text" name="startssc" size="8"/> XML <input type="text" name="startxml" size="8"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="unify"/><input type="hidden" name="page" value="test_unify"/><input type="text" name="command" value="1 STOP" size="22"/> STN <input type="text" name="stopstn" size="8"/> XML <input type="text" name="stopxml" size="8"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="unify"/><input type="hidden" name="page" value="test_unify"/><input type="text" name="command" value="1 BREAK" size="22"/> STN <input type="text" name="breakstn" size="8"/> XML <input type="text" name="breakxml" size="8"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="unify"/><input type="hidden" name="page" value="test_unify"/><input type="text" name="command" value="1 TAG" size="22"/> STN <input type="text" name="tagstn" size="8"/> INUM <input type="text" name="taginum" size="8"/> XML <input type="text" name="tagxml" size="8"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="unify"/><input type="hidden" name="page" value="test_unify"/><input type="text" name="command" value="3 PAUSE" size="22"/> STN <input type="text" name="pausestn" size="8"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="unify"/><input type="hidden" name="page" value="test_unify"/><input type="text" name="command" value="3 RESUME" size="22"/> STN <input type="text" name="resumestn" size="8"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="unify"/><input type="hidden" name="page" value="test_unify"/><input type="text" name="command" value="1 HANGUP" size="22"/> STN <input type="text" name="hangupstn" size="8"/> XML <input type="text" name="hangupxml" size="8"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="unify"/><input type="hidden" name="page" value="test_unify"/><input type="text" name="command" value="1 FALLBACK ON" size="22"/> STN <input type="text" name="fbonstn" size="8"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="unify"/><input type="hidden" name="page" value="test_unify"/><input type="text" name="command" value="1 FALLBACK OFF" size="22"/> STN <input type="text" name="fboffstn" size="8"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="unify"/><input type="hidden" name="page" value="test_unify"/><input type="text" name="command" value="1 REQUEST ACTIVITY ON" size="22"/> STN <input type="text" name="actonstn" size="8"/> TARGET <input type="text" name="sotarget" size="8"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="unify"/><input type="hidden" name="page" value="test_unify"/><input type="text" name="command" value="1 BYE" size="22"/> <input type="submit" value="Send"/></form></td></tr>
</table>
<h3>Received</h3>
<div id="incoming"><%= request.getAttribute("incoming") %></div>
</body>
</html>
