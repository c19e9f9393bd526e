<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
<h1>Alert</h1>
<p>${message}</p>
</body>
</html>
