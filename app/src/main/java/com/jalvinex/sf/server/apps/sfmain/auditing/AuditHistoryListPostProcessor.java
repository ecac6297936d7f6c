/*
 * Collects the user ids, usernames and project ids that audit history rows refer to, and attaches
 * a project key, or a project title and path, to rows whose audited object is a project, role or
 * request. protectedProcessRow is called once per row and adds to three sets held on the instance.
 * After the rows are processed, the getters turn each set into an array or resolve it in one bulk
 * call to the user service or the core project list, giving lookup maps keyed by id or username.
 * The sets are never cleared, so every result covers all rows this instance has seen.
 */
package com.jalvinex.sf.server.apps.sfmain.auditing;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.rbac.model.Role;
import com.galroto.ctf.request.service.RequestApprovalService;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.auditing.AuditHistoryRow;
import com.jalvinex.sf.server.services.auditing.AuditingPropertyType;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectListFilter;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.field.UserValueDO;
import com.jalvinex.sf.server.services.requestapproval.RequestDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.RequestType;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.UserKey;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AuditHistoryListPostProcessor extends AbstractPostProcessor {
    /**
     * Compared with a request's type to tell requests of the project type from requests of the
     * role type.
     */
    private static final String PROJECT_REQUEST_TYPE = ProjectType.getType().getTypeString();

    private static final String ROLE_REQUEST_TYPE = RoleType.getType().getTypeString();

    /**
     * Keys read from a project request's data: the parent path and the project name are joined
     * with "." to form the row's path string, and the title is copied as is.
     */
    private static final String PROJECT_REQUEST_PARENT_PATH = "parentPath";

    private static final String PROJECT_REQUEST_PROJECT_NAME = "projectName";

    private static final String PROJECT_REQUEST_TITLE = "title";

    /**
     * Key in a role request's data that holds the id of the project the row is tied to.
     */
    private static final String ROLE_REQUEST_PROJECT_ID = "projectId";

    /**
     * Ids parsed from USER_KEY_ARRAY rows; a set removes duplicates, so each id reaches the bulk
     * user lookup once.
     */
    private Set<String> mUserIdSet = new HashSet<String>();

    /**
     * Trimmed usernames from USERNAME rows, resolved later by getUserNameToUserValueDOMap.
     */
    private Set<String> mUserNameSet = new HashSet<String>();

    /**
     * Project ids from project rows, from roles resolved to their creating project, and from role
     * requests.
     */
    private Set<String> mProjectIdSet = new HashSet<String>();

    /**
     * Both the old and the new value are collected, so the user maps can resolve either side of a
     * change. Returns true for every row.
     */
    protected boolean protectedProcessRow(DataRow dataRow) {
        AuditHistoryRow auditHistoryRow = (AuditHistoryRow) dataRow;
        if (AuditingPropertyType.USER_KEY_ARRAY.toString().equals(auditHistoryRow.getPropertyType())) {
            parseAndAddUserIds(auditHistoryRow.getOldValue());
            parseAndAddUserIds(auditHistoryRow.getNewValue());
        } else if (AuditingPropertyType.USERNAME.toString().equals(auditHistoryRow.getPropertyType())) {
            addUserName(auditHistoryRow.getOldValue());
            addUserName(auditHistoryRow.getNewValue());
        }
        // Runs for every row, whatever its property type.
        parseAndAddProjectIds(auditHistoryRow);
        return true;
    }

    private void parseAndAddProjectIds(AuditHistoryRow auditHistoryRow) {
        ObjectKey objectId = auditHistoryRow.getObjectId();
        if(StringUtil.isEmpty(objectId.toString())) return;

        // The kind of object is chosen by the key's prefix, and only the first matching branch
        // runs. A project key is collected trimmed and set on the row directly.
        if (ProjectType.getType().getPrefix().equals(objectId.getPrefix())) {
            mProjectIdSet.add(objectId.toString().trim());
            auditHistoryRow.setProjectKey((ProjectKey) objectId);
        } else if (RoleType.getType().getPrefix().equals(objectId.getPrefix()) &&
                !auditHistoryRow.getOperation().equals("addMember") && !auditHistoryRow.getOperation().equals("removeMember")) {
            // Role rows, other than addMember and removeMember operations, cost two RBAC calls
            // each: the role is found by guid, then the project it was created in. Any exception
            // leaves the row without a project key.
            try {
                Role roleLocal = ServiceUtil.getRBACService().findById(new RoleKey(objectId).getGuid());
                ProjectKey projectKey = new ProjectKey(ServiceUtil.getRBACService().getCreatedInProjectLocal(roleLocal).getId());
                mProjectIdSet.add(projectKey.toString());
                auditHistoryRow.setProjectKey(projectKey);
            }
            catch (Exception ignore) {
                // the role's project could not be resolved; the row is left without a project
            }
        } else if (RequestType.getType().getPrefix().equals(objectId.getPrefix())) {
           // For a request, its stored data decides the outcome. Only a missing request is caught,
           // so any other exception from the lookup leaves this method.
           RequestApprovalService requestService = ServiceUtil.getRequestApprovalService();
           try {
               RequestDO requestDO = requestService.getRequestData((RequestKey) objectId);
               NamedValues resultData = requestDO.getRequestData();
               if (PROJECT_REQUEST_TYPE.equals(requestDO.getRequestType())) {
                   // title and path are taken from the request data
                   auditHistoryRow.setProjectTitle(resultData.get(PROJECT_REQUEST_TITLE));
                   // For example, parentPath "root.team" and projectName "alpha" give the path
                   // "root.team.alpha".
                   auditHistoryRow.setProjectPathString(resultData.get(PROJECT_REQUEST_PARENT_PATH) + "." + resultData.get(PROJECT_REQUEST_PROJECT_NAME));
               } else if (ROLE_REQUEST_TYPE.equals(requestDO.getRequestType())) {
                   String projectId = resultData.get(ROLE_REQUEST_PROJECT_ID);
                   // The id from the request data is collected as read, without trimming.
                   mProjectIdSet.add(projectId);
                   auditHistoryRow.setProjectKey(new ProjectKey(projectId));
               }
           } catch (NoSuchObjectException ignore) {
               // the request no longer exists; the row is left unchanged
           }
        }
    }


    /**
     * One value may hold several ids, one per line. For example, "u1\n u2 " yields "u1" and "u2".
     * Empty values are skipped.
     */
    private void parseAndAddUserIds(String value) {
        if(StringUtil.isEmpty(value)) return;

        // A one-character string holding a newline. split reads it as a pattern that matches just
        // that character.
        String delimiter = new String(new char[] { '\n' });
    		String[] userids = value.split(delimiter);
    		for (String userid : userids) {
    		    mUserIdSet.add(userid.trim());
    		}
    }

    private void addUserName(String value) {
        if(StringUtil.isEmpty(value)) return;
        mUserNameSet.add(value.trim());
    }

    /**
     * The array follows HashSet iteration order, which is unspecified.
     */
    public String[] getUserIdArray() {
        return mUserIdSet.toArray(new String[mUserIdSet.size()]);
    }

    public String[] getUserNameArray() {
        return mUserNameSet.toArray(new String[mUserNameSet.size()]);
    }

    public String[] getProjectIdArray() {
        return mProjectIdSet.toArray(new String[mProjectIdSet.size()]);
    }

    /**
     * Resolves all collected ids in one call. If the service returns more than one user with the
     * same id, only the first one is kept.
     */
    public Map<String, UserValueDO> getUserIdToUserValueDOMap() {
        UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
        List<User> userList = userService.listUsersByIds(Arrays.asList(getUserIdArray()));

        Map<String, UserValueDO> userIdToUserValueDOMap = new HashMap<String, UserValueDO>();
        for (User user : userList) {
            if (userIdToUserValueDOMap.get(user.getId()) == null) {
                UserValueDO userValue = new UserValueDO();
                userValue.setUserKey(new UserKey(user.getId()));
                userValue.setUsername(user.getUsername());
                userValue.setFullName(user.getFullName());
                userIdToUserValueDOMap.put(user.getId(), userValue);
            }
        }

        return userIdToUserValueDOMap;
    }

    /**
     * getRemovedUsers is passed through to the service, which decides whether removed users are
     * included. The map is keyed by username, and the first user returned for each name wins.
     */
    public Map<String, UserValueDO> getUserNameToUserValueDOMap(boolean getRemovedUsers) {
        UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
        List<User> userList = userService.listUsersByUsernames(Arrays.asList(getUserNameArray()), getRemovedUsers);

        Map<String, UserValueDO> usernameToUserValueDOMap = new HashMap<String, UserValueDO>();
        for (User user : userList) {
            if (usernameToUserValueDOMap.get(user.getUsername()) == null) {
                UserValueDO userValue = new UserValueDO();
                userValue.setUserKey(new UserKey(user.getId()));
                userValue.setUsername(user.getUsername());
                userValue.setFullName(user.getFullName());
                usernameToUserValueDOMap.put(user.getUsername(), userValue);
            }
        }

        return usernameToUserValueDOMap;
    }

    /**
     * Builds one OR filter with an equals test on the project id for each collected id, so all
     * projects come back in a single list query. A query syntax error returns an empty map.
     */
    public Map<String, ProjectDO> getProjectIdToProjectDOMap() {
      String[] projectIds = getProjectIdArray();
      FilterOrCombiner projectFilter = new FilterOrCombiner();
      for (int i = 0; i < projectIds.length; i++) {
            projectFilter.add(StringFilter.newEqualsFilter(ProjectListFilter.ID, projectIds[i]));
      }
      Map<String, ProjectDO> projectIdToProjectDOMap = new HashMap<String, ProjectDO>();
      ProjectList projectList;
      try {
          projectList = ServiceUtil.getCoreService().getProjectList(projectFilter);
      }
      catch (SearchQuerySyntaxException e) {
          return projectIdToProjectDOMap;
      }
      for (Object aProjectList : projectList) {
          ProjectRow projectRow = (ProjectRow)aProjectList;
          // The map is keyed by the guid of the project key, and the first row seen for a guid
          // wins.
          if (projectIdToProjectDOMap.get(projectRow.getId().getGuid()) == null) {
              ProjectDO projectValue = new ProjectDO();
              projectValue.setId(projectRow.getId());
              projectValue.setTitle(projectRow.getTitle());
              projectValue.setPath(projectRow.getPath());
              projectIdToProjectDOMap.put(projectRow.getId().getGuid(), projectValue);
          }
      }
      return projectIdToProjectDOMap;

    }

}
