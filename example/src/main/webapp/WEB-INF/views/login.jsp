<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
<h1>Login</h1>
<p>${message}</p>
<p>returnURL: ${returnURL}</p>
</body>
</html>
