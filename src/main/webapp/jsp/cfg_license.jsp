<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/cscm.tld" prefix="cscm" %>
<html>
<head><title>Call recorder: licence</title></head>
<body>
<%@ include file="menu.jspf" %>
<h2>Licence</h2>
<table>
<tr><td>Serial number</td><td><cscm:license field="SerialNumber"/></td></tr>
<tr><td>Computer key</td><td><cscm:license field="LicGenKey"/></td></tr>
</table>
<h3>Licensed features</h3>
<table>
<cscm:iteratetokens><tr <cscm:token field="Class"/>><td><cscm:token field="Desc"/></td><td><cscm:token field="Value"/></td></tr></cscm:iteratetokens>
</table>
<table><cscm:err cols="1"/></table>
<form name="licenseform" method="post" action="cscm">
<input type="hidden" name="cmd" value="license"/>
<input type="hidden" name="editmode" value="set"/>
Licence key <input type="text" name="licensekey" size="40"/>
<input type="submit" value="Enter key"/>
</form>
<form name="trialform" method="post" action="cscm">
<input type="hidden" name="cmd" value="license"/>
<input type="hidden" name="editmode" value="trial"/>
<input type="submit" value="Start the trial licence"/>
</form>
<p><a href="cscm?cmd=licenseterms">Licence terms</a></p>
</body>
</html>
