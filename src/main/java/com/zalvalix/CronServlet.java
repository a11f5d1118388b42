package com.zalvalix;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet run by a cron job to clean up old friend races.
 */
@SuppressWarnings("serial")
public class CronServlet extends HttpServlet
{
    /**
     * Generic serialVersion ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
    {
        // Clean up old friend races
        ScoresMgr.deleteOldFriendRaces();
    }
}
