/*
 * Builds the member listing for a project or a project group. Access is checked first. A member
 * filter is then built from the request, and the members are fetched through the core service with
 * that filter. The list, the license types and their localized names go into the request for the
 * "list" view. Ordinary projects also get the total of pending join, leave and role requests,
 * while project groups get the group's project data instead. A bad filter or bad filter query
 * becomes a session message rather than failing the page.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.common.listing.FilterUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.core.ProjectMemberListFilter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action handles the display of the project members
 * 
 */
public class ListProjectMembersAction extends AbstractAction {

  /**
   * Use this key to store the list of members in the request
   */
  public static final String MEMBER_LIST = "listProjectMembersList";

  /**
   * {@inheritDoc}
   */

  public ActionForward protectedExecute(ActionMapping actionMapping,
      ActionForm actionForm,
      HttpServletRequest request,
      HttpServletResponse response)
      throws NoSuchObjectException,
      RBACPermissionDeniedException {
    
    // Project groups require admin permission on the group; a project's members are listed to
    // those who may view the project and its information, as on the membership page.
    if (RequestUtil.isProjectGroup(request)) {
      //check for project group admin permission
      checkGeneralPermission(getProjectPath(), ProjectGroupType.CATEGORY_ADMIN.ADMIN);
    } else if (!AccessControl.hasPermission(request, ProjectType.CATEGORY_VIEW.VIEW, getProjectPath())
        || !AccessControl.hasPermission(request, ProjectType.CATEGORY_INFO.VIEW, getProjectPath())) {
      // An ordinary project needs both view and info-view permission; missing either one denies
      // the listing.
      throw new RBACPermissionDeniedException();
    }

    // The RBAC service is fetched here for the pending role request count further down.
    RBACService rbacservice = ServiceUtil.getRBACService();

    // The filter stays null when it cannot be built, and getProjectMembers is then called with a
    // null filter.
    Filter filter = null;
    // first determine the filter to use for the listing of the members.
    try {
      FilterableCollection fi = new ProjectMemberListFilter();

      filter = FilterManager.getFilter(request,
          "sfmain",
          MEMBER_LIST,
          fi);
    } catch (FilterException fe) {
      // An invalid filter only queues a message; the listing still goes ahead without a filter.
      SessionMessages.addSessionMessage(request,
          "common",
          "invalid.filter.error");
    }

    ProjectKey projectKey = getProjectKey();
    UserSessionKey sessionKey = getSessionKey();

    // get the listing of members for the project.
    ProjectMemberList memberList = null;
    try {
      memberList = getCoreService().getProjectMembers(projectKey,
          filter,
          false,
          new UserSessionKey[] {sessionKey });
    } catch(SearchQuerySyntaxException e)
    {
      // Construct error message
      SessionMessages.addSessionMessage(request,
                      new BundledActionMessage("ListProjectMembers.error.invalid_project_member_list_filter"));

      // Keep filter changes and avoid errors for list of zero size.
      memberList = new ProjectMemberList();
    }

    // The license types arrive as a Set, so their order in the lists below follows the set's
    // iteration order.
    Set<String> validLicenseTypes = getUserService().getLicenseTypes(new UserSessionKey[]{sessionKey});

    List<String> licenseTypeList =  validLicenseTypes.stream()
            .map(v -> v.toString())
            .collect(Collectors.toList());

    // licenseTypeList and licenseTypes hold the same strings in the same order; the array is the
    // form getLocalizedStringList takes, with "licenseType." as the key prefix.
    String [] licenseTypes = licenseTypeList.stream().toArray(String[]::new);

    List licenseTypeNames = FilterUtil.getLocalizedStringList(request,
            "sfmain",
            "licenseType.",
            licenseTypes);

    // Both the raw license type values and their localized names are given to the view.
    request.setAttribute("licenseTypeList", licenseTypeList);
    request.setAttribute("licenseTypeNames", licenseTypeNames);

    //Prepare the listing to be displayed
    DataListUtil.prepareDataList(request, "sfmain", MEMBER_LIST,
        (DataList) memberList);
    // The project-group test is made again here to choose between the pending-request counts and
    // the group data.
    boolean isProjectGroup  = RequestUtil.isProjectGroup(request);
    if (!isProjectGroup) {
      try {
        // get the pending request count for the join, role and leave requests.
        int numPendingAddRequests = getCoreService()
        .getProjectMembershipAddRequestsCount(getProjectKey(),
            null, true, new UserSessionKey[] {getSessionKey() });
        // The role request count comes from the RBAC service and uses the project guid, while the
        // join and leave counts come from the core service.
        int numPendingRoleReqs = rbacservice.getPendingRoleRequestCount(getProjectKey().getGuid(),
            new UserSessionKey[] {
              getSessionKey()
      });
        int numPendingLeaveRequests = getCoreService()
        .getProjectMembershipRemoveRequestsCount(getProjectKey(),
            null, true, new UserSessionKey[] {getSessionKey() });
        // The three counts are summed, so 2 join, 1 leave and 3 role requests give 6.
        request.setAttribute("numPendingRequests", new Integer(
            numPendingAddRequests + numPendingLeaveRequests + numPendingRoleReqs));
      } catch (RBACPermissionDeniedException rbacpde) {
        // An RBAC denial on any of the three counts makes the whole total 0, even when some counts
        // were already fetched.
        request.setAttribute("numPendingRequests", new Integer(0));
      } catch (SearchQuerySyntaxException e) {
        // Here a query syntax error is wrapped in SfSystemException, unlike the listing error
        // above, which only becomes a message.
        throw new SfSystemException(e);
      }
      
    } else {
      // Project groups get their project data instead, and numPendingRequests is never set for
      // them.
      ProjectDO projectGroupData  =   getCoreService().getProjectData(getProjectKey(), new UserSessionKey[] {getSessionKey()});
      request.setAttribute("projectGroupData", projectGroupData);
    }
    // isProjectGroup is set for both branches so the view can tell which set of attributes to
    // expect.
    request.setAttribute("isProjectGroup", isProjectGroup);

    request.setAttribute("selectedTab", "projectMembers");
    return findForward(actionMapping, "list");
  }

}
