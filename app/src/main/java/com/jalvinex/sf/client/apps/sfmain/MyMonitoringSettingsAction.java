/*
 * Prepares the monitoring settings page for a logged-in user. It loads the user's project list
 * into the request through MyMonitoringSettingsUtil, picks a default project path when none is
 * given, and forwards to one of three views chosen by the selected tab.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for projects and applications which a user can monitor
 *
 */
public class MyMonitoringSettingsAction
    extends AbstractAction {

  /**
   * This is the same key string as MyMonitoringSettingsUtil.PROJECT_LIST, so this action reads
   * back the list the utility just stored.
   */
  public static final String PROJECT_LIST = "projectList";

  // tab keys
  public static final String MONITORED_OBJECTS_TAB = "objects";

  public static final String MONITORED_APPLICATIONS_TAB = "apps";

  public static final String MONITORING_NOTIFICATION_TAB = "notification";

  public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
      HttpServletResponse response)
      throws RBACPermissionDeniedException {

    requireUserLoggedIn();

    // put the user's project list in the request
    MyMonitoringSettingsUtil.setProjectListInRequest(getSessionKey(), request, getUserName(), false);

    if (getProjectPath() == null) {
      // The utility sets this attribute on both its cached and freshly fetched paths, so the list
      // is present here. An empty list leaves projectPath unset.
      ProjectList<ProjectRow> projectList = (ProjectList) request.getAttribute(PROJECT_LIST);
      // The default is the first project, and the utility sorted the list by title in ascending
      // order.
      if (!projectList.isEmpty())
        request.setAttribute("projectPath", projectList.get(0).getPath());

    } else if ("loadobjects".equals(getProjectPath().getPathString())) {
      // The path string "loadobjects" clears the attribute instead of naming a project.
      request.setAttribute("projectPath", null);
    }

    // This is computed from getProjectPath(), not from the request attribute, so a default chosen
    // above still yields false.
    Boolean projectSpecified = getProjectPath() != null;
    request.setAttribute("projectSpecified", projectSpecified);

    String selectedTab = getSelectedTab();
    // An empty tab, "objects" or any unknown value goes to listMonitoredObjects. Only "apps" and
    // "notification" get their own views.
    if (!StringUtil.isEmpty(selectedTab) && !selectedTab.equals(MONITORED_OBJECTS_TAB)) {
      if (selectedTab.equals(MONITORED_APPLICATIONS_TAB)) {
        return findForward(actionMapping, "editMonitoredApplications");
      } else if (selectedTab.equals(MONITORING_NOTIFICATION_TAB)) {
        return findForward(actionMapping, "editMonitoringNotification");
      } else {
        return findForward(actionMapping, "listMonitoredObjects");
      }
    } else {
      return findForward(actionMapping, "listMonitoredObjects");
    }
  }

}
