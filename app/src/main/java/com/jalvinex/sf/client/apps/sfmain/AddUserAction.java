package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.common.WidgetParams;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.MultiSortListPreferences;
import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataListComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.core.ProjectMemberRow;
import com.jalvinex.sf.server.services.search.OverlyVagueSearchQueryException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserListFilter;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.SfMainApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for selecting a user to the project
 */
public class AddUserAction extends AbstractAction {

   /**
    * Caps both the first-visit display and every user query: up to 250 matches are listed, and
    * above that a message is shown or the results are cut to 250 rows.
    */
   private final int mUserLimit = 250;
   private final String mShowInitialMessage = "showInitialMessage";

   public ActionForward protectedExecute(ActionMapping actionMapping,
                                         ActionForm actionForm,
                                         HttpServletRequest request,
                                         HttpServletResponse response)
         throws RBACPermissionDeniedException, SearchQuerySyntaxException,
                OverlyVagueSearchQueryException, NoSuchObjectException,
                InvalidUsernameException, RoleNotFoundException,
                ObjectAlreadyExistsException, NoSuchObjectException,
                RBACPermissionDeniedException {

      // Make sure we have 'Add Users' rights
      checkPermission(request);

      RBACService rbac = ServiceUtil.getRBACService();

      // Set all 'Global', 'Project' and 'Inherited' Roles in the Request.
      setAllRoles(request, rbac);

      boolean isProjectGroup = RequestUtil.isProjectGroup(request);
      request.setAttribute("isProjectGroup", isProjectGroup);

      AddUserForm form = (AddUserForm) actionForm;
      String showMembers = form.getShowMember();
      String searchString = getParamValue(request, form, "searchString");
      String defaultSearchString = MessageUtil.renderString(request,
                                                            SfMainApplication.getName(),
                                                            "add_user.searchDescription");

      // The placeholder text rendered in the user's locale counts as no search, so submitting the
      // untouched field searches with "" rather than the placeholder words. Any other value is
      // trimmed.
      searchString = ((searchString == null) || searchString.equals(defaultSearchString)) ? ""
                                                                                       : searchString.trim();
      WidgetParams.registerParameter(request, "searchString");
      request.setAttribute("searchString", searchString);
      request.setAttribute("showMember", showMembers);
      // Defaults to false on every request. Only the over-limit branches below set it to true.
      request.setAttribute("showInitialMessage", "false");

      // Set some local variables, which will be used later.
      String action = getSubmittedValue();
      // Get the form's contents if it's a submit.
      if (isSubmitted()) {
         action = getSubmittedValue();
      } else {
         // First visit to the form: list the matching users, unless there are
         // more of them than the limit.

         String initialRequest = RequestUtil.getQueryString(request);
         // Stays empty when there is no query string, so the page still gets an empty list and a
         // member map.
         UserList userList = new UserList();
         if (initialRequest != null) {

            // On first visit every active matching user is counted, project members included,
            // whatever the show-member choice is.
            if (getUserCount(searchString) <= mUserLimit) {
               userList = getUserList(request, searchString, false);

            } else {

               request.setAttribute("showInitialMessage", "true");

            }

         }

         // Runs even for an empty list, so "memberMap" and the list attributes are always set
         // before the page renders.
         putUserSearchResultsIntoRequest(request, userList);

      } // End of 'If IsSubmitted'

      if (isSubmitted()) {
         // Has the add user form been submitted?
         if (("finishandanother".equals(action) || "finish".equals(action))) {

            ProjectPath projectPath = getProjectPath();
            // Add the selected users to the project, and if any Role
            // is selected, 'assign' them to these users.
            String [] usernames = form.getUserNames();
            String allUsernames = "";

            // We need to get full name for the user's that were selected. so we get the
            // list of users here.

            UserList userList = new UserList();
            // The list is fetched again only to look up the full names for the confirmation
            // message. It uses the same filter and show-member choice as the page the user picked
            // from.
            boolean displayAllUsers = this.getShowMemberStatus(showMembers);
            if(displayAllUsers){
               userList = this.getUserList(request, searchString, false);
            }else if(!displayAllUsers){
               userList = this.getUserList(request, searchString, true);
            }

            if (usernames != null) {
               try {
                  // Members are added one at a time. If one add aborts, the users added before it
                  // stay members, no roles are assigned, and the flow goes to "start-over".
                  for (int i = 0; i < usernames.length; i++) {
                     getCoreService().addProjectMember(getProjectKey(),
                                                       usernames[i],
                                                       new UserSessionKey[] {getSessionKey()});
                    // Constructing a string for verbose messages to user.
                    allUsernames = allUsernames + getFullName(usernames[i],userList) + " ("+usernames[i]+") , ";
                   }
                   // To chop off the last space and trailing comma.
                  allUsernames = allUsernames.substring(0,allUsernames.lastIndexOf(','));
               }
                 catch (AbortEventException e) {
                  String errorString = UiUtil.getErrorStringFromEventException(e);
                  SessionMessages.addSessionMessage(request,
                                                    "common",
                                                    "error.abort-event",
                                                    errorString);
                  return findForward(actionMapping, "start-over");
               }

               // Now we assign any (and all) roles to the new user.
               addUsersToRoles(usernames, form.getGlobalRoles(), projectPath);
               // Roles are assigned only after every membership add has succeeded, in the order
               // global, project, inherited. Each call does nothing when its role array is null.
               addUsersToRoles(usernames, form.getRoles(), projectPath);
               addUsersToRoles(usernames, form.getInheritedRoles(), projectPath);

            } // End of 'If User Names != null'

            // Clean up and show the user a status message.
            if (isProjectGroup) {
              // When no users were selected the message argument is the empty string.
              SessionMessages.addSessionMessage(request,
                                                "sfmain",
                                                "add.user.projectgroup.userAdded", allUsernames);
            } else {
               SessionMessages.addSessionMessage(request, "sfmain", "add.user.userAdded", allUsernames);
            }
            // Members are read again after the adds, so users who were just added show as members
            // on the next page.
            putUserSearchResultsIntoRequest(request, userList);
            if ("finish".equals(action)) {
               return findForward(actionMapping, "finish");
            } else if ("finishandanother".equals(action)) {
               return findForward(actionMapping, "list");
            }

         } else if ("cancel".equals(action)) {
            // Cancel any action updating the database, and send the user back
            // to the form.
            return findForward(actionMapping, "form");

         } else if ("search".equals(action)) {
            // Search users by username, full name and email.
            // Check if the user is limiting the search to users who are not project members
            String showMember = form.getShowMember();
            // Only "All Site Users" lists every active user. Any other value, including null,
            // limits results to users outside the project.
            boolean displayAllUsers = this.getShowMemberStatus(showMember);
            long numUsers;
            UserList userList = new UserList();

            if(displayAllUsers){
               numUsers = getUserCount(searchString);

            }else{

               numUsers = getNonProjectMemberCount(searchString, getProjectKey());
            }
            // An empty search is listed only when the count is between 1 and the limit. A count of
            // 0 gives "noresults", and a count over the limit gives the initial message with an
            // empty list.
            if ("".equalsIgnoreCase(searchString)) {

               if (numUsers == 0) {
                  SessionMessages.addSessionMessage(request, "sfmain", "add_user.noresults");
               } else if (numUsers > mUserLimit) {

                  request.setAttribute("showInitialMessage", "true");
               } else if (numUsers <= mUserLimit) {
                  if(displayAllUsers){
                     userList = this.getUserList(request, searchString, false);
                  }else{
                     userList = this.getUserList(request, searchString, true);
                  }

               }

               putUserSearchResultsIntoRequest(request, userList);
               WidgetParams.registerParameter(request, "showMember");

            } else {// calling search with a search string here.

            // A non-empty search is always listed when it has matches. The service returns at most
            // mUserLimit rows, and when the count is higher the user is told the list was limited.
            if (numUsers == 0) {
               SessionMessages.addSessionMessage(request, "sfmain", "add_user.noresults");
               putUserSearchResultsIntoRequest(request, userList);
            } else {
               // give a message to user saying that the result set is limited
               // to the user limit if it is more than that.

               if(displayAllUsers){
                  userList = this.getUserList(request, searchString, false);
               }else{
                  if(!displayAllUsers){
                     userList = this.getUserList(request, searchString, true);
                  }
               }

               if (numUsers <= mUserLimit) {
                  WidgetParams.registerParameter(request, "showMember");
               } else if (numUsers > mUserLimit) {
                  SessionMessages.addSessionMessage(request, "sfmain", "add_user.limitedusers", mUserLimit);
               }

               putUserSearchResultsIntoRequest(request, userList);
              }

            } // End of 'searchString check'

            return findForward(actionMapping, "list");
         }
      }

      // If none of the previous occurred, just leave...
      return findForward(actionMapping, "list");
   }

