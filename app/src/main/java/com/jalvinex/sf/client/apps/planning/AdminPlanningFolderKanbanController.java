/*
 * Tiles controller for a planning folder kanban tile; perform has an empty body, so nothing is
 * added to the component context, request or response before the tile renders.
 */
package com.jalvinex.sf.client.apps.planning;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class AdminPlanningFolderKanbanController implements Controller
{
    public void perform(ComponentContext componentContext, HttpServletRequest request, HttpServletResponse response,
            ServletContext servletContext) throws ServletException, IOException
    {
    }
}
