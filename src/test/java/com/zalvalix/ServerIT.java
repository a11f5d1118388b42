/*
 * Drives the server end to end over HTTP the way the game does. Helpers post Java-serialized
 * values to the save pages, read serialized replies from the opponent, friend-race and inbox
 * pages, and fetch HTML pages with line breaks stripped. Each test saves replays under its own
 * player ids and then checks what those pages return. Two tests also change the datastore directly
 * over JDBC, at the URL in the it.db system property, before calling a cron page.
 */
package com.zalvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norrivel.zalvalix.common.ReplayData;
import com.norrivel.zalvalix.common.ReplayDataPoints;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The web server's jobs, through its real servlets in Jetty and its real datastore. The game's own
 * host names reach the local server through the JVM's proxy settings.
 */
public class ServerIT {
    static final String BASE = "http://racing-server.example/AndroidComms2012/";

    /**
     * Only the player, name, country, car, track and completion time vary; every other field is
     * fixed, so tests can tell replays apart by id and time alone.
     */
    public static ReplayData replay(long playerId, String name, String country, int car, int track, int time) {
        return new ReplayData(1, playerId, name, "comment", "Somewhere", country, 1f, 2f, car, 3, 0, 0, track, time,
                new int[] { 1, 2 }, new ReplayDataPoints());
    }

