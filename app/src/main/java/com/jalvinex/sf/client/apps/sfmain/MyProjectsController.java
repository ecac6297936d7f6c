/*
 * Fills the request for the My Projects tile. It decides which action buttons to show from license
 * validity, create-project permission and site configuration, then loads the user's projects. It
 * groups the user's roles by project path into a map and hands the project list to the data list
 * code with filtering turned off. Path strings gathered in the project loop feed a single role
 * lookup, and the resulting roleMap is keyed by those same path strings.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Fetches all the projects the user is associated with. This class populates data that
 * is required to display the datalist from which the user can select multiple projects.
 *
 */
public class MyProjectsController
    implements Controller {

  /**
   * {@inheritDoc}
   *
   * @see org.apache.struts.tiles.Controller#perform(org.apache.struts.tiles.ComponentContext,
   *      javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse,
   *      javax.servlet.ServletContext)
   */
  public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
      ServletContext servletContext)
      throws ServletException, IOException {

    RBACService rbac = ServiceUtil.getRBACService();
    UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request.getSession());

    // Site-wide permission to create projects is one of two routes to showing the create button.
    // The other route is an unhosted site that doesn't restrict project creation.
    boolean canCreateProject = AccessControl.hasSiteWideGeneralPermission(
        request, ProjectType.CATEGORY_CREATE.CREATE_PROJECT);

    ConfigurationDO config = SfConfiguration.getConfiguration();
    boolean isLicenseValid = getAccessControlService().isLicenseValid(new UserSessionKey[] {userSessionKey});

    // if the license is valid and either the user has permission to create projects or
    // project creation is neither hosted nor restricted, show create project button
    if (isLicenseValid && (canCreateProject
        || (!config.getIsHostedMode() && !config.getRestrictCreateProject()))) {
      // The attribute is set only when true; otherwise it is left absent.
      request.setAttribute("showCreateProjectButton", Boolean.TRUE);
    }

    // The remove button depends on license validity alone, not on any permission.
    if (isLicenseValid == true)
      request.setAttribute("showRemoveFromProjectButton", Boolean.TRUE);

    String username = SessionManager.getUserName(request);
    ProjectList myProjects = null;

    try {
      // The three true flags are passed to getUserProjects unchanged. An invalid username is
      // wrapped in SfSystemException, which escapes perform without being declared.
      myProjects = getCoreService().getUserProjects(username,
          true, true, true, new UserSessionKey[] {userSessionKey});
    } catch (InvalidUsernameException e) {
      throw new SfSystemException(e);
    }

    // for each project get the Roles
    ArrayList projectIDs = new ArrayList();
    ArrayList projectPaths = new ArrayList();
    for (Iterator iterator = myProjects.iterator(); iterator.hasNext();) {
      ProjectRow projectRow = (ProjectRow) iterator.next();
      // These path strings become the input for the single role query below.
      projectPaths.add(projectRow.getPath().getProjectPathString());
      projectIDs.add(projectRow.getId().getGuid());

      // A template id of "---" is also copied into the template name.
      if ("---".equals(projectRow.getTemplateId())) {
        projectRow.setTemplateName(projectRow.getTemplateId());
      }
    }

    // This block is skipped for a user with no projects, so in that case roleMap is absent rather
    // than empty.
    if (projectPaths.size() != 0) {
      Map projectRoles = new HashMap();
      // One call fetches the user's roles for every collected path, instead of one call per
      // project.
      RoleList roleList = rbac.getUserRoles(username, projectPaths,
          new UserSessionKey[] {userSessionKey});
      for (Iterator iterator = roleList.iterator(); iterator.hasNext();) {
        RoleRow row = (RoleRow) iterator.next();
        ArrayList roles = null;
        // Rows are grouped by project path. For example, rows (P1, Admin), (P2, Dev) and (P1, Dev)
        // give {P1=[Admin, Dev], P2=[Dev]}. When the list already exists, the put below stores
        // that same list again.
        if (projectRoles.containsKey(row.getProjectPathString())) {
          roles = (ArrayList) projectRoles.get(row.getProjectPathString());
        } else {
          roles = new ArrayList();
        }
        roles.add(row);
        projectRoles.put(row.getProjectPathString(), roles);
      }
      request.setAttribute("roleMap", projectRoles);
    }

    // Registers myProjects as the "myProjects" list of the "sfmain" data list.
    DataListUtil.prepareDataList(request, "sfmain",
        "myProjects", myProjects);
    // disable filtering
    FilterManager.disableFiltering(request);
  }

  /**
   * Get the CoreService.
   *
   * @return CoreService
   */
  private static CoreService getCoreService() {
    return ServiceUtil.getCoreService();
  }

  private static AccessControlService getAccessControlService() {
    return ServiceUtil.getAccessControlService();
  }
}
