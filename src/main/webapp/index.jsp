<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>ZalvaLix</title></head>
<body>
<h1>ZalvaLix</h1>
<p>A racing game for Android phones: race the saved runs of players around the world, race your friends, and try to win every car.</p>
<p><a href="highscores.html">High scores</a></p>
</body>
</html>
