<%@ page contentType="text/html;charset=UTF-8" import="com.zalvalix.*" %>
<% HighScores scores = (HighScores) request.getAttribute("TAG_HIGH_SCORES"); %>
<!DOCTYPE html>
<html>
<head>
<title>ZalvaLix high scores</title>
<style>
table { border-collapse: collapse; }
td, th { border: 1px solid #999; padding: 2px 6px; }
tr.highlight td { background: #ffe680; }
</style>
</head>
<body>
<h1>ZalvaLix high scores</h1>
<% if (scores.bestDriverName != null) { %>
<p>Well done <%= scores.bestDriverName %>, you hold a high score!</p>
<% } %>
<table id="highscores">
<tr><th>Car</th><th>Track</th><th>Driver</th><th>Time</th><th>Country</th></tr>
<% for (HighScoreData row : scores.allHighScores) { %>
<tr<%= row.highlight ? " class=\"highlight\"" : "" %>>
<% if (row.carImg != null) { %>
<td rowspan="<%= row.numTracks %>"><img src="<%= row.carImg %>" alt="car"><% if (row.finishFlag != null) { %><img src="<%= row.finishFlag %>" alt="finished"><% } %></td>
<% } %>
<td><%= row.trackName %></td><td><%= row.playerName %></td><td><%= row.timeCompletedStr %></td><td><img src="<%= row.countryFlagImg %>" alt="flag"></td>
</tr>
<% } %>
</table>
<h2>Top drivers</h2>
<table id="topdrivers">
<% for (TopDriver driver : scores.topDrivers) { %>
<tr<%= driver.highlight ? " class=\"highlight\"" : "" %>><td><img src="<%= driver.countryFlagImg %>" alt="flag"></td><td><%= driver.name %></td><td><%= driver.numTopScores %></td></tr>
<% } %>
</table>
<h2>Top countries</h2>
<table id="topcountries">
<% for (TopCountry country : scores.topCountries) { %>
<tr<%= country.highlight ? " class=\"highlight\"" : "" %>><td><img src="<%= country.countryFlagImg %>" alt="flag"></td><td><%= country.country %></td><td><%= country.numTopScores %></td></tr>
<% } %>
</table>
</body>
</html>
