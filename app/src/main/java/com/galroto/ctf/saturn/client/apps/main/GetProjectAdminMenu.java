/*
 * Chooses the single project menu entry to show: the admin entry when ProjectAdminMenu allows it,
 * and the project info entry otherwise. Anonymous callers see the info entry only for a project
 * whose access level equals the all-users class. They get an empty menu for any other project, or
 * for a project whose data cannot be found. Every entry is built by one helper from a message key,
 * a target path under "/sf/sfmain/do/", an icon class and a title key.
 */
package com.galroto.ctf.saturn.client.apps.main;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ProjectAdminMenu;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Get the project admin menu entry, or the project info entry if the user
 * cannot administer the project.
 */
@Dependent
public class GetProjectAdminMenu implements Command<ProjectData, SimpleProjectMenu> {

  @Inject
  private ProjectAdminMenu mProjectAdminMenu;
  
  @Inject
  CoreService coreService;

  @Override
  public Class<ProjectData> getInputClass() {
    return ProjectData.class;
  }

  @Override
  public SimpleProjectMenu execute(UserSessionKey sessionKey, UserDO currentUserData, ProjectData projectData, Session session) {
    String projectPathStr = projectData.getProjectPath();
    // The admin check comes first, so an administrator never falls through to the info entry.
    if (mProjectAdminMenu.get(sessionKey, currentUserData, projectPathStr)) {
      return simpleProjectMenu("projectMidMenu/projectAdmin", "/sf/sfmain/do/projectAdmin/" + projectPathStr, "sprite-project-projectadminicon", "projectMidMenu/projectAdmin");
    }
    // A null user means an anonymous caller. Signed-in users who are not admins get the info entry
    // without any access level check.
    if (currentUserData == null) {
      ProjectPath projectPath = ProjectPath.fromMercury(projectPathStr);
      ProjectKey projectKey = coreService.getProjectKey(projectPath, sessionKey);
      try {
        ProjectDO projectDO = coreService.getProjectData(projectKey, sessionKey);
        // public project
        if (projectDO.getAccessLevel() == RBACConstants.DEFAULT_USER_CLASS_ALL.intValue()) {
          return simpleProjectMenu(
            "projectMidMenu/projectInfo",
            "/sf/sfmain/do/projectInfo/" + projectPathStr,
            "sprite-project-projectinfoicon",
            "projectMidMenu/projectInfoTitle");
        }
        else {
          // A non-public project returns an empty menu with no fields set, rather than null.
          return new SimpleProjectMenu();
        }
      } catch (NoSuchObjectException e) {
        return new SimpleProjectMenu();
      }
    } else {
      return simpleProjectMenu(
          "projectMidMenu/projectInfo",
          "/sf/sfmain/do/projectInfo/" + projectPathStr,
          "sprite-project-projectinfoicon",
          "projectMidMenu/projectInfoTitle");
    }
  }
  
  /**
   * Fills all four fields of a new entry; the path is the full link the caller built.
   */
  private SimpleProjectMenu simpleProjectMenu(String menuText, String path, String imagePath, String title) {
    SimpleProjectMenu adminMenu = new SimpleProjectMenu();
    adminMenu.setMenuText(menuText);
    adminMenu.setPath(path);
    adminMenu.setImagePath(imagePath);
    adminMenu.setTitle(title);
    return adminMenu;
  }
}
