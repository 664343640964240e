<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Call recorder</title>
<script type="text/javascript">
// a popup closes itself and shows its result in the page that opened it
if (window.opener && !window.opener.closed) {
	window.opener.location.reload();
	window.close();
}
</script>
</head>
<body>
<p>Done. <a href="cscm?cmd=intro">Back to the menu</a></p>
</body>
</html>
