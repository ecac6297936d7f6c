/*
 * Tiles controller for one dependency table. It reads the list name from the tile's listName
 * attribute, fetches the TaskList stored in the request under that name plus the suffix Page, and
 * puts it back in the request as list for the table to render.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.taskmgr.TaskList;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Builds the data list for the task Dependency table.
 */
public class DependencyTableController implements Controller
{
  final private static Logger smLogger = Logger.getLogger(DependencyTableController.class);

  /**
   * @see org.apache.struts.tiles.Controller#perform(org.apache.struts.tiles.ComponentContext,
   *      javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse,
   *      javax.servlet.ServletContext)
   */
  public void perform(ComponentContext tileContext, HttpServletRequest request,
      HttpServletResponse response, ServletContext servletContext) throws ServletException,
      IOException
  {
    try
    {
      String listName = (String) tileContext.getAttribute("listName");
      // For example, listName predecessorList reads predecessorListPage; if that attribute is
      // absent, list is set to null, and a missing listName makes the key nullPage.
      TaskList listpage = (TaskList) request.getAttribute(listName + "Page");
      request.setAttribute("list", listpage);
    }
    catch (InvalidPathException e)
    {
      throw new SfSystemException(e);
    }
    catch (Exception e)
    {
      // Other exceptions, such as a ClassCastException when the stored object is not a TaskList,
      // are logged, and the tile renders without a list.
      smLogger.error(e.getMessage(), e);
    }
  }
}
