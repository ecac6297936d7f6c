package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataListComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * A util class for doing My Monitoring Settings actions
 *
 */
public class MyMonitoringSettingsUtil {

  public static final String PROJECT_LIST = "projectList";

  public static final String PROJECT_LIST_LAST_ACCESS = "lastAccessedTimeProjectList";

  private static final Logger smLogger = Logger.getLogger(MyMonitoringSettingsUtil.class);

  /**
   * Get the user's list of projects and set as the PROJECT_LIST attribute. In this function,
   * there is also a check of whether the selected project exists in the project list and returned as the
   * boolean return value. If checkSelectedProjectPath is false, this check isn't done and true is returned
   *
   *
   * @param sessionKey The user's session key
   * @param request The request to update
   * @param username The username to fetch project list for
   * @param checkSelectedProjectPath Should the selected project be checked in the list being fetched?
   * @return Boolean to specify whether the selected project exists in the project list returned
   */
  @SuppressWarnings("unchecked")
  public static boolean setProjectListInRequest(UserSessionKey sessionKey,
      HttpServletRequest request, String username, boolean checkSelectedProjectPath)
      throws RBACPermissionDeniedException {

    // A cached list is returned as is only when checkSelectedProjectPath is not set; otherwise the
    // list is fetched again so the selected-project check can run.
    ProjectList projects = getProjectListFromCache(request);
    if (projects != null && !checkSelectedProjectPath) {
      // get project list from cache & return value as true
      request.setAttribute(PROJECT_LIST, projects);
      return true;
    }
    smLogger.debug(" going to get the project list");
    boolean isShowAll = false;
    boolean selectedProjectInList = true;

    // get project list
    if ("true".equals(request.getSession().getAttribute("showAll"))) {
      request.setAttribute("showAll", "true");
      isShowAll = true;
    }

    try {
      if (isShowAll) {
        projects = getCoreService().getNoDetailProjectList(null, new UserSessionKey[] {sessionKey});
      } else {
        projects = getCoreService().getProjectListForUser(username, username, new UserSessionKey[] {sessionKey});

        ProjectPath selectedProjectPath = (ProjectPath) request.getAttribute("projectPath");
        // Only the user's own list is checked. Show-all mode, a null selection and an empty list
        // all leave the result true. A match anywhere gives true because the loop stops on it.
        if (checkSelectedProjectPath && selectedProjectPath != null) {
          for (Iterator iterator = projects.iterator(); iterator.hasNext();) {
            ProjectRow project = (ProjectRow) iterator.next();
            if (project.getPath().equals(selectedProjectPath)) {
              selectedProjectInList = true;
              break;
            } else {
              selectedProjectInList = false;
            }
          }
        }
      }

      // Sorting by title ascending happens before caching, so cache hits come back already sorted.
      DataListSorter dataListSorter = new DataListSorter();
      DataListComparator comp = new ColumnComparator("title", DataListSortOrder.ASCENDING);
      dataListSorter.addComparator(comp);
      dataListSorter.sort(projects);

    } catch (InvalidUsernameException e) {
      // Both checked lookup errors become unchecked system errors, and nothing is cached.
      throw new SfSystemException(e);
    } catch (SearchQuerySyntaxException qse) {
      throw new SfSystemException(qse);
    }

    request.setAttribute(PROJECT_LIST, projects);
    // Caching happens only after a successful fetch and sort.
    storeProjectListInCache(request, projects);
    return selectedProjectInList;
  }

  private static void storeProjectListInCache(HttpServletRequest request, ProjectList projects) {
    smLogger.debug("storing the project list in cache");
    CacheManager.storeObject(CacheGroup.MONITORING, request, PROJECT_LIST, projects);
    // This timestamp is what makes a cached list readable. Without it the cache group is never
    // consulted.
    request.getSession().setAttribute(PROJECT_LIST_LAST_ACCESS, new Long(System.currentTimeMillis()));
  }

  /**
   * get the project list from the cache factoring Expiration time
   * @param request
   * @return ProjectList object
   */
  private static ProjectList getProjectListFromCache(HttpServletRequest request) {
    ProjectList projects = null;
    // No timestamp means no cache read, even if the cache group still holds a list.
    Long lastAccessedTime = (Long) request.getSession().getAttribute(PROJECT_LIST_LAST_ACCESS);

    if (lastAccessedTime != null) {
      // Lists older than 300000 ms (five minutes) are dropped and refetched. An age of exactly
      // 300000 ms still counts as fresh.
      Long elapsed = System.currentTimeMillis() - lastAccessedTime;
      // if cache expires, clear it.
      if (elapsed > 300000L) {
        smLogger.debug("project list in cache expired..list has to be queried");
        clearProjectListCache(request);
      } else {
        smLogger.debug("getting the project list for monitoring from the cache");
        projects = (ProjectList) CacheManager.getObject(CacheGroup.MONITORING, request, PROJECT_LIST);
      }
    }
    return projects;
  }

  /**
   * Clear the user's list of monitorable Projects and the last time the project list was accessed
   *
   * @param request The request to update
   */
  static void clearProjectListCache(HttpServletRequest request) {
    // Clears the whole MONITORING cache group in the session, not just the project list. It also
    // drops the timestamp so the next read refetches.
    CacheGroup.MONITORING.clearCacheGroup(request.getSession());
    request.getSession().removeAttribute(PROJECT_LIST_LAST_ACCESS);
  }

  /**
   * Get the coreService.
   *
   * @return CoreService
   */
  private static CoreService getCoreService() {
    return ServiceUtil.getCoreService();
  }
}
