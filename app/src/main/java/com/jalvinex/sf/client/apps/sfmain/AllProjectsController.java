/*
 * Tiles controller that fills the request for the all-projects listing. It decides whether the
 * create and join buttons appear from the license, the user's site-wide create permission and the
 * hosted-mode and restriction settings. It also sets the column layout for anonymous or logged-in
 * viewers. An advanced filter read from the request is applied to the project list, which the
 * listing helper then pages. Admin usernames, full names and group names are fetched for the
 * projects on the current page only. A broken filter is dropped with a session message, while a
 * search syntax error becomes a system exception.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.apps.sfmain.core.ProjectAdminsInfo;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DetailedProjectList;
import com.jalvinex.sf.server.services.core.DetailedProjectRow;
import com.jalvinex.sf.server.services.core.ProjectListFilter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class AllProjectsController implements Controller {

  public void perform(ComponentContext tileContext, HttpServletRequest request,
      HttpServletResponse response, ServletContext servletContext) throws ServletException,
      IOException {

    // The same session key is passed to every service call below.
    UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request.getSession());

    boolean hasCreatePermission = AccessControl.hasSiteWideGeneralPermission(request,
        ProjectType.CATEGORY_CREATE.CREATE_PROJECT);

    boolean hasDeletePermission = AccessControl.hasSiteWideGeneralPermission(request,
        ProjectType.CATEGORY_DELETE.DELETE_PROJECT);

    // Get server configuration object
    ConfigurationDO config = SfConfiguration.getConfiguration();

    boolean isLicenseValid = getAccessControlService().isLicenseValid(
        new UserSessionKey[] { userSessionKey });

    // set attributes to allow buttons to show
    if (isLicenseValid
        && (hasCreatePermission || (!config.getIsHostedMode() && !config.getRestrictCreateProject()))) {
      request.setAttribute("showCreateProjectButton", Boolean.TRUE);
    }
    if (isLicenseValid
        && (hasCreatePermission || (!config.getIsHostedMode() && !config.getRestrictJoinProject()))) {
      request.setAttribute("showJoinProjectButton", Boolean.TRUE);
    }

    // Save the return URL for later use
    request.setAttribute("returnUrl", RequestUtil.getReturnUri(request));
    // Enable the use of advanced filtering in this JSP
    FilterManager.enableFiltering(request);

    // Logged-in users get a selection column, hence 7 columns instead of 6. Only they get the
    // delete permission flag.
    if (!SessionManager.isLoggedIn(request.getSession())) {
      request.setAttribute("isSelectable", Boolean.FALSE);
      request.setAttribute("columnCount", new Integer(6));
    } else {
      request.setAttribute("isSelectable", Boolean.TRUE);
      request.setAttribute("columnCount", new Integer(7));
      request.setAttribute("hasDeletePermission", hasDeletePermission);
    }

    // Prepare, restore, and process the filter - if any. If the filter is
    // invalid, we ignore it and report it to the user.
    Filter filter = null;
    // If the filter cannot be parsed, filter stays null, the user sees the invalid filter message
    // and the unfiltered list is fetched.
    try {
      FilterableCollection filterables = new ProjectListFilter();
      filter = FilterManager.getFilter(request, "sfmain", "allProjects", filterables);
    } catch (FilterException e) {
      SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
    }
    DetailedProjectList allProjects;
    try {
      allProjects = getCoreService().getDetailedProjectList(filter, false,
          new UserSessionKey[] { userSessionKey });

      // The full list is prepared for paging under the allProjects name. The page read back from
      // allProjectsPage is the one used for the admin lookup, so only projects on the current page
      // have their admins fetched.
      DataListUtil.prepareDataList(request, "sfmain", "allProjects", (DataList)allProjects);
      DetailedProjectList pagedDetailedList = (DetailedProjectList)request
          .getAttribute("allProjectsPage");

      // retrieve all the project admins.
      List projectIds = new ArrayList();
      Iterator iterator = pagedDetailedList.iterator();
      while (iterator.hasNext()) {
        DetailedProjectRow detailedProjectRow = (DetailedProjectRow)iterator.next();
        projectIds.add(detailedProjectRow.getId().getGuid());
      }

      // One service call returns the admins of all ids on the page. Its three maps are exposed to
      // the page, which reads the admins of each row from them.
      ProjectAdminsInfo projectAdmins = getCoreService().getProjectAdmins(projectIds,
          new UserSessionKey[] { userSessionKey });
      request.setAttribute("projectAdminUsernamesMap", projectAdmins
          .getProjectAdminUsernamesMap());
      request.setAttribute("projectAdminFullNamesMap", projectAdmins.getProjectAdminFullNamesMap());
      request.setAttribute("projectAdminGroupNamesMap", projectAdmins
          .getProjectAdminGroupnamesMap());
    } catch (SearchQuerySyntaxException e) {
      throw new SfSystemException(e);
    }

  }

  /**
   * Both lookups go through ServiceUtil on each call; the controller keeps no service references
   * of its own.
   */
  private static CoreService getCoreService() {
    return ServiceUtil.getCoreService();
  }

  private static AccessControlService getAccessControlService() {
    return ServiceUtil.getAccessControlService();
  }

}