   /**
    * Sets the Global,Project and Inherited Roles in the Request.
    *
    * @param request - Servlet Request
    * @param rbac - Role Based Access Control Service
    */
   private void setAllRoles(HttpServletRequest request, RBACService rbac) {
      // Set up the form's 'global roles' select box.
      RoleList globalRoleList = rbac.listRolesByType("Global",
                                                     new UserSessionKey[] {getSessionKey()});
      // Each role list is sorted ascending by title before it fills its select box.
      DataListSorter dataListSorter = new DataListSorter();
      DataListComparator titleComparator = new ColumnComparator("title", DataListSortOrder.ASCENDING);
      dataListSorter.addComparator(titleComparator);
      dataListSorter.sort(globalRoleList);
      request.setAttribute("globalRoleList", globalRoleList);

      // Set up the form's 'project roles' select box.
      RoleList roleList = rbac.listRolesByProject(getProjectPath(),
                                                  false,
                                                  new UserSessionKey[] {getSessionKey()});
      // A fresh sorter is used for each list so comparators added for one list do not carry over
      // to the next. The title comparator object itself is shared.
      dataListSorter = new DataListSorter();
      dataListSorter.addComparator(titleComparator);
      dataListSorter.sort(roleList);
      request.setAttribute("roleList", roleList);

      // Set up the form's 'inherited roles' select box.
      RoleList inheritedRoleList = rbac.listInheritedRolesByProject(getProjectPath(),
                                                                   new UserSessionKey[] {getSessionKey()});
      dataListSorter = new DataListSorter();
      // Inherited roles get a project-title comparator first and the role title second, so roles
      // are ordered by project and then by title.
      DataListComparator projectNameComparator = new ColumnComparator("projectTitle", true);
      dataListSorter.addComparator(projectNameComparator);
      dataListSorter.addComparator(titleComparator);
      dataListSorter.sort(inheritedRoleList);
      request.setAttribute("inheritedRoleList", inheritedRoleList);
   }

