/*
 * Serves one user picker request. It finds the picker configuration, copies its flags into the
 * response, loads any users already selected, and, when a search term is given, searches users by
 * name or email and returns one page of matches. The search covers all active users when the
 * request's project path is the projects branch; otherwise it is restricted by the picker's filter
 * for the object, item, folder or project path. Missing user data and a missing configuration
 * return early with their own response types, and exceptions inside the try block become a fresh
 * response carrying only INTERNAL_ERROR.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.main.ProjectData;
import com.galroto.ctf.saturn.client.apps.main.ProjectDataHandler;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.client.common.UserPickerConfiguration;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserListFilter;
import com.jalvinex.sf.server.services.user.UserPickerFilter;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class UserPickerSearch implements
        Command<UserPickerSearchRequest, UserPickerSearchResponse> {
    @Inject
    private UserService userService;

    @Inject
    private CoreService coreService;

    @Inject
    private UserPickerSearchHelper userPickerSearchHelper;

    private static final Logger smLogger = Logger
            .getLogger(UserPickerSearch.class);

    @Override
    public Class<UserPickerSearchRequest> getInputClass() {
        return UserPickerSearchRequest.class;
    }

    @Override
    public UserPickerSearchResponse execute(UserSessionKey sessionKey,
            UserDO currentUserData, UserPickerSearchRequest request,
            Session session) {
        UserPickerSearchResponse response = new UserPickerSearchResponse();
        // Checked before the request is read, so an unauthenticated call returns a response with
        // nothing but USER_NOT_AUTHENTICATED set.
        if (currentUserData == null) {
            response.setResponseType(UserPickerSearchResponseType.USER_NOT_AUTHENTICATED);
            return response;
        }
        long userPickerConfigId = request.getUserPickerConfigId();
        String formId = request.getFormId();
        String elementName = request.getElementName();
        String operationScope = request.getOperationScope();

        UserPickerConfiguration pickerConfig = userPickerSearchHelper
                .getUserPickerconfiguration(userPickerConfigId, formId,
                        elementName, operationScope);
        // No configuration matched the form, element, config id and operation scope, so nothing
        // else is filled in.
        if (pickerConfig == null) {
            response.setResponseType(UserPickerSearchResponseType.ERROR);
            return response;
        }
        ProjectData projectData = request.getProjectData();
        boolean siteWideUser = false;
        // siteWideUser stays false without project data or a project path; when true, the search
        // later ignores the picker filter.
        if (projectData != null && projectData.getProjectPath() != null) {
            String projectPathStr = projectData.getProjectPath();
            ProjectPath projectPath = ProjectPath.fromMercury(projectPathStr);
            siteWideUser = isSitewideUserProject(projectPath);
        }
        boolean multiple = pickerConfig.getIsMultiple();
        response.setMultiple(String.valueOf(pickerConfig.getIsMultiple()));
        response.setAutoSubmit(String.valueOf(pickerConfig.getIsAutoSubmit()));
        response.setFormId(pickerConfig.getFormId());
        response.setElementName(pickerConfig.getElementName());
        response.setIsAdd(request.getIsAdd());
        if (request.getReturnTo() != null) {
            response.setReturnTo(request.getReturnTo());
        }
        // Multi-select pickers take the comma-separated saved IDs, and single-select pickers take
        // the one found ID.
        String[] selectedUserIds = getSelectedUserIDs(multiple, request);
        response.setNobodyIsSelected(false);
        // Get the nobody user data to check if "nobody" is selected
        UserDO nobodyUserData = userService.getNobodyUserData(
                new UserSessionKey[] { sessionKey });
        // The nobody lookup just above runs before the try block, so an exception from it is not
        // turned into INTERNAL_ERROR.
        String nobodyUserId = nobodyUserData.key().getGuid();
        response.setNobodyUserId(nobodyUserId);
        try {
            boolean showNobody = pickerConfig.getAllowNobody();
            if (hasSelectedUserIDs(selectedUserIds)) {
                StringFilter filter = StringFilter.newInFilter(
                        UserListFilter.ID, selectedUserIds);
                UserList selectedUsers = userService.listUsers(filter,
                           false, new UserSessionKey[] { sessionKey });
                response.setSelectedUsers(selectedUsers);
                // The nobody user is flagged as selected only when the configuration allows nobody
                // and its ID appears among the selected IDs.
                if(showNobody) {
                    for (String userId : selectedUserIds) {
                       if(nobodyUserId.equals(userId)) {
                           response.setNobodyIsSelected(true);
                       }
                    }
                }
            }
            String searchTerm = request.getSearchTerm();
            // With no search term only the selected users are returned, and showNobody keeps the
            // configuration's value.
            if (!StringUtil.isEmpty(searchTerm)) {
                String objectId = request.getObjectId();
                Path path;
                // An object ID wins over the project data paths, and its resolved GUID is echoed
                // back in the response.
                if (!StringUtil.isEmpty(objectId)) {
                    ObjectKey key = coreService.getObjectKey(objectId,
                            new UserSessionKey[] { sessionKey });
                    response.setObjectId(key.getGuid());
                    path = coreService.getObjectPath(key, new UserSessionKey[] {
                            sessionKey });
                } else {
                    path = getPath(request, sessionKey);
                }
                UserPickerFilter userPickerFilter = userPickerSearchHelper
                        .getUserPickerFilter(pickerConfig, path);
                String wildCard = request.getWildcard();
                // Only the exact value all switches on the wildcard; any other value leaves the
                // picker filter's wildcard as it was.
                if (wildCard != null && wildCard.equals("all")) {
                    // Search with a wildcard so that all matches are returned
                    userPickerFilter.setWildCard("*");
                }
                UserList userList = getUserList(sessionKey, request,
                        userPickerFilter, siteWideUser);
                // With no matches the user list and its size are left unset, so the response
                // carries a null list and size 0.
                if (userList.size() > 0) {
                    // The size is the total match count before paging, so the client can work out
                    // the number of pages.
                    response.setUserListSize(userList.size());
                    // only paginate if results are >0
                    UserList paginatedUserList = paginate(request, userList);
                    response.setUserList(paginatedUserList);
                }
                // the nobody option is not shown with search results
                showNobody = false;
            }
            response.setShowNobody(String.valueOf(showNobody));
            response.setPrePopulateForm(true);
        } catch (Exception e) {
            // The partly filled response is dropped; the new one has only the response type, and
            // only the exception message is logged.
            smLogger.error("Exception in Search Users, " + e.getMessage());
            response = new UserPickerSearchResponse();
            response.setResponseType(UserPickerSearchResponseType.INTERNAL_ERROR);
            return response;
        }
        response.setResponseType(UserPickerSearchResponseType.SUCCESS);
        return response;
    }

    /**
     * Builds an OR of two contains filters, so a user matches when either the full name or the
     * email contains the search term. The site-wide case lists active users with that filter
     * alone, while the other case also applies the picker filter.
     */
    private UserList getUserList(UserSessionKey sessionKey,
            UserPickerSearchRequest request,
            UserPickerFilter userPickerFilter, boolean siteWideUser)
            throws SearchQuerySyntaxException {
        String searchTerm = request.getSearchTerm();
        FilterOrCombiner filterOrCombiner = new FilterOrCombiner();
        filterOrCombiner.add(StringFilter.newContainsFilter(
                UserListFilter.FULL_NAME, searchTerm));
        filterOrCombiner.add(StringFilter.newContainsFilter(
                UserListFilter.EMAIL, searchTerm));
        UserList userList;
        if (siteWideUser) {
            userList = userService.listActiveUsers(filterOrCombiner,
                    new UserSessionKey[] {sessionKey});
        } else {
            userList = userService.getUserPickerList(userPickerFilter,
                    filterOrCombiner, new UserSessionKey[] { sessionKey });
        }
        return userList;
    }

    /**
     * Treats offset as a 1-based page number and limit as the page size, keeping indices from
     * (offset - 1) * limit up to offset * limit - 1. For example, offset 2 and limit 10 keep
     * indices 10 to 19, so a list of 15 yields 5 rows. If either value is zero or negative, the
     * whole list is returned unchanged.
     */
    public UserList paginate(UserPickerSearchRequest request,
            UserList userList) {

        final int offset = request.getOffset();
        final int limit = request.getLimit();
        if(offset > 0 && limit > 0) {
           UserList filteredList = new UserList();
           for (int i = 0; i < userList.size(); i++) {
            if (i >= (request.getOffset() - 1) * request.getLimit()
                && i < request.getOffset() * request.getLimit()) {
                filteredList.add((CustomDataRow) userList.get(i));
            }
           }
          return filteredList;
        } else {
            return userList;
        }
    }
    
    /**
     * True only for a non-null path equal to the projects branch, which makes the search
     * site-wide.
     */
    public boolean isSitewideUserProject(ProjectPath projectPath) {
        return projectPath != null
                && projectPath.equals(ProjectPath.PROJECTS_BRANCH);
    }
    
    /**
     * Only the first entry is checked: splitting ",a" gives ["", "a"], which counts as no
     * selection, and a null first entry from single mode does the same.
     */
    private boolean hasSelectedUserIDs(String[] selectedUserIds) {
        return selectedUserIds != null && selectedUserIds.length > 0 &&
        		selectedUserIds[0]!= null && !"".equals(selectedUserIds[0]);
    }

    private String[] getSelectedUserIDs(boolean multiple,
            UserPickerSearchRequest request) {
        if (multiple) {
            return getSavedUserIds(request);
        } else {
            // A missing found ID gives an array holding one null, which hasSelectedUserIDs treats
            // as no selection.
            return new String[] { request.getFoundSingle() };
        }
    }

    private String[] getSavedUserIds(UserPickerSearchRequest request) {
        String savedUserIds = request.getUserIDs();
        if (savedUserIds != null && !"".equals(savedUserIds)) {
            // String.split drops trailing empty entries, so "a,b," gives ["a", "b"], but inner
            // empties such as the one in "a,,b" are kept.
            return savedUserIds.split(",");
        } else {
            return new String[0];
        }
    }

    /**
     * Picks the most specific path the project data offers: item path first, then folder path,
     * then project path.
     */
    private Path getPath(UserPickerSearchRequest request,
            UserSessionKey sessionKey) {
        ProjectData projectData = request.getProjectData();
        ProjectDataHandler projectDataHandler = new ProjectDataHandler(
                projectData, sessionKey);
        if (projectDataHandler.getItemPath() != null) {
            return projectDataHandler.getItemPath();
        } else if (projectDataHandler.getFolderPath() != null) {
            return projectDataHandler.getFolderPath();
        } else {
            return projectDataHandler.getProjectPath();
        }
    }
}
