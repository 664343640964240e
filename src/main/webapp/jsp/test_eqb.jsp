<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/cscm.tld" prefix="cscm" %>
<%-- TestServlet's pseudo-controller for Quality monitoring: the recorder (setting quality.url) connects to
     the test socket on the port shown; accept takes its link, each form sends one command, and
     what the recorder sent is shown, a message a line --%>
<html>
<head><title>Call recorder: Quality monitoring controller</title>
<link rel="stylesheet" type="text/css" href="../scripts/admin.css"/>
</head>
<body>
<%@ include file="menu.jspf" %>
<h2>Quality monitoring controller on port <%= request.getAttribute("port") %></h2>
<table cellspacing="0" cellpadding="3"><cscm:err cols="1"/></table>
<p><a href="test?test=accept&amp;page=test_eqb">Accept the recorder's link</a> |
<a href="test?page=test_eqb">Refresh</a> | <a href="test?test=reseteqb&amp;page=test_eqb">Clear</a> | <a href="test">Tests</a></p>
<table cellspacing="0" cellpadding="3">
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="eqb"/><input type="hidden" name="page" value="test_eqb"/><input type="text" name="command" value="1 HELLO" size="22"/> RECORD <input type="text" name="record" size="8"/> REPLAY <input type="text" name="replay" size="8"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="eqb"/><input type="hidden" name="page" value="test_eqb"/><input type="text" name="command" value="1 SERVICEOBSERVE ON" size="22"/> IC <input type="text" name="soonic" size="8"/> TARGET <input type="text" name="sotarget" size="8"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="eqb"/><input type="hidden" name="page" value="test_eqb"/><input type="text" name="command" value="1 SERVICEOBSERVE OFF" size="22"/> IC <input type="text" name="sooffic" size="8"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="eqb"/><input type="hidden" name="page" value="test_eqb"/><input type="text" name="command" value="1 START" size="22"/> IC <input type="text" name="startic" size="8"/> FILEROOT <input type="text" name="fileroot" size="8"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="eqb"/><input type="hidden" name="page" value="test_eqb"/><input type="text" name="command" value="1 STOP" size="22"/> IC <input type="text" name="stopic" size="8"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="eqb"/><input type="hidden" name="page" value="test_eqb"/><input type="text" name="command" value="1 CALL ON" size="22"/> IC <input type="text" name="callonic" size="8"/> DIGITS <input type="text" name="digits" size="8"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="eqb"/><input type="hidden" name="page" value="test_eqb"/><input type="text" name="command" value="1 CALL OFF" size="22"/> IC <input type="text" name="calloffic" size="8"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="eqb"/><input type="hidden" name="page" value="test_eqb"/><input type="text" name="command" value="1 PLAY ON" size="22"/> IC <input type="text" name="playonic" size="8"/> FILE <input type="text" name="file" size="8"/> OFFSET <input type="text" name="offset" size="8"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="eqb"/><input type="hidden" name="page" value="test_eqb"/><input type="text" name="command" value="1 PLAY OFF" size="22"/> IC <input type="text" name="playoffic" size="8"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="eqb"/><input type="hidden" name="page" value="test_eqb"/><input type="text" name="command" value="1 MONITOR ON" size="22"/> IC <input type="text" name="mononic" size="8"/> MC <input type="text" name="monitoredic" size="8"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="eqb"/><input type="hidden" name="page" value="test_eqb"/><input type="text" name="command" value="1 MONITOR OFF" size="22"/> IC <input type="text" name="monoffic" size="8"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="eqb"/><input type="hidden" name="page" value="test_eqb"/><input type="text" name="command" value="1 PAUSE" size="22"/> IC <input type="text" name="pauseic" size="8"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="eqb"/><input type="hidden" name="page" value="test_eqb"/><input type="text" name="command" value="1 RESUME" size="22"/> IC <input type="text" name="resumeic" size="8"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="eqb"/><input type="hidden" name="page" value="test_eqb"/><input type="text" name="command" value="1 RESET" size="22"/> IC <input type="text" name="resetic" size="8"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="eqb"/><input type="hidden" name="page" value="test_eqb"/><input type="text" name="command" value="1 SHUTDOWN" size="22"/> REASON <input type="text" name="reason" size="8"/> <input type="submit" value="Send"/></form></td></tr>
<tr><td><form method="post" action="test"><input type="hidden" name="test" value="eqb"/><input type="hidden" name="page" value="test_eqb"/><input type="text" name="command" value="1 BYE" size="22"/> <input type="submit" value="Send"/></form></td></tr>
</table>
<h3>Received</h3>
<div id="incoming"><%= request.getAttribute("incoming") %></div>
</body>
</html>
