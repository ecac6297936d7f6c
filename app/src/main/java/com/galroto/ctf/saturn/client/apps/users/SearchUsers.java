package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.task.service.TaskService;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectMemberListFilter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailListFilter;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Search Users command giving the possible user assignees for Artifact
 * Assigned To, Task Assigned To, Submitted By and Topics Created By And Last
 * Post By fields
 * @goal Returns a list of users,
 *       results found based on the filter text and folder Id passed.
 * @beaninfo <strong>JSON request input example:</strong>
 *           <code>{ &quot;searchText&quot;: &quot;User&quot;,
 *           &quot;folderId&quot;: &quot;tracker3030&quot;, &quot;fieldName&quot;: &quot;assignedTo&quot; }</code>
 *           <p>
 *           <strong>JSON response object:</strong> <code>{
 * 	"listUsers": [{
 * 		"key": "sampleuser",
 * 		"value": "User, Sample"
 *        }, {
 * 		"key": "test",
 * 		"value": "User, Test"
 *            }
 * 		],
 * 	"responseType": "Success"
 *       }</code> </p>
 * 
 *           Details (required fields are set in bold): <br>
 *           <strong>folderId:</strong> The folder under which the search is to be done, <br>
 *           <strong>fieldName:</strong> The field name in the form
 *           &quot;assignedTo&quot;, &quot;submittedBy&quot;,
 *           &quot;topicCreatedBy&quot;, <br>
 *           <strong>searchText:</strong> The filter text. <br>
 */
@Dependent
public class SearchUsers implements Command<SearchUsersRequest, SearchUsersResponse> {

    /** Logger object */
    private static final Logger smLogger = Logger.getLogger(SearchUsers.class);

    /** constant for the Artifact Assigned To field */
    private static final String ASSIGNED_TO = "assignedTo";

    /** constant for the Artifact Submitted By field */
    private static final String SUBMITTED_BY = "submittedBy";

    /** constant for the Artifact Last Modified By field */
    private static final String LAST_MODIFIED_BY = "lastModifiedBy";

    /** constant for the Planning Folder Created By field */
    private static final String CREATED_BY = "createdBy";

    /** constant for the Planning Folder Assigned To field */
    private static final String PF_ASSIGNED_TO = "pfAssignedTo";

    /** constant for the Teams Assigned To field */
    private static final String TEAMS_ASSIGNED_TO = "teamsAssignedTo";

    /** constant for the Task Assigned To field */
    private static final String TASK_ASSIGNED_TO = "taskAssignedTo";

    /** constant for the Topic Created By field */
    private static final String TOPIC_CREATED_BY = "topicCreatedBy";

    /** constant for the Topic Last Post By field */
    private static final String TOPIC_LAST_POST_BY = "topicLastPostBy";

    /** the core service */
    @Inject
    private CoreService coreService;

    /** the tracker service */
    @Inject
    private TrackerService trackerService;

    /** the task service */
    @Inject
    private TaskService taskService;

    /** the team service */
    @Inject
    private TeamService teamService;

    /** the user service */
    @Inject
    private UserService userService;

    /** the application registry service */
    @EJB
    ApplicationRegistryService appRegService;

    /**
     * Returns the class that the request input for this command is bound to.
     */
    @Override
    public Class<SearchUsersRequest> getInputClass() {
        return SearchUsersRequest.class;
    }