    /**
     * Values are written in argument order on one ObjectOutputStream. Long and Integer go as raw
     * primitives through writeLong and writeInt, and anything else through writeObject, so the
     * server must read the same types in the same order. Closing the stream ends the request body;
     * the caller reads the response afterwards.
     */
    static HttpURLConnection post(String page, Object... values) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + page).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        ObjectOutputStream oos = new ObjectOutputStream(c.getOutputStream());
        for (Object v : values) {
            if (v instanceof Long) {
                oos.writeLong((Long) v);
            } else if (v instanceof Integer) {
                oos.writeInt((Integer) v);
            } else {
                oos.writeObject(v);
            }
        }
        oos.close();
        return c;
    }

    static String reply(HttpURLConnection c) throws Exception {
        ObjectInputStream ois = new ObjectInputStream(c.getInputStream());
        // The leading empty string makes the two serialized chars join as text; without it, char +
        // char would be summed as an int.
        return "" + ois.readChar() + ois.readChar();
    }

    public static String save(ReplayData rd) throws Exception {
        return reply(post("save.html", rd));
    }

    /**
     * Sends the race being answered (tests pass 0 to start a new one), the friend's id and the car
     * count ahead of the replay, in the order the friend save page reads them.
     */
    public static String saveFriend(long oldRaceId, long friendId, int cars, ReplayData rd) throws Exception {
        return reply(post("saveFriend.html", oldRaceId, friendId, cars, rd));
    }

    static ObjectInputStream get(String page) throws Exception {
        // The ObjectInputStream constructor reads the stream header at once, so the page must
        // answer with a serialized stream.
        return new ObjectInputStream(new URL(BASE + page).openStream());
    }

    /** The opponent's player id and replay, as the game reads them. */
    public static Object[] opponent(int car, int track, String exclude) throws Exception {
        // Best is a bare flag with no value, and Exclude carries the ids exactly as given, such as
        // "201,202". The answer is a long player id followed by a replay object.
        ObjectInputStream ois = get("ReplaysServlet.html?Track=" + track + "&CarType=" + car + "&Best" + (exclude == null ? "" : "&Exclude=" + exclude));
        return new Object[] { ois.readLong(), ois.readObject() };
    }

    /** The friend race id, the sender's car count and replay, or null when there is none. */
    public static Object[] friendRace(long playerId) throws Exception {
        // The player id is the whole query string. Only the reads sit inside the try, so the page
        // has to send a stream header even when there is no race; the missing long then ends in
        // EOFException and null.
        ObjectInputStream ois = get("ReplaysFriendServlet.html?" + playerId);
        try {
            return new Object[] { ois.readLong(), ois.readInt(), ois.readObject() };
        } catch (EOFException e) {
            return null;
        }
    }

    public static int inbox(long playerId) throws Exception {
        // Like the friend page, the inbox count takes the player id as the bare query string and
        // answers with a single int.
        return get("InboxCount.html?" + playerId).readInt();
    }

    public static String page(String url) throws Exception {
        InputStream is = new URL(url).openStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        is.transferTo(bos);
        // Each line break is removed together with the whitespace around it, so HTML fragments
        // match whatever the indentation; spaces within a line stay.
        return bos.toString("UTF-8").replaceAll("\\s*\n\\s*", "");
    }

    @Test
    public void savedRaceIsTheOpponentAndASecondSaveReplacesIt() throws Exception {
        // A player's first save for car 4 on track 0 answers YY, and that replay becomes the
        // opponent.
        assertEquals("YY", save(replay(101, "Ann", "US", 4, 0, 600)));
        Object[] opp = opponent(4, 0, null);
        assertEquals(101L, opp[0]);
        assertEquals("Ann", ((ReplayData) opp[1]).getPlayerName());
        assertEquals(600, ((ReplayData) opp[1]).getTimeCompleted());

        // A slower second save replaces the first replay, but not the high score
        assertEquals("YN", save(replay(101, "Ann", "US", 4, 0, 700)));
        // The opponent is the latest replay, 700, even though it is slower than 600.
        assertEquals(700, ((ReplayData) opponent(4, 0, null)[1]).getTimeCompleted());
        // Bob's 650 does not beat the best of 600, so the second char is N; his 500 does, so it is
        // Y.
        assertEquals("YN", save(replay(102, "Bob", "GB", 4, 0, 650)));
        assertEquals("YY", save(replay(102, "Bob", "GB", 4, 0, 500)));
    }

    @Test
    public void bannedPlayerAndForeignClassesAreRefused() throws Exception {
        assertEquals("YN", save(replay(2306197325244280659L, "Banned", "US", 5, 1, 100)));
        // A File and a list holding a map are serializable but are not replays; the server answers
        // 500 for both.
        assertEquals(500, post("save.html", new File("replay")).getResponseCode());
        assertEquals(500, post("save.html", new ArrayList<Object>(List.of(new HashMap<String, Object>()))).getResponseCode());
        Object[] opp = opponent(5, 1, null);
        // With nothing stored for car 5 on track 1, the page still answers, with id -1 and a
        // replay named No Opponent.
        assertEquals(-1L, opp[0]);
        assertEquals("No Opponent", ((ReplayData) opp[1]).getPlayerName());
    }

    @Test
    public void exclusionsPickAnotherOpponentAndTheFirstExclusionsGoWhenAllAreExcluded() throws Exception {
        save(replay(201, "Fast", "US", 6, 1, 500));
        save(replay(202, "Slow", "US", 6, 1, 600));
        // The faster time, 500 by player 201, is picked first. Excluding 201 gives 202. When every
        // replay is excluded, the earliest entries in the list are dropped, so "201,202" gives 201
        // and "202,201" gives 202.
        assertEquals(201L, opponent(6, 1, null)[0]);
        assertEquals(202L, opponent(6, 1, "201")[0]);
        assertEquals(201L, opponent(6, 1, "201,202")[0]);
        assertEquals(202L, opponent(6, 1, "202,201")[0]);
    }

    @Test
    public void friendRaceIsAnsweredReplacedCountedAndCleanedUp() throws Exception {
        long ann = 301, bob = 302, cat = 303;
        // Old race id 0 starts a race, putting one race in Bob's inbox; the car count 3 comes back
        // with it.
        assertEquals("YN", saveFriend(0, bob, 3, replay(ann, "Ann", "US", 2, 1, 900)));
        assertEquals(1, inbox(bob));
        Object[] race = friendRace(bob);
        assertEquals(3, race[1]);
        assertEquals(ann, ((ReplayData) race[2]).getPlayerId());

        // Bob's answer replaces the race he was sent and waits for Ann
        saveFriend((Long) race[0], ann, 5, replay(bob, "Bob", "GB", 2, 1, 800));
        // The answered race has left Bob's inbox, so his count is 0 and friendRace returns null.
        assertEquals(0, inbox(bob));
        assertNull(friendRace(bob));
        assertEquals(bob, ((ReplayData) friendRace(ann)[2]).getPlayerId());

        // Seven races are sent to Cat, yet the inbox reports 6.
        for (int i = 0; i < 7; i++) {
            saveFriend(0, cat, 1, replay(ann, "Ann", "US", 1, 0, 900 + i));
        }
        assertEquals(6, inbox(cat));

        // Races older than a week go when the clean-up runs
        try (Connection db = DriverManager.getConnection(System.getProperty("it.db"), "sa", "");
                PreparedStatement st = db.prepareStatement("UPDATE DBV2FRIENDREPLAYDATA SET TIMERECORDED = ? WHERE OPPONENTID = ?")) {
            // Backdates the races waiting for Ann to eight days ago, one day past a week, using
            // the server's own day length.
            st.setLong(1, System.currentTimeMillis() - 8 * ScoresMgr.ONE_DAY_IN_MILLISECONDS);
            st.setLong(2, ann);
            st.executeUpdate();
        }
        page("http://racing-server.example/cron/deleteOldFriendRaces");
        assertEquals(0, inbox(ann));
        // Cat's races were not backdated, so all 6 remain.
        assertEquals(6, inbox(cat));
    }

    @Test
    public void highScoresPageShowsScoresDriversAndCountries() throws Exception {
        save(replay(401, "Dora", "US", 8, 0, 901));
        save(replay(401, "Dora", "US", 8, 1, 902));
        save(replay(402, "Emil", "DE", 7, 0, 903));
        String html = page("http://scores.example/highscores.html?id=401");
        // Times show in thirtieths of a second: 901 reads 0:30.03 and 903 reads 0:30.10. The rows
        // for the player given by id=401 carry the highlight class.
        assertTrue(html, html.contains("<tr class=\"highlight\"><td rowspan=\"2\"><img src=\"cars/car_f1_kers.png\" alt=\"car\"></td><td>Speed Trap</td><td>Dora</td><td>0:30.03</td><td><img src=\"flags/flag_US.gif\""));
        assertTrue(html, html.contains("<tr><td rowspan=\"2\"><img src=\"cars/car_f1.png\" alt=\"car\"></td><td>Pit Straight</td><td>Emil</td><td>0:30.10</td>"));
        // Dora holds the best time on two car and track pairs, so her row counts 2 and is
        // highlighted.
        assertTrue(html, html.contains("<tr class=\"highlight\"><td><img src=\"flags/flag_US.gif\" alt=\"flag\"></td><td>Dora</td><td>2</td></tr>"));
        // The code DE is shown by its country name.
        assertTrue(html, html.contains("<td><img src=\"flags/flag_DE.gif\" alt=\"flag\"></td><td>Germany</td>"));
        assertTrue(html, html.contains("Well done Dora"));
    }

    @Test
    public void generatorWalksEveryCarAndTrackAndRefreshesTheHighScore() throws Exception {
        save(replay(501, "Finn", "FI", 1, 1, 800));
        save(replay(501, "Finn", "FI", 1, 1, 900));
        // A high score whose race is gone stays; no placeholder takes its place
        save(replay(502, "Gus", "SE", 3, 1, 700));
        // Deleting Gus's replay directly leaves his high score with no race behind it.
        try (Connection db = DriverManager.getConnection(System.getProperty("it.db"), "sa", "");
                PreparedStatement st = db.prepareStatement("DELETE FROM DBV2REPLAYDATA WHERE PLAYERID = ?")) {
            st.setLong(1, 502);
            st.executeUpdate();
        }
        Pattern step = Pattern.compile("Generated high scores for car (\\d+) on track (\\d+)\\.");
        // The walk is expected to start at car 1, track 0 when this test runs.
        int car = 1, track = 0;
        for (int i = 0; i < 34; i++) {
            Matcher m = step.matcher(page("http://racing-server.example/cron/generateHighScores"));
            assertTrue(m.find());
            assertEquals(car + "," + track, m.group(1) + "," + m.group(2));
            assertTrue(m.find());
            // The second step of each call is always car 3 on track 100 + track % 4, which for
            // tracks 0 and 1 is 100 or 101.
            assertEquals("3," + (100 + track % 4), m.group(1) + "," + m.group(2));
            track = (track + 1) % 2;
            // The car advances only when the track wraps to 0, and 16 % 16 + 1 takes car 16 back
            // to 1. So 34 calls cover all 32 pairs plus car 1 on tracks 0 and 1 again.
            car = track == 0 ? car % 16 + 1 : car;
        }
        String html = page("http://scores.example/highscores.html");
        // Finn's later, slower 900 is what the page shows, as 0:30.00.
        assertTrue(html.contains("<td>Corner Shop</td><td>Finn</td><td>0:30.00</td>"));
        assertTrue(html.contains("<td>Gus</td>"));
        assertFalse(html.contains("No Opponent"));
    }

    @Test
    public void homeAndRaceLinkPages() throws Exception {
        assertTrue(page("http://zalvalix.example/").contains("<h1>ZalvaLix</h1>"));
        // The query string after the home page address is echoed into a link back to that same
        // address.
        assertTrue(page("http://zalvalix.example/?abc").contains("href=\"http://zalvalix.example/?abc\""));
        HttpURLConnection c = (HttpURLConnection) new URL("http://zalvalix.example/flags/flag_-.gif").openConnection();
        assertEquals(200, c.getResponseCode());
        // The version check answers in plain text, not HTML.
        assertFalse(page(BASE + "CheckVersion.html?1").contains("<"));
    }
}
