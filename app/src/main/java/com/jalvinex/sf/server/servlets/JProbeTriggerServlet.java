/*
 * Answers GET requests by reading the Trigger request parameter and, for each of four exact,
 * case-sensitive values, writing a fixed one-line text message to the response through a matching
 * private helper. Any other value, or a missing parameter, returns without writing a body. No
 * state is shared between requests.
 */
package com.jalvinex.sf.server.servlets;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * JProbe profiling trigger servlet.
 */
public class JProbeTriggerServlet extends HttpServlet
{

    private static final long serialVersionUID = 8654320110200765887L;

    /**
     * @see javax.servlet.Servlet#init(ServletConfig)
     */
    @Override
    public void init(ServletConfig servletConfig) throws ServletException
    {
        // Only delegates, so the container-supplied config stays reachable through the superclass.
        super.init(servletConfig);
    }

    /**
     * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest,
     *      HttpServletResponse)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        String jprobeTrigger = request.getParameter("Trigger");
        // Comparing against the literal first means a null parameter cannot throw; a request
        // without Trigger falls through all four tests.
        if ("Snapshot".equals(jprobeTrigger))
        {
            snapshot(response);
        }
        else if ("Resume".equals(jprobeTrigger))
        {
            resume(response);
        }
        else if ("Clear".equals(jprobeTrigger))
        {
            clear(response);
        }
        else if ("Pause".equals(jprobeTrigger))
        {
            pause(response);
        }
    }

    /**
     * Each helper obtains the writer and prints its message; an IOException from getWriter is
     * caught and dropped, so the caller sees no error and the body stays empty.
     */
    private void snapshot(HttpServletResponse response)
    {
        try
        {
            PrintWriter out = response.getWriter();

            out.print("Snapshot trigger for JProbe!");
        }
        catch (IOException e)
        {
        }
    }

    private void resume(HttpServletResponse response)
    {
        try
        {
            PrintWriter out = response.getWriter();

            out.print("Resume trigger for JProbe!");
        }
        catch (IOException e)
        {
        }
    }

    private void clear(HttpServletResponse response)
    {
        try
        {
            PrintWriter out = response.getWriter();

            out.print("Clear trigger for JProbe!");
        }
        catch (IOException e)
        {
        }
    }

    private void pause(HttpServletResponse response)
    {
        try
        {
            PrintWriter out = response.getWriter();

            out.print("Pause trigger for JProbe!");
        }
        catch (IOException e)
        {
        }
    }
}