    /**
     * Executes the search users functionality for Artifact Assigned To, Task
     * Assigned To, Submitted By and Topics Created By And Last Post By fields
     * of Tracker and Topics.
     * @param sessionKey user session for the user that is currently logged on
     * @param currentUserData data object for current logged in user
     * @param requestData input request object for search users request
     * @param session current session contains information about this request,
     *            e.g. logged in user, date format, collection of error messages
     *            ...
     * @return user list based on the search results
     */
    @Override
    public SearchUsersResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
            SearchUsersRequest requestData, Session session) {
        // The response starts with a null list and a null responseType. It is returned unchanged
        // when the search text is empty, so the caller then sees neither Success nor Error.
        SearchUsersResponse response = new SearchUsersResponse();
        try {

            String searchText = requestData.getSearchText();
            // Empty search text skips every service call.
            if (!StringUtil.isEmpty(searchText)) {
                // This filter matches member full names containing the text. The planning folder
                // and team branches ignore it and build their own filter on assignee full name.
                FilterOrCombiner filter = new FilterOrCombiner();
                filter.add(StringFilter.newContainsFilter(ProjectMemberListFilter.FULL_NAME,
                        searchText));

                String fieldName = requestData.getFieldName();

                // No need to set folderKey when we want to list project teams
                FolderKey folderKey = null;
                // For teams the folderId holds a team id and is passed on as it is. Every other
                // field needs the id to resolve to a FolderKey, and later branches narrow that key
                // further to TrackerKey or PlanningFolderKey.
                if (!TEAMS_ASSIGNED_TO.equals(fieldName)) {
                    folderKey = (FolderKey) appRegService.getObjectKey(requestData.getFolderId());
                }
                List<KeyValue> listUsers;

                // The field name picks the lookup. The name comparison is exact and
                // case-sensitive.
                if (ASSIGNED_TO.equals(fieldName)) {
                    listUsers = getArtifactAssignees(filter, folderKey, searchText, session,
                            sessionKey);
                } else if (PF_ASSIGNED_TO.equals(fieldName)) {
                    listUsers = getPlanningFolderAssignees(folderKey, searchText, session,
                            sessionKey);
                } else if (TEAMS_ASSIGNED_TO.equals(fieldName)) {
                    listUsers = getTeamAssignees(requestData.getFolderId(), searchText, session,
                            sessionKey);
                } else if (TASK_ASSIGNED_TO.equals(fieldName)) {
                    listUsers = getTaskAssignees(filter, folderKey, searchText, session, sessionKey);
                } else if (SUBMITTED_BY.equals(fieldName) || CREATED_BY.equals(fieldName)) {
                    // Submitted-by and created-by share one lookup, which does not descend into
                    // subfolders.
                    listUsers = getItemCreators(filter, folderKey, false, sessionKey);
                } else if (TOPIC_CREATED_BY.equals(fieldName)) {
                    // Topic creators are looked up through folder creators, with subfolders
                    // included.
                    listUsers = getFolderCreators(filter, folderKey, sessionKey);
                } else if (TOPIC_LAST_POST_BY.equals(fieldName)) {
                    // Last post by uses the same item-creator lookup as submitted-by, but it
                    // descends into subfolders.
                    listUsers = getItemCreators(filter, folderKey, true, sessionKey);
                } else if (LAST_MODIFIED_BY.equals(fieldName)) {
                    listUsers = getItemEditors(filter, folderKey, sessionKey);
                } else {
                    // An unknown field name still yields Success, with an empty list.
                    listUsers = new ArrayList<KeyValue>();
                }

                response.setListUsers(listUsers);
                response.setResponseType(SearchUsersResponseType.Success);
            }

        } catch (NoSuchObjectException | RBACPermissionDeniedException | SearchQuerySyntaxException
                | PermissionDeniedException e) {

            // The cast assumes all four caught exception types extend SfApplicationException. Only
            // the message is logged, not the stack trace.
            smLogger.error("Error while searching users: " + ((SfApplicationException) (Object) e).getMessage());
            // On error the response's user list stays null.
            response.setResponseType(SearchUsersResponseType.Error);
        }

        return response;
    }

    /**
     * Retrieves the list of artifact assignees
     * @param filter the filter object
     * @param folderKey the FolderKey
     * @param searchText the filter text
     * @param session the current session
     * @param sessionKey user session for the user that is currently logged on
     * @return the artifact assignees list
     * @throws NoSuchObjectException exception thrown if folderKey is wrong
     */
    private List<KeyValue> getArtifactAssignees(FilterOrCombiner filter, FolderKey folderKey,
            String searchText, Session session, UserSessionKey sessionKey)
            throws NoSuchObjectException {
        // The folder key must be a tracker key here. The raw UserList cast lets the result be read
        // as UserRow entries.
        UserList<UserRow> assignedToList = (UserList) trackerService.getProjectMembersAndArtifactAssignees(
                (TrackerKey) folderKey, filter, new UserSessionKey[] { sessionKey });

        List<KeyValue> listUsers = getUsersList(assignedToList);

        // The nobody entry is appended after getUsersList has sorted the list, so it always comes
        // last.
        KeyValue nobodyUser = getNobodyUserData(searchText, session, sessionKey);
        if (nobodyUser != null) {
            listUsers.add(nobodyUser);
        }
        return listUsers;
    }

    /**
     * Retrieves the list of task assignees
     * @param filter the filter object
     * @param folderKey the FolderKey
     * @param searchText the filter text
     * @param session the current session
     * @param sessionKey user session for the user that is currently logged on
     * @return the task assignees list
     * @throws NoSuchObjectException exception thrown if folderKey is wrong
     */
    private List<KeyValue> getTaskAssignees(FilterOrCombiner filter, FolderKey folderKey,
            String searchText, Session session, UserSessionKey sessionKey)
            throws NoSuchObjectException {
        // The task service takes a folder path, not a key, so the key is resolved to its path
        // first.
        UserList<UserRow> assignedToList = (UserList) taskService.getProjectMembersAndTaskAssignees(
                coreService.getFolderPath(folderKey, new UserSessionKey[] { sessionKey }), filter,
                new UserSessionKey[] { sessionKey });

        List<KeyValue> listUsers = getUsersList(assignedToList);

        KeyValue nobodyUser = getNobodyUserData(searchText, session, sessionKey);
        if (nobodyUser != null) {
            listUsers.add(nobodyUser);
        }
        return listUsers;
    }

    /**
     * Retrieves the list of planning folder assignees
     * @param folderKey the FolderKey
     * @param searchText the filter text
     * @param session the current session
     * @param sessionKey user session for the user that is currently logged on
     * @return the planning folder assignees list
     * @throws SearchQuerySyntaxException
     * @throws RBACPermissionDeniedException
     * @throws NoSuchObjectException exception thrown if folderKey is wrong
     */
    private List<KeyValue> getPlanningFolderAssignees(FolderKey folderKey, String searchText,
            Session session, UserSessionKey sessionKey) throws NoSuchObjectException,
            RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {
        // The insertion order of the set keeps the columns in the order given. getUsersList reads
        // the assignee username and full name from each row.
        Set<String> columnsSet = new LinkedHashSet<String>();
        columnsSet.add("id");
        columnsSet.add("assignedToFullname");
        columnsSet.add("assignedToUsername");

        FilterOrCombiner filter = new FilterOrCombiner();
        // This filter matches the assignee's full name, not a project member's, so only users who
        // already have artifacts in the tree are found.
        filter.add(StringFilter.newContainsFilter(ArtifactDetailListFilter.ASSIGNED_TO_FULLNAME,
                searchText));

        ArtifactDetailList<ArtifactDetailRow> artifactList = trackerService.listArtifactsInPlanningFolderTreeView(
                (PlanningFolderKey) folderKey, columnsSet, filter, true, new UserSessionKey[] { sessionKey });
        return getUsersList(artifactList, searchText, session, sessionKey);
    }

    /**
     * Retrieves the list of teams assignees
     * @param teamId the Team Id
     * @param searchText the filter text
     * @param session the current session
     * @param sessionKey user session for the user that is currently logged on
     * @return the teams assignees list
     * @throws SearchQuerySyntaxException
     * @throws RBACPermissionDeniedException
     * @throws NoSuchObjectException exception thrown if folderKey is wrong
     */

    private List<KeyValue> getTeamAssignees(String teamId, String searchText, Session session,
            UserSessionKey sessionKey) throws NoSuchObjectException,
            RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {

        Set<String> columnsSet = new LinkedHashSet<String>();
        columnsSet.add("id");
        columnsSet.add("assignedToFullname");
        columnsSet.add("assignedToUsername");

        FilterOrCombiner filter = new FilterOrCombiner();
        filter.add(StringFilter.newContainsFilter(ArtifactDetailListFilter.ASSIGNED_TO_FULLNAME,
                searchText));

        // The team's project is looked up because the team view query takes the project path, not
        // the team alone.
        Team team = teamService.getTeamData(teamId, new String[] { sessionKey.getGuid() });
        ProjectPath projectPath = coreService.getProjectPath(new ProjectKey(team.getProjectId()),
                new UserSessionKey[] { sessionKey });
        ArtifactDetailList<ArtifactDetailRow> artifactList = trackerService.listArtifactsInTeamView(
                projectPath, columnsSet, teamId, filter, true, false,
                new UserSessionKey[] { sessionKey });
        return getUsersList(artifactList, searchText, session, sessionKey);
    }

    /**
     * Converts the value of the search query into a List of KeyValue
     * @param artifactList Artifact List
     * @param searchText the filter text
     * @param session the current session
     * @param sessionKey user session for the user that is currently logged on
     * @return the List of KeyValue
     */
    private List<KeyValue> getUsersList(ArtifactDetailList<ArtifactDetailRow> artifactList,
            String searchText, Session session, UserSessionKey sessionKey) {
        // Usernames already added are kept here so that an assignee owning several artifacts
        // appears once.
        List<String> usernames = new ArrayList<String>();
        List<KeyValue> listUsers = new ArrayList<KeyValue>();
        for (ArtifactDetailRow row : artifactList) {
            String username = row.getAssignedToUsername();

            /* do not add as user the nobody user neither repeated users */
            if (!"nobody".equals(username) && !usernames.contains(username)) {

                KeyValue keyValue = new KeyValue();
                keyValue.setKey(username);
                keyValue.setValue(row.getAssignedToFullname());
                listUsers.add(keyValue);
                usernames.add(username);
            }
        }
        // The sort is by display name, ignoring case. Collections.sort is stable, so users with
        // equal names keep the order in which they were first met.
        Collections.sort(listUsers, new Comparator<KeyValue>() {
            @Override
            public int compare(KeyValue user1, KeyValue user2) {
                return user1.getValue().compareToIgnoreCase(user2.getValue());
            }
        });

        // The nobody user was skipped in the loop above. It is added back, last, only when the
        // search text asks for it.
        KeyValue nobodyUser = getNobodyUserData(searchText, session, sessionKey);
        if (nobodyUser != null) {
            listUsers.add(nobodyUser);
        }
        return listUsers;
    }

    /**
     * Converts the value of the search query into a KeyValue for the nobody user
     * @param searchText the filter text
     * @param session the current session
     * @param sessionKey user session for the user that is currently logged on
     * @return the KeyValue of the nobody user, or {@code null} if the filter
     *         text does not contain "none"
     */
    private KeyValue getNobodyUserData(String searchText, Session session, UserSessionKey sessionKey) {
        KeyValue keyValue = null;
        // The match on "none" is a case-insensitive substring test. For example, "NONE" and
        // "nonexistent" both add the entry, while "no" does not.
        if (searchText.toLowerCase().contains("none")) {
            keyValue = new KeyValue();
            // The key is the nobody user's real username from the user service. The label comes
            // from the message bundle for the current request.
            keyValue.setKey(userService.getNobodyUserData(new UserSessionKey[] { sessionKey }).getUsername());
            keyValue.setValue(MessageUtil.renderCommonString(session.getHttpServletRequest(),
                    "common.nobody.text"));
        }
        return keyValue;
    }

    /**
     * Retrieves the list of topic creators
     * @param filter the filter object
     * @param folderKey the FolderKey
     * @param sessionKey user session for the user that is currently logged on
     * @return the topic creators list
     * @throws NoSuchObjectException exception thrown if folderKey is wrong
     */
    private List<KeyValue> getFolderCreators(FilterOrCombiner filter, FolderKey folderKey,
            UserSessionKey sessionKey) throws NoSuchObjectException {
        // Folder creators are searched with subfolders included.
        UserList<UserRow> folderCreators = (UserList) coreService.getProjectMembersAndFolderCreators(
                folderKey, filter, true, new UserSessionKey[] { sessionKey });
        return getUsersList(folderCreators);
    }

    /**
     * Retrieves the list of item creators
     * @param filter the filter object
     * @param folderKey the FolderKey
     * @param recursive if search should include subfolders
     * @param sessionKey user session for the user that is currently logged on
     * @return the item creators list
     * @throws NoSuchObjectException exception thrown if folderKey is wrong
     */
    private List<KeyValue> getItemCreators(FilterOrCombiner filter, FolderKey folderKey,
            boolean recursive, UserSessionKey sessionKey) throws NoSuchObjectException {
        UserList<UserRow> itemCreators = (UserList) coreService.getProjectMembersAndItemCreators(
                folderKey, filter, recursive, new UserSessionKey[] { sessionKey });
        return getUsersList(itemCreators);
    }

    /**
     * Retrieves the list of item editors
     * @param filter the filter object
     * @param folderKey the FolderKey
     * @param sessionKey user session for the user that is currently logged on
     * @return the item editors list
     * @throws NoSuchObjectException exception thrown if folderKey is wrong
     */
    private List<KeyValue> getItemEditors(FilterOrCombiner filter, FolderKey folderKey,
            UserSessionKey sessionKey) throws NoSuchObjectException {
        // Item editors are searched without subfolders.
        UserList<UserRow> editorList = (UserList) coreService.getProjectMembersAndItemEditors(
                folderKey, filter, false, new UserSessionKey[] { sessionKey });
        return getUsersList(editorList);
    }

    /**
     * Converts the value of the UserList (<UserRow>) into a List of KeyValue
     * @param UserRowList UserList object
     * @return the List of KeyValue
     */
    public static List<KeyValue> getUsersList(UserList<UserRow> UserRowList) {
        // This overload keeps every row, with no deduplication and no nobody entry. The key is the
        // username and the value is the full name.
        List<KeyValue> listUsers = new ArrayList<KeyValue>();
        for (UserRow row : UserRowList) {
            KeyValue keyValue = new KeyValue();
            keyValue.setKey(row.getUsername());
            keyValue.setValue(row.getFullName());
            listUsers.add(keyValue);
        }
        // The sort is case-insensitive by full name. For example, "adams, Ann" sorts before
        // "Baker, Bob".
        Collections.sort(listUsers, new Comparator<KeyValue>() {
            @Override
            public int compare(KeyValue user1, KeyValue user2) {
                return user1.getValue().compareToIgnoreCase(user2.getValue());
            }
        });
        return listUsers;
    }
}
