/*
 * Tiles controller that prepares the predecessor and successor task lists for the dependencies
 * page of the object named by the request path. perform resolves that path to an object key, finds
 * the edit.edit operation on the object's type, and hands both to prepareDependenciesData. That
 * method fills the request attributes the page reads: the source key, the two data lists, the
 * current path and whether the user may add dependencies. A list already present in the request
 * under the same attribute name is reused rather than fetched again.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.taskmgr.TaskList;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Builds the data list and does other processing for the PLAN/dependencies page.
 */
public class DependenciesController implements Controller
{
  final private static Logger smLogger = Logger.getLogger(DependenciesController.class);
  /**
   * These request attribute names are used both to look for lists set by earlier components and as
   * the names the lists are prepared under.
   */
  public static final String PREDECESSOR_LIST = "predecessorList";
  public static final String SUCCESSOR_LIST = "successorList";

  /**
   * @see org.apache.struts.tiles.Controller#perform(org.apache.struts.tiles.ComponentContext,
   *      javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse,
   *      javax.servlet.ServletContext)
   */
  public void perform(ComponentContext tileContext, HttpServletRequest request,
      HttpServletResponse response, ServletContext servletContext) throws ServletException,
      IOException
  {
    // The session key is read from the HTTP session here, while prepareDependenciesData reads it
    // from the request itself.
    UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
    Path path = RequestUtil.getRequestPath(request);
    try
    {
      // Resolving the path is the first service call; an invalid path or a missing object is
      // rethrown below as SfSystemException.
      ObjectKey objectKey = getCoreService().getObjectKey(path, new UserSessionKey[] { sessionKey });

      ObjectType objectType = objectKey.getObjectType();
      // The same edit.edit operation of the object's own type is used both as the permission for
      // adding dependencies and for the hasEditPermission flag.
      Operation operation = objectType.findOperationByName("edit.edit");

      prepareDependenciesData(request, objectKey, operation);

      // TODO Do we need to take a tiles variable to specify the operation?
      request.setAttribute("hasEditPermission", AccessControl.hasPermission(request, operation));

      // Disable filtering since it is not used on this page.
      FilterManager.disableFiltering(request);
    }
    catch (InvalidPathException e)
    {
      throw new SfSystemException(e);
    }
    catch (NoSuchObjectException e)
    {
      throw new SfSystemException(e);
    }
    catch (Exception e)
    {
      // Any other failure, including a permission denial while listing tasks, is only logged, so
      // the page still renders with whatever attributes were set before the failure.
      smLogger.error(e.getMessage(), e);
    }
  }

  /**
   * Puts the predecessor and successor lists and related flags into the request.
   * 
   * @param sourceKey
   * @param addDependency
   *          permission required to add dependency from this to other objects.
   * @throws NoSuchObjectException
   * @throws RBACPermissionDeniedException
   */
  private static void prepareDependenciesData(HttpServletRequest request, ObjectKey sourceKey,
      Operation addDependency) throws NoSuchObjectException, RBACPermissionDeniedException
  {
    // The source key is stored before any service call, so it is present even if listing the tasks
    // fails.
    request.setAttribute("sourceKey", sourceKey);

    TaskService taskMgr = ServiceUtil.getTaskService();
    // A list another component already put in the request is kept; only a missing list leads to a
    // service call under the current session key.
    TaskList predecessorList = (TaskList) request.getAttribute(PREDECESSOR_LIST);
    TaskList successorList = (TaskList) request.getAttribute(SUCCESSOR_LIST);
    if (predecessorList == null)
    {
      predecessorList = taskMgr.listPredecessorTasks(sourceKey, new UserSessionKey[] { SessionManager
          .getUserSessionKey(request) });
    }
    if (successorList == null)
    {
      successorList = taskMgr.listSuccessorTasks(sourceKey, new UserSessionKey[] { SessionManager
          .getUserSessionKey(request) });
    }
    // Both lists are prepared under the taskmgr namespace with their attribute names, and the page
    // looks them up by those same names.
    DataListUtil.prepareDataList(request, "taskmgr", PREDECESSOR_LIST,
        (DataList) predecessorList);
    DataListUtil.prepareDataList(request, "taskmgr", SUCCESSOR_LIST,
        (DataList) successorList);

    // path of the current task
    request.setAttribute("thisTaskPath", RequestUtil.getRequestPath(request));

    // boolean for whether or not the user can add dependencies
    Boolean canAddDependency = AccessControl.hasPermission(request, addDependency);
    // The flag is stored as a Boolean attribute that the page checks before offering to add a
    // dependency.
    request.setAttribute("canAddDependency", canAddDependency);
  }

  private static CoreService getCoreService()
  {
    return ServiceUtil.getCoreService();
  }
}
