/*
 * Routes GET requests to one of two JSP pages. A request with any parameter forwards to the link
 * page with a link built from that parameter's name. A request without parameters shows the index
 * page.
 */
package com.zalvalix;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MainServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest pReq, HttpServletResponse pResp) throws ServletException, IOException {
		/*
		 * If a parameter was given, show a link page for it,
		 * otherwise show the index page
		 */
		Enumeration params = pReq.getParameterNames();
		if (params.hasMoreElements()) {
			// Only the first parameter name is used and its value is ignored; the link is the
			// fixed base with that name appended as the query string.
			pReq.setAttribute("TAG_LINK", "http://zalvalix.example/?"+params.nextElement().toString());
			pReq.getRequestDispatcher("/link.jsp").forward(pReq, pResp);
		}
		else{
			pReq.getRequestDispatcher("/index.jsp").forward(pReq, pResp);
		}
	}

	/**
	 * Defers to HttpServlet's default POST handling, which reports the method as unsupported.
	 */
	@Override
	protected void doPost(HttpServletRequest pReq, HttpServletResponse pResp) throws ServletException, IOException {
		super.doPost(pReq, pResp);
	}

}