  /**
   * Checks whether the user is authorized.
   * @param request - Servlet Request
   * @throws RBACPermissionDeniedException, once user is not authorized
   */
  private void checkPermission(HttpServletRequest request)
        throws RBACPermissionDeniedException {
    // Project groups need the group admin permission, and ordinary projects need the
    // manage-membership permission.
    if (RequestUtil.isProjectGroup(request)) {
      checkGeneralPermission(getProjectPath(), ProjectGroupType.CATEGORY_ADMIN.ADMIN);
    } else {
      checkGeneralPermission(getProjectPath(), ProjectType.CATEGORY_ADMIN.MANAGE_MEMBERSHIP);
    }

    // In hosted mode, user has to have global edit permission
    // to manage members(add in this case).
    if (isHostedMode() && !hasGlobalEditPermission()) {
       // In hosted mode the project-level check alone is not enough. Global edit permission is
       // also required, or this throws.
       throw new RBACPermissionDeniedException();

    }


  }

   /**
    * Assigns the users to the given roles.
    *
    * @param usernames
    * @param roles
    * @param projectPath
    * @throws InvalidUsernameException
    * @throws RoleNotFoundException
    * @throws ObjectAlreadyExistsException
    */
   private void addUsersToRoles(String[] usernames, String[] roles, ProjectPath projectPath)
         throws InvalidUsernameException, RoleNotFoundException, ObjectAlreadyExistsException {


      // When roles is null nothing is assigned. usernames must be non-null here; the only caller
      // checks that before calling.
      RBACService rbac = ServiceUtil.getRBACService();
      if (roles != null) {
          for (int i = 0; i < roles.length; i++) {

            // Each role is looked up once and then every user is added to it. A failed lookup
            // throws after the earlier roles were already assigned.
            RoleDO roleData = rbac.getRole(new RoleKey(roles[i]),
                                             new UserSessionKey[] {getSessionKey()});
            for (int j = 0; j < usernames.length; j++) {
               rbac.addUser(usernames[j],
                           roleData.getId(),
                            projectPath,
                            new UserSessionKey[] {getSessionKey()});
            }
         }

      }
   }


