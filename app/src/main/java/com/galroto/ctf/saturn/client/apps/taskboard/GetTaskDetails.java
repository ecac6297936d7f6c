/*
 * Serves a JSON endpoint that gathers what the taskboard needs to show and edit one task. execute
 * resolves the project and the task's tracker and checks view permission. Unless the tracker is
 * locked, it fills an ArtifactCardDetailTO step by step with permissions, assignees, at most five
 * comments, units, allowed statuses, required fields in layout order and the team hierarchy.
 * GetTaskDetailsHelper turns that object and the folder's fields into the returned
 * DetailedArtifact, which then gets an edit flag, and the response also gets the nobody user. Each
 * failure is logged and mapped to a response type rather than thrown.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.comment.service.CommentService;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.field.service.FolderLayoutService;
import com.galroto.ctf.saturn.client.apps.common.JSONServlet;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.team.SimpleTeam;
import com.galroto.ctf.saturn.client.apps.tracker.DetailedArtifact;
import com.galroto.ctf.saturn.client.apps.users.User;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.client.apps.projectboards.ArtifactCardDetailTO;
import com.jalvinex.sf.client.apps.projectboards.ArtifactEditorRequiredFieldsTO;
import com.jalvinex.sf.client.apps.tracker.TrackerFieldsUtil;
import com.jalvinex.sf.client.apps.tracker.TrackerUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.comment.CommentList;
import com.jalvinex.sf.server.services.comment.CommentRow;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FolderLayoutDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/ctf-api/taskboard/getTaskDetails")
public class GetTaskDetails extends JSONServlet<GetTaskDetailsRequest, GetTaskDetailsResponse> {

    private static final Logger smLogger = Logger.getLogger(GetTaskDetails.class);
    private static final long serialVersionUID = -2346903918136971357L;

    @Inject
    private TrackerService tracker;

    @Inject
    private CommentService commentService;

    @Inject
    private FolderLayoutService folderLayoutService;

    @Inject
    private TeamService teamService;

    @Inject
    private CoreService coreService;

    @Inject
    private AccessControlService accessControlService;

    @Inject
    private UserService userService;

    public GetTaskDetails() {
        super(GetTaskDetailsRequest.class);
    }

    /**
     * Returns the details of the requested task.
     */
    @Override
    public GetTaskDetailsResponse execute(HttpServletRequest req, HttpServletResponse resp, GetTaskDetailsRequest request,
            Session session) {

        GetTaskDetailsResponse response = new GetTaskDetailsResponse();

        try {

            FieldService fieldService = ServiceUtil.getFieldService();
            UserSessionKey sessionKey = SessionManager.getUserSessionKey(req);

            // Validation of Project
            String projectPath = request.getProjectPath();
            // This lookup runs before the emptiness guard, so the project path is resolved even
            // when the task id is empty; projectId is later used only for the team list.
            String projectId = coreService.getProjectKey(ProjectPath.fromMercury(projectPath),
                    new UserSessionKey[] { sessionKey }).getGuid();
            String artifactId = request.getTaskId();

            ArtifactDO artifactDO = null;
            ItemPath artifactPath = null;
            TrackerKey trackerKey = null;
            ProjectKey projectKey = null;
            String teamId = null;

            // Both values must be non-empty for the task, its path and its tracker to be loaded
            // and for the view permission to be checked.
            if (!StringUtil.isEmpty(projectPath) && !StringUtil.isEmpty(artifactId)) {
                artifactDO = tracker.getArtifactData(new ArtifactKey(artifactId), new UserSessionKey[] { sessionKey });
                artifactPath = coreService.getItemPath(artifactDO.key(), new UserSessionKey[] { sessionKey });
                trackerKey = (TrackerKey) coreService.getFolderKey(artifactDO.getFolderId().getGuid(),
                        new UserSessionKey[] { sessionKey });
                // projectKey is resolved from the same path as projectId and feeds the unit system
                // lookup.
                projectKey = coreService.getProjectKey(ProjectPath.fromMercury(projectPath),
                        new UserSessionKey[] { sessionKey });

                // Permission check
                AccessControl.checkPermission(req, ArtifactType.CATEGORY_VIEW.VIEW, trackerKey);

                // These attributes stay on req for the rest of this request, including the helper
                // calls below that receive req.
                req.setAttribute("itemPath", artifactPath);
                req.setAttribute("folderKey", trackerKey);
                req.setAttribute("projectPath", ProjectPath.fromMercury(projectPath));
            }

            // Everything from here on needs artifactDO and trackerKey from the block above. With
            // an empty path or task id they stay null, and the request ends in the generic catch
            // as ErrorFetchingArtifact. A task without a team leaves teamId null.
            if (artifactDO.getTeamId() != null) {
                teamId = artifactDO.getTeamId().getGuid();
            }

            // A null lock info means the tracker is not locked. Only then is the task built;
            // otherwise the response carries TrackerLocked and no task.
            LockInfo lockInfo = tracker.getTrackerLockInfo(trackerKey, new UserSessionKey[] { sessionKey });
            if (lockInfo == null) {

                ArtifactCardDetailTO artifactCardDetailTO = new ArtifactCardDetailTO();
                artifactCardDetailTO.setArtifactDO(artifactDO);
                artifactCardDetailTO.setArtifactPermissons(TrackerUtil.getArtifactPermissions(sessionKey, req, artifactDO));
                artifactCardDetailTO.setAssignedUser(TrackerUtil.getAssignedToUser(req, sessionKey, artifactDO.getAssignedTo()));
                artifactCardDetailTO.setAssignedList(TrackerUtil.getAssignedUserList(req, artifactDO, true, sessionKey));

                //Get the tracker details
                TrackerDO trackerDO = tracker.getTrackerData(trackerKey, false, new UserSessionKey[] { sessionKey });

                // Get at most the first five comments
                CommentList<CommentRow> commentList = commentService.listComments(artifactDO.getId(),
                        new UserSessionKey[] { sessionKey });
                // With 3 comments this takes subList(0, 3), and with 8 it takes subList(0, 5). The
                // result is limited to the order in which listComments returns the comments.
                List<CommentRow> comments = (commentList.size() < 5) ? commentList.subList(0, commentList.size())
                        : commentList.subList(0, 5);
                artifactCardDetailTO.setCommentList(comments);

                // Get the tracker unit system
                List<TrackerUnitDO> unitsList = tracker.getUnitSystem(projectKey, new UserSessionKey[] { sessionKey });

                // Get the Unit type of Tracker
                String trackerUnitId = trackerDO.getTrackerUnitId().getGuid();
                String selectedUnitId = null;
                // Units are matched on guid, but the stored selection is the id's toString form.
                // selectedUnitId stays null when no unit in the project list matches the tracker's
                // unit.
                for (TrackerUnitDO unitDO : unitsList) {
                    if (unitDO.getId().getGuid().equals(trackerUnitId)) {
                        selectedUnitId = unitDO.getId().toString();
                        break;
                    }
                }
                artifactCardDetailTO.setTrackerUnitList(unitsList);
                artifactCardDetailTO.setSelectedUnitId(selectedUnitId);

                // Lets get all fields for the folder
                FieldDO fields[] = fieldService.getAllFieldsWithNulls(artifactDO.getFolderId(),
                        new UserSessionKey[] { sessionKey });

                // Create List of Transition TO's
                List<TransitionData> transitionlist = TrackerUtil.getTransitionList(req, artifactDO, trackerKey, sessionKey);
                // Status choices, the transition map and the hidden field map all come from the
                // same transition list, so they describe the same set of moves.
                artifactCardDetailTO.setStatusMap(getStatusList(req, sessionKey, transitionlist));
                artifactCardDetailTO.setTransitionMap(TrackerFieldsUtil.getTransitionMap(transitionlist));
                artifactCardDetailTO
                        .setTransitionHiddenFieldMap(TrackerFieldsUtil.getTransitionHiddenFieldMap(transitionlist));

                // The workflow fields of the transitions are passed in alongside all of the
                // folder's fields. The resulting required fields are then put in folder layout
                // order.
                List<ArtifactEditorRequiredFieldsTO> requiredFields = TrackerUtil.getOtherRequiredFields(req, fields,
                        artifactDO, TrackerFieldsUtil.getTransitionWorkFlowFields(transitionlist), sessionKey, projectPath);
                List<FolderLayoutDO> folderLayoutDOList = folderLayoutService.getFolderLayout(artifactDO.getFolderId(),
                        new UserSessionKey[] { sessionKey });
                artifactCardDetailTO.setOtherRequiredFields(TrackerUtil.getOrderedOtherFieldList(folderLayoutDOList,
                        requiredFields));

                // Teams are requested by the project guid string and a String array of the session
                // guid, and getTeams is called with false.
                Iterable<Team> teamList = teamService.getTeams(projectId, false, new String[] { sessionKey.getGuid() });
                artifactCardDetailTO.setTeamHierarchy(TaskboardUtil.generateSimpleTeamHierarchy(teamList,
                        RequestUtil.getUserLocale(req)));
                // The selected team falls back to a localized "None" entry when the task has no
                // team or the team cannot be read.
                artifactCardDetailTO.setSelectedSimpleTeam(getSelectedSimpleTeam(req, teamId, sessionKey));

                // Consumes the fully filled transfer object, so every setter above must run before
                // this call.
                DetailedArtifact task = GetTaskDetailsHelper.populateTaskDetails(req, artifactCardDetailTO, fields);

                FolderPath trackerPath = coreService.getFolderPath(trackerKey, new UserSessionKey[] { sessionKey });
                // canEdit comes from a general edit permission check on the tracker's folder path,
                // separate from the view check done earlier.
                task.setCanEdit(accessControlService.hasGeneralPermission(ProjectPath.fromMercury(projectPath),
                        ArtifactType.CATEGORY_EDIT.EDIT, trackerPath, new UserSessionKey[] { sessionKey }));

                response.setTask(task);

                // Runs only on the unlocked path, after the task is set; a failure here skips
                // Success and falls into the catches.
                getNobodyUser(response, sessionKey);

                response.setResponseType(GetTaskDetailsResponseType.Success);
            } else {
                response.setResponseType(GetTaskDetailsResponseType.TrackerLocked);
            }
        } catch (InvalidUsernameException e) {
            // The specific catches come before the generic one. NoSuchObjectException,
            // InvalidProjectException and any other exception all end as ErrorFetchingArtifact,
            // and only the message is logged.
            smLogger.error("Invalid username." + e.getMessage());
            response.setResponseType(GetTaskDetailsResponseType.InvalidUsername);

        } catch (RBACPermissionDeniedException e) {
            smLogger.error("Invalid Taskboard Preference." + e.getMessage());
            response.setResponseType(GetTaskDetailsResponseType.PermissionDenied);

        } catch (SearchQuerySyntaxException e) {
            smLogger.error("System Error." + e.getMessage());
            response.setResponseType(GetTaskDetailsResponseType.SystemError);

        } catch (NoSuchObjectException e) {
            smLogger.error("Error in fetching Artifacts." + e.getMessage());
            response.setResponseType(GetTaskDetailsResponseType.ErrorFetchingArtifact);

        } catch (InvalidProjectException e) {
            smLogger.error("Error in fetching Artifacts." + e.getMessage());
            response.setResponseType(GetTaskDetailsResponseType.ErrorFetchingArtifact);

        } catch (Exception e) {
            smLogger.error("Error in fetching Artifacts." + e.getMessage());
            response.setResponseType(GetTaskDetailsResponseType.ErrorFetchingArtifact);
        }

        return response;

    }

    /**
     * Get the list of status values valid for the present status of the artifact.
     * 
     * @param request
     *            HTTP request through which the artifact is obtained
     * @param sessionKey
     *            session key of the user making the request
     * @param transitionList
     *            list of transitionTO's of the workflow
     * @return Map of Status Values and Status Value Names
     */
    private Map<String, String> getStatusList(HttpServletRequest request, UserSessionKey sessionKey,
            List<TransitionData> transitionList) throws NoSuchObjectException {

        // List Map for Status values and Status Names to be shown on the page
        Map<String, String> statusMap = new HashMap<String, String>();

        // Every status value is fetched, but it is used only when there is no transition list.
        FieldValueDO[] fieldValues = TrackerUtil.getStatusList(request, sessionKey);

        // Incase the tracker has Set Workflow as OFF add all the FieldValueDO's
        if (transitionList == null) {
            // A null transition list is treated as workflow turned off, so every status value is
            // offered.
            for (FieldValueDO field : fieldValues) {
                statusMap.put(field.getId().getGuid(), field.getValue());
            }
        } else {// add only the TransitionTO's
            // Only the target statuses of the transitions are offered, keyed by value id. Two
            // transitions into the same status collapse into one entry, and the later name wins.
            for (int i = 0; i < transitionList.size(); i++) {
                TransitionData transitionRow = transitionList.get(i);
                statusMap.put(transitionRow.getToValue(), transitionRow.getToValueName());
            }
        }
        return statusMap;
    }

    /**
     * Builds the single team entry shown as selected for the task. It has no children, and its
     * folder path holds either the team id or "None".
     */
    private SimpleTeam getSelectedSimpleTeam(HttpServletRequest request, String teamId, UserSessionKey userSessionKey) {
        SimpleTeam selectedTeam = new SimpleTeam();
        String selTeamId = "None";
        // Defaults to the localized "None" title, which is kept whenever the team lookup below is
        // skipped or fails.
        String selTeamTitle = MessageUtil.renderString(request, TrackerApplication.getName(), "list.artifacts.Team.None");
        if (!StringUtil.isEmpty(teamId)) {
            try {
                Team team = teamService.getTeamData(teamId, new String[] { userSessionKey.getGuid() });
                // The id and title are assigned only after getTeamData returns. A missing team or
                // a permission refusal is caught silently and keeps the "None" defaults.
                selTeamId = teamId;
                selTeamTitle = team.getTitle();
            } catch (NoSuchObjectException e) {
            } catch (PermissionDeniedException e) {
            }
        }
        selectedTeam.setFolderPath(selTeamId);
        selectedTeam.setText(selTeamTitle);
        // Children are set to an empty list rather than left unset.
        selectedTeam.setChildren(new ArrayList<>());
        return selectedTeam;
    }

    /**
     * Adds the id and username of the nobody user to the response.
     */
    private void getNobodyUser(GetTaskDetailsResponse response, UserSessionKey sessionKey) {
        // Construct the nobody user obj to return back
        UserDO nobodyUserData = userService.getNobodyUserData(new UserSessionKey[] { sessionKey });
        User nobodyUser = new User();
        nobodyUser.setId(nobodyUserData.getId().getGuid());
        nobodyUser.setUserName(nobodyUserData.getUsername());
        response.setNobodyUser(nobodyUser);
    }

}
