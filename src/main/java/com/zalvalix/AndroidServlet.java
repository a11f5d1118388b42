/*
 * Serves the game client over HTTP, using Java object serialization in both directions. GET
 * requests are routed by a marker substring in the request URI to one of four branches: a version
 * check that is only logged, a lookup of a stored race to race against, a lookup of a friend's
 * race, or an inbox count. Each branch reads request parameters, asks ScoresMgr for the data and
 * writes it as a serialized stream. POST requests carry a serialized race that is read through a
 * stream resolving only classes accepted by isAcceptedClassName, saved through ScoresMgr, and
 * answered with two status chars. The client must write and read fields in exactly the order these
 * methods use.
 */
package com.zalvalix;

import com.norrivel.zalvalix.common.ReplayData;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet that handles the requests of the game client.
 */
@SuppressWarnings("serial")
public class AndroidServlet extends HttpServlet {
    /**
     * Generic serialVersion ID.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Version number sent to the client.
     */
    public static final int VERSION_NUMBER_TO_SEND_TO_CLIENT = 0;
    /**
     * The log object.
     */
    private final static Logger log = Logger.getLogger(AndroidServlet.class.getName());

    /**
     * Get can be a version check that is only logged, a request for a saved race to race against,
     * a request for a friend's race, or a query for the inbox count.
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
    {
        // The URI checks are tried in order and use substring matching, so a URI holding two
        // markers goes to the first branch that matches, and a URI holding none runs no branch and
        // writes nothing.
        String url = request.getRequestURI();
        if (url.indexOf("CheckVersion.html") != -1)
        {
            @SuppressWarnings("rawtypes")
            Enumeration paramVal = request.getParameterNames();
            while (paramVal.hasMoreElements())
            {
                String version = paramVal.nextElement().toString();
                // The version arrives as a parameter name, not a value, so each name is logged
                // as-is; for example, CheckVersion.html?12 logs "User logged on 12".
                log.fine("User logged on " + version + " " + new Date()); 
            }

            // Closing the writer at once sends an empty body.
            response.getWriter().close();
        }
        else if (url.indexOf("ReplaysServlet.html") != -1)
        {
            Vector<Long> excludePlayers = new Vector<Long>(10);
            // Both ints stay -1 when their parameter is absent or not an integer, because the
            // catches below swallow the parse failure.
            int carType = -1;
            int trackNum = -1;
            boolean raceTheBest = false;
            @SuppressWarnings("rawtypes")
            Enumeration paramVal = request.getParameterNames();
            while (paramVal.hasMoreElements())
            {
                Object paramObj = paramVal.nextElement();
                if (paramObj != null && paramObj instanceof String)
                {
                    String param = (String)paramObj;
                    if (param.equals("Track"))
                    {
                        try
                        {
                            trackNum = Integer.parseInt(request.getParameter(param));
                        }
                        catch(Throwable e)
                        {
                            // Didn't get a valid value
                        }
                    }
                    else if (param.equals("CarType"))
                    {
                        try
                        {
                            carType = Integer.parseInt(request.getParameter(param));
                        }
                        catch(Throwable e)
                        {
                            // Didn't get a valid value
                        }
                    }
                    else if (param.equals("Best"))
                    {
                        // Only the presence of Best matters; its value is never read, so
                        // Best=false still sets this to true.
                        raceTheBest = true;
                    }
                    else if (param.equals("Exclude"))
                    {
                        try
                        {
                            // The value is a comma-separated list of player ids, and each piece is
                            // parsed on its own so one bad piece does not drop the others. Zero
                            // and negative ids are skipped, so "5,abc,-3,7" gives [5, 7].
                            String[] excludeStrs = request.getParameter(param).split(",");
                            for (int i = 0; i < excludeStrs.length; i++)
                            {
                                try
                                {
                                    long val = Long.parseLong(excludeStrs[i]);
                                    if (val > 0)
                                    {
                                        excludePlayers.add(val);
                                    }
                                }
                                catch(Throwable e)
                                {
                                    // Didn't get a valid value
                                }
                            }
                        }
                        catch(Throwable e)
                        {
                            // Didn't get a valid value
                        }
                    }
                }
            }

            final ServletOutputStream sos = response.getOutputStream();
            // Creating the ObjectOutputStream writes the serialization header at once, so the
            // client gets a header followed by nothing when no opponent is found.
            final ObjectOutputStream oos = new ObjectOutputStream(sos);

            DBv2ReplayData data = ScoresMgr.getPinkSlipOpponent(carType, trackNum, raceTheBest, excludePlayers);
            if (data != null)
            {
                // The player id is written as a long before the replay object, and the client has
                // to read them in that order.
                oos.writeLong(data.getPlayerId());
                oos.writeObject(data.getReplayData());
            }

            oos.flush();
            oos.close();
            sos.close();
        }
        else if (url.indexOf("ReplaysFriendServlet.html") != -1)
        {
            // The player id is taken from the first parameter name that parses as a long, as in
            // ReplaysFriendServlet.html?42. Names that do not parse are skipped, and the id stays
            // 0 if none parses.
            long playerId = 0;
            @SuppressWarnings("rawtypes")
            Enumeration paramVal = request.getParameterNames();
            while (paramVal.hasMoreElements())
            {
                Object paramObj = paramVal.nextElement();
                if (paramObj == null || !(paramObj instanceof String))
                {
                    continue;
                }

                try
                {
                    playerId = Long.parseLong((String)paramObj);
                }
                catch(Throwable e)
                {
                    continue;
                }
                // Stopping at the first valid id means any later numeric names are ignored.
                break;
            }

            final ServletOutputStream sos = response.getOutputStream();
            final ObjectOutputStream oos = new ObjectOutputStream(sos);

            DBv2FriendReplayData data = ScoresMgr.getFriendRacePinkSlipOpponent(playerId);
            if (data != null)
            {
                // The reply order is id, then the int car count, then the replay object, and it
                // must match the client's reads.
                oos.writeLong(data.getId());
                oos.writeInt(data.getOpponentCarsOwned());
                oos.writeObject(data.getReplayData());
            }

            oos.flush();
            oos.close();
            sos.close();
        }
        else if (url.indexOf("InboxCount.html") != -1)
        {
            // The player id is found as in the friend-race branch: it is the first parameter name
            // that parses as a long, or 0 when none does.
            long playerId = 0;
            @SuppressWarnings("rawtypes")
            Enumeration paramVal = request.getParameterNames();
            while (paramVal.hasMoreElements())
            {
                Object paramObj = paramVal.nextElement();
                if (paramObj == null || !(paramObj instanceof String))
                {
                    continue;
                }

                try
                {
                    playerId = Long.parseLong((String)paramObj);
                }
                catch(Throwable e)
                {
                    continue;
                }
                break;
            }

            final ServletOutputStream sos = response.getOutputStream();
            final ObjectOutputStream oos = new ObjectOutputStream(sos);

            // The count is written whether or not a valid id was found, so the client can always
            // expect one int after the stream header.
            int inboxCount = ScoresMgr.getInboxCount(playerId);
            oos.writeInt(inboxCount);

            oos.flush();
            oos.close();
            sos.close();
        }
    }

    /**
     * Post is the command used by the client to save a race.
     * {@inheritDoc}
     */
    @Override
    protected void doPost(final HttpServletRequest pReq, final HttpServletResponse pResp) throws ServletException, IOException
    {
        final String contentType = pReq.getContentType();
        // The no-cache header keeps the per-request save reply from being reused by caches.
        pResp.setHeader("Cache-control", "no-cache");

        boolean newHighScore = false;
        String errorMsg = null;

        // Only octet-stream bodies are parsed, and startsWith also admits suffixes such as
        // parameters. A missing or different content type skips reading and sends 'N' as the first
        // reply char.
        if ((contentType != null) && contentType.startsWith("application/octet-stream"))
        {
            boolean isPrivateRace = false;
            try
            {
                // A saveFriend.html URI changes the wire format, because three numbers come before
                // the replay object.
                if (pReq.getRequestURI().indexOf("saveFriend.html") != -1)
                {
                    isPrivateRace = true;
                }

                final ServletInputStream sis = pReq.getInputStream();
                // Constructing this stream reads the serialization header from the request body.
                // resolveClass runs for each class descriptor in the stream, so rejecting a name
                // here stops deserialization before that class is loaded.
                final ObjectInputStream ois = new ObjectInputStream(sis)
                {
                    @Override
                    protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException
                    {
                        if (!isAcceptedClassName(desc.getName()))
                        {
                            // InvalidClassException is an IOException, so neither catch below
                            // handles it; it leaves doPost through its throws clause, and no Y/N
                            // reply is written.
                            throw new InvalidClassException(desc.getName(), "Unexpected class in replay data");
                        }
                        return super.resolveClass(desc);
                    }
                };

                long oldRaceId = 0;
                long friendId = 0;
                int friendCars = 0;

                if (isPrivateRace)
                {
                    // These three numbers must be read in this order, before the object: old race
                    // id, friend id, friend car count.
                    oldRaceId = ois.readLong();
                    friendId = ois.readLong();
                    friendCars = ois.readInt();
                }

                Object dataObj = ois.readObject();
                // A readable object of any other type is ignored, and no save happens. errorMsg
                // stays null, so the reply still begins with 'Y'.
                if (dataObj instanceof ReplayData)
                {
                    final ReplayData data = (ReplayData)dataObj;
                    if (isPrivateRace)
                    {
                        log.info("Save private race in car " + data.getCarType() + " on track " +
                                data.getTrackNum() + " for " + data.getPlayerName());
                        ScoresMgr.savePinkSlipFriendData(data, oldRaceId, friendId, friendCars);
                    }
                    else
                    {
                        // Saves from this banned player id are refused
                        if (data.getPlayerId() != 2306197325244280659L)
                        {
                            log.info("Save car " + data.getCarType() + " on track " +
                                    data.getTrackNum() + " for " + data.getPlayerName());
                            // Only this path can set newHighScore, so private races always get 'N'
                            // as the second reply char. The caller's remote address is passed
                            // along with the race.
                            newHighScore = ScoresMgr.savePinkSlipData(pReq.getRemoteAddr(), data); 
                        }
                        else
                        {
                            log.warning("Banned user <" + data.getPlayerName() + "> trying to save.");
                        }
                    }
                }
            }
            catch(SocketTimeoutException socketTimeout)
            {
                // A read timeout becomes an 'N' reply instead of an exception thrown out of
                // doPost.
                errorMsg = "SocketTimeoutException on save.";
            }
            catch(ClassNotFoundException e)
            {
                log.warning("ClassNotFoundException on save.");
                e.printStackTrace();
                // The exception's class name and message become the error text that is logged
                // before the 'N' reply.
                errorMsg = e.getClass().getName() + ": " + e.getMessage();
            }
        }
        else
        {
            // For example, a text/plain upload logs this line followed by "ENCTYPE set =
            // text/plain", and a missing type logs "null".
            errorMsg = "Ilegal ENCTYPE : must be application/octet-stream\n";
            errorMsg += "ENCTYPE set = " + contentType;
        }

        // Reply with 'Y', or 'N' when the race could not be read, then 'Y' or 'N' for whether this was a new high score.
        pResp.setContentType("text/html");
        // Despite the text/html content type, the body is a serialization header followed by two
        // chars read with readChar.
        final ObjectOutputStream oos = new ObjectOutputStream(pResp.getOutputStream());
        // The first char only reports whether an error was recorded, not whether anything was
        // saved.
        if (errorMsg == null)
        {
            oos.writeChar('Y');
        }
        else
        {
            log.warning(errorMsg);
            oos.writeChar('N');
        }
        if (newHighScore)
        {
            oos.writeChar('Y');
        }
        else
        {
            oos.writeChar('N');
        }
        oos.flush();
        oos.close();
    }