   private boolean getShowMemberStatus(String showMember){
      boolean displayAllUsers = true;

      // null and surrounding spaces are treated like any other value that is not "All Site Users",
      // which gives false.
      showMember = (showMember == null) ? "" : showMember.trim();
         if("All Site Users".equalsIgnoreCase(showMember)){
            displayAllUsers = true;

         }else{
            displayAllUsers = false;
         }
      return displayAllUsers;
   }


   /**
    * Extracts Full Name of a User From the User's Username
    *
    *@param userName
    *@param userList
    */

   private String getFullName(String userName, UserList userList){
       // Returns "" when the username is not among the fetched rows, for example when the list was
       // cut to mUserLimit. If a name occurs twice, the last match wins.
       String fullName = "";

       for (Iterator iterator = userList.iterator(); iterator.hasNext();) {
          UserRow user = (UserRow) iterator.next();
          String nameOfUser = user.getUsername();
          if(nameOfUser.equals(userName)){
           fullName = user.getFullName();
          }

       }

       return fullName;
   }


   /**
    * Get the user list, given the showmember flag for the user.
    */
   private UserList getUserList(HttpServletRequest httpServletRequest, String searchString,
                                      boolean excludeProjectMembers)
   throws SearchQuerySyntaxException, NoSuchObjectException{

      // Both branches are capped at mUserLimit rows and use the same filter as the count methods.
      UserList userList = new UserList();

      if(excludeProjectMembers){
         userList = getUserService().listNonProjectMembers(getUserListFilter(searchString),
                                                           mUserLimit, // need to pass a max result size
                                                           getProjectKey(),
                                                           new UserSessionKey[] {getSessionKey()});
      }else{
         userList = getUserService().listUsers(getUserListFilter(searchString),
                                               mUserLimit,
                                               false,
                                               new UserSessionKey[] {getSessionKey()});

      }
      return userList;
   }



   /**
    * Create user list filter
    */
   private Filter getUserListFilter(String searchString)
   {
      FilterAndCombiner filters = new FilterAndCombiner();
      FilterOrCombiner orCombiner = new FilterOrCombiner();
      orCombiner.add(StringFilter.newContainsFilter(UserListFilter.USERNAME, searchString));
      orCombiner.add(StringFilter.newContainsFilter(UserListFilter.FULL_NAME, searchString));
      orCombiner.add(StringFilter.newContainsFilter(UserListFilter.EMAIL, searchString));
      filters.add(orCombiner);
      filters.add(StringFilter.newEqualsFilter(UserListFilter.STATUS, UserStatus.ACTIVE.getValue()));
      return filters;
   }

   /**
    * This method returns the User count, given the UserListFilter
    */
   private long getUserCount(String searchString) throws SearchQuerySyntaxException{

      // Uses the same filter as getUserList, so comparing this count with mUserLimit predicts
      // whether the list will be cut.
      return getUserService().countUsers(getUserListFilter(searchString), new UserSessionKey[] {getSessionKey()});

   }

   /**
    * This method returns the Non Project Member count.
    */
   private long getNonProjectMemberCount(String searchString,
                                         ProjectKey projectId) throws SearchQuerySyntaxException{

      return getUserService().countNonProjectMembers(getUserListFilter(searchString),
                                                      getProjectKey(),
                                                      new UserSessionKey[] {getSessionKey()});

   }


