<%@ page contentType="text/html;charset=UTF-8" %>
<% String link = (String) request.getAttribute("TAG_LINK"); %>
<!DOCTYPE html>
<html>
<head><title>ZalvaLix race link</title></head>
<body>
<h1>A friend has challenged you to a ZalvaLix race</h1>
<p>Copy this link, then open ZalvaLix on your phone and press Race a Friend:</p>
<p><a id="link" href="<%= link %>"><%= link %></a></p>
</body>
</html>