    /**
     * Whether a class named in an uploaded replay stream may be loaded.
     */
    private static boolean isAcceptedClassName(final String name)
    {
        // For example, "[[Lcom.a.B;" loses two '[' to become "Lcom.a.B;", is then unwrapped to
        // "com.a.B", and is finally tested against the package prefix.
        String n = name;
        boolean isArray = false;
        // Each leading '[' marks one array dimension and is stripped.
        while (n.startsWith("["))
        {
            n = n.substring(1);
            isArray = true;
        }
        if (isArray)
        {
            // A single char left after stripping is a primitive element code, so arrays such as
            // "[B" or "[[I" are accepted without the package test.
            if (n.length() == 1)
            {
                return true;
            }
            // Object arrays wrap the element class as L...;, so "[Lx.Y;" is reduced to "x.Y".
            if (n.startsWith("L") && n.endsWith(";"))
            {
                n = n.substring(1, n.length() - 1);
            }
        }
        final String replayName = ReplayData.class.getName();
        // The prefix keeps its trailing dot, so ReplayData's package and its subpackages match,
        // but a longer sibling name does not. Plain classes outside that package, such as
        // java.lang.String, are rejected, and so are arrays of them.
        final String replayPackage = replayName.substring(0, replayName.lastIndexOf('.') + 1);
        return n.startsWith(replayPackage);
    }
}