   /**
    * get the value of a parameter from the request, or from the form.
    */
   private String getParamValue(HttpServletRequest request, AddUserForm form, String paramName){
      // The request parameter takes precedence. The form value is used only when the parameter is
      // missing or empty.
      String searchString = request.getParameter(paramName);
      if (StringUtil.isEmpty(searchString)) {
         searchString = form.getSearchString();
      }
      return searchString;
   }


   /**
    * Sets the membership status of each listed user and puts the user list and
    * the map of current members into the request.
    *
    * @param httpServletRequest
    * @param userList
    * @throws SearchQuerySyntaxException
    * @throws NoSuchObjectException
    */
   private void putUserSearchResultsIntoRequest(HttpServletRequest httpServletRequest, UserList userList)
                                             throws SearchQuerySyntaxException, NoSuchObjectException
   {

      ProjectMemberList memberList =  getCoreService().getProjectMembers(getProjectKey(),
                                          true,
                                          new UserSessionKey[] {getSessionKey()});
      // The list is annotated with membership status before it is handed to the listing utilities.
      UserList finalUserDataList = processUserList(userList,memberList);

      // setup the pager
      MultiSortListPreferences listPrefs =
         MultiSortListPreferences.getPreferences(httpServletRequest, PreferenceType.LISTING, "addProjectUserList", "sfmain");
      if(listPrefs != null) {
        // Full name ascending is the default only when the user has no saved sort columns.
        if(listPrefs.getSortColumns().size() == 0) {
          listPrefs.addSortColumn("fullName", DataListSortOrder.ASCENDING);
        }
        // Paging is turned off, so the whole list, at most mUserLimit rows, renders on one page.
        listPrefs.setPagingSupported(false);
      }
      DataListUtil.prepareTruncatedDataList(httpServletRequest, "sfmain", "userList", finalUserDataList, "addProjectUserList", false, null,null );

      // Create a map of current members, so we know who to disable on the JSP.
      Map memberMap = new HashMap();

      for (Iterator iterator2 = memberList.iterator(); iterator2.hasNext();) {
          ProjectMemberRow memberRow = (ProjectMemberRow) iterator2.next();
          // Key and value are both the username. The page only checks whether a name is present.
          memberMap.put(memberRow.getUsername(), memberRow.getUsername());
      }


      httpServletRequest.setAttribute("memberMap", memberMap);
   }

   /**
    * Adds CurrentMember/InheritedMember/Not A Member Status to the User Row Objects in The User Row List Object sent in Project Member List
    *
    * @param userList - List of User Row Objects
    * @param memberList - List of Project Member Row Objects
    * @return - Modified User List Object, with Individual Users' Membership Status appended.
    */
   private UserList processUserList(UserList userList, ProjectMemberList memberList) {
      UserList userListCloned = (UserList) userList.clone();
      for (Iterator iterator2 = memberList.iterator(); iterator2.hasNext();) {
         ProjectMemberRow memberRow = (ProjectMemberRow) iterator2.next();
         String memberName = memberRow.getUsername();
         for (Iterator iterator = userList.iterator(); iterator.hasNext();) {
            UserRow user = (UserRow) iterator.next();
            String userName = user.getUsername();
            if(userName.equals(memberName)){
               // Rows of userList get the member's membership type. The usernames of the two lists
               // must match exactly, case included.
               user.setStatus(memberRow.getMembershipType());
            }
         }
      }
      for (Iterator iterator = userListCloned.iterator(); iterator.hasNext();) {
        UserRow user = (UserRow) iterator.next();
        String status = user.getStatus();
        // Rows in the returned list end with one of three statuses: CurrentMember, InheritedMember
        // or "Not A Member". The nested loop costs members × listed users comparisons.
        if( !("CurrentMember".equals(status) || "InheritedMember".equals(status))){
          user.setStatus("Not A Member");
        }
      }
      return userListCloned;
   }

}
