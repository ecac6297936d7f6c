/*
 * Creates a task artifact in a tracker from a JSON request and reports the outcome as one
 * ArtifactResponseType on a CreateTaskArtifactResponse. execute runs in two try blocks: the first
 * resolves the tracker, checks that it exists and that the user may create in it, optionally loads
 * a backlog parent artifact and checks edit rights on both trackers, then resolves the planning
 * folder. The second checks the tracker lock and the NEW-status transition fields, builds the
 * artifact data and creates it either as a dependency child of the backlog artifact or standalone
 * with an optional team. Keys found in the first block reach the second through locals, and each
 * expected failure becomes a response type rather than a thrown exception.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.InvalidTeamException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.saturn.client.apps.common.JSONServlet;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.tracker.CreateArtifact;
import com.galroto.ctf.saturn.client.apps.permission.tracker.EditArtifact;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.apps.tracker.AbstractTrackerFieldsUtil;
import com.jalvinex.sf.client.apps.tracker.TrackerUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.TransitionConstants;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactFieldRequiredException;
import com.jalvinex.sf.server.services.tracker.DependencyViolationException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.services.tracker.TeamAssignmentRuleViolationException;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that creates a task artifact.
 */
@Dependent
@WebServlet("/ctf-api/tracker/createTaskArtifact")
public class CreateTaskArtifact extends JSONServlet<CreateTaskArtifactRequest, CreateTaskArtifactResponse> {

    private static final long serialVersionUID = 5337594012241788638L;
    @Inject
    private TrackerService tracker;
    @Inject
    private ConfigurationHelperBean configurationHelperBean;
    @Inject
    private CoreService coreService;
    @Inject
    private CreateArtifact mCreateArtifact;
    @Inject
    private EditArtifact mEditArtifact;
    private static final Logger smLogger = Logger.getLogger(CreateTaskArtifact.class);

    public CreateTaskArtifact() {
        // Hands the request type to JSONServlet so execute receives a typed
        // CreateTaskArtifactRequest.
        super(CreateTaskArtifactRequest.class);
    }

    /**
     * @param createTaskArtifactRequest -- CreateTaskArtifactRequest containing all the necessary fields to create task artifact.
     * @return -- CreateTaskArtifactResponse containing the artifact id of the artifact created and response type.
     */
    @Override
    public CreateTaskArtifactResponse execute(HttpServletRequest request, HttpServletResponse response,
            CreateTaskArtifactRequest createTaskArtifactRequest, Session session) {
        CreateTaskArtifactResponse artifactResponse = new CreateTaskArtifactResponse();
        FieldService fieldService = ServiceUtil.getFieldService();
        // These keys are declared outside the first try so the second block can use them; teamKey
        // stays null when there is no backlog artifact and no team id.
        TrackerKey trackerKey = null;
        PlanningFolderKey planningFolderKey = null;
        TeamKey teamKey = null;
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
        UserDO currentUserData = SessionManager.getUserData(request);
        String backlogArtifactId;
        try {
            ProjectPath projectPath = ProjectPath.fromMercury(createTaskArtifactRequest.getProjectPath());
            String taskTrackerId = createTaskArtifactRequest.getTaskTrackerId();
            trackerKey = (TrackerKey) coreService.getFolderKey(taskTrackerId, sessionKey);
            // The project path is stored on the request before any early return, so it is present
            // for every later use of this request.
            request.setAttribute("projectPath", projectPath); 

            // With no user data on the session the method returns null instead of a response
            // object, after the tracker key has already been looked up.
            if (currentUserData == null) {
                return null;
            }
            // Any failure to load the tracker, including a null key, counts as invalid here and
            // yields ArtifactCreateFailedTrackerKeyInvalid.
            if (!isValidTracker(trackerKey, sessionKey)) {
                artifactResponse.setResponseType(ArtifactResponseType.ArtifactCreateFailedTrackerKeyInvalid);
                return artifactResponse;
            }
            if (!mCreateArtifact.get(sessionKey, currentUserData, taskTrackerId)) {
                artifactResponse.setResponseType(ArtifactResponseType.NoPermission);
                return artifactResponse;
            }
            boolean needEditPermission = false;
            ConfigurationDO configDO = configurationHelperBean.getConfiguration();
            boolean childDoesNotHavePermission = false;
            boolean parentDoesNotHavePermission = false;
            backlogArtifactId = createTaskArtifactRequest.getBacklogArtifactId();
            // A null or empty backlog id means a standalone task; otherwise the task becomes a
            // dependency child of that artifact.
            if (!StringUtil.isEmpty(backlogArtifactId)) {
                ArtifactDO parentArtifact = tracker.getArtifactData(new ArtifactKey(
                        createTaskArtifactRequest.getBacklogArtifactId()), sessionKey);
                // The parent's team is used for the child, so a team id in the request is ignored
                // on this path.
                teamKey = parentArtifact.getTeamId();
                String baclogTrackerId = parentArtifact.getFolderId().getGuid();

                //check if the user has permission to edit the child and parent artifact's tracker.
                childDoesNotHavePermission = !mEditArtifact.get(sessionKey, currentUserData, taskTrackerId);
                parentDoesNotHavePermission = !mEditArtifact.get(sessionKey, currentUserData, baclogTrackerId);

                //need to check if OneEdit Permission is enabled in saturn configuration.
                needEditPermission = configDO.getIsEnableDependencyWithOneEditPermission();
                // Example: if the user lacks edit rights on both trackers, the answer is
                // NoPermission whatever the configuration says; if only one is missing, creation
                // continues only when the one-edit-permission flag is true.
                if (childDoesNotHavePermission && parentDoesNotHavePermission) {
                    artifactResponse.setResponseType(ArtifactResponseType.NoPermission);
                    return artifactResponse;
                } else if ((childDoesNotHavePermission || parentDoesNotHavePermission) && !needEditPermission) {
                    artifactResponse.setResponseType(ArtifactResponseType.NoPermission);
                    return artifactResponse;
                }
            }

            // The planning folder path is taken relative to the project path; if it does not
            // exist, getExistingFolderKey throws and the catch below answers
            // InvalidPlanningFolder.
            FolderPath planningFolderPath = new FolderPath(projectPath,
                    createTaskArtifactRequest.getPlanningFolderPath());
            planningFolderKey = (PlanningFolderKey) coreService.getExistingFolderKey(planningFolderPath, sessionKey);
        } catch (NoSuchObjectException e) {
            // path does not exist.
            smLogger.warn("Exception :  Planning folderPath does not exist:"
                    + createTaskArtifactRequest.getPlanningFolderPath());
            artifactResponse.setResponseType(ArtifactResponseType.InvalidPlanningFolder);
            return artifactResponse;
        }

        try {
            LockInfo lockInfo = tracker.getTrackerLockInfo(trackerKey, sessionKey);
            // Any lock info at all, whoever holds it, stops creation with TrackerLocked before any
            // field work.
            if (lockInfo != null) {
                artifactResponse.setResponseType(ArtifactResponseType.TrackerLocked);
                return artifactResponse;
            }
            // Transitions out of the NEW wildcard status are inspected; if any of them carries
            // workflow fields the request is answered TransitionViolated, since it supplies only
            // title and description.
            List<TransitionData> transitionList = AbstractTrackerFieldsUtil.getTransitionListForStatus(request,
                    TransitionConstants.WILDCARD_VALUE_NEW, trackerKey, sessionKey);
            if (AbstractTrackerFieldsUtil.getTransitionWorkFlowFields(transitionList).size() > 0) {
                artifactResponse.setResponseType(ArtifactResponseType.TransitionViolated);
                return artifactResponse;
            }
            Map flexFields = tracker.getFlexFieldMap(trackerKey, sessionKey);
            FieldDO[] fields = fieldService.getAllFields(trackerKey, sessionKey);
            ArtifactDO artifactData = new ArtifactDO();
            artifactData.setTitle(createTaskArtifactRequest.getTitle());
            artifactData.setDescription(createTaskArtifactRequest.getDescription());
            // The returned object replaces artifactData, and its group, category, status,
            // customer, priority and flex fields are what both create calls receive.
            artifactData = TrackerUtil.setUpRequiredFields(flexFields, fields, artifactData, true);
            if (!StringUtil.isEmpty(backlogArtifactId)) {
                // Creates the artifact and links it to the backlog artifact with relation
                // NEW_DEPENDENCY_CHILD, under the parent's team and the resolved planning folder.
                ArtifactDO artifactDO = tracker.createNewArtifactWithRelation(trackerKey, planningFolderKey, teamKey,
                        artifactData.getTitle(), artifactData.getDescription(), artifactData.getGroup(),
                        artifactData.getCategory(), artifactData.getStatus(), artifactData.getCustomer(),
                        artifactData.getPriority(), 0, 0, false,
                        0, false, null, null, artifactData.getFlexFields(), null, new ArtifactKey(
                                createTaskArtifactRequest.getBacklogArtifactId()),
                        "NEW_DEPENDENCY_CHILD", "", null, sessionKey);
                artifactResponse.setArtifactId(artifactDO.getId().getGuid());
            } else {
                // An empty team id leaves teamKey null, so the artifact is created without a team.
                if (!StringUtil.isEmpty(createTaskArtifactRequest.getTeamId())) {
                    teamKey = new TeamKey(createTaskArtifactRequest.getTeamId());
                    TeamService teamService = ServiceUtil.getTeamService();
                    try {
                        // Validate the team id.
                        teamService.getTeamData(createTaskArtifactRequest.getTeamId(),
                                new String[] {sessionKey.getGuid()});
                    } catch (NoSuchObjectException e) {
                        throw new InvalidTeamException();
                    } catch (PermissionDeniedException e) {
                        throw new InvalidTeamException();
                    }
                }

                // Standalone creation takes the same values as the relation path but passes null
                // where the parent key would go.
                ArtifactDO artifactDO = tracker.createArtifact(trackerKey, planningFolderKey, teamKey,
                        artifactData.getTitle(), artifactData.getDescription(), artifactData.getGroup(),
                        artifactData.getCategory(), artifactData.getStatus(), artifactData.getCustomer(),
                        artifactData.getPriority(), 0, 0, false,
                        0, false, null, null, artifactData.getFlexFields(), null, null,
                        sessionKey);
                artifactResponse.setArtifactId(artifactDO.getId().getGuid());
            }

            // Reached only when creation returned without throwing, so ArtifactCreatedOk always
            // comes with an artifact id set.
            artifactResponse.setResponseType(ArtifactResponseType.ArtifactCreatedOk);

        } catch (NoSuchObjectException e) {
            smLogger.warn("Exception No such Object tackerId:" + createTaskArtifactRequest.getTaskTrackerId());
            artifactResponse.setResponseType(ArtifactResponseType.InvalidTracker);

        } catch (DependencyViolationException | TransitionViolationException e) {
            smLogger.warn("Exception in CreateTaskArtifact:" + e.getMessage());
            // One catch serves both exceptions; the instanceof test picks DependencyViolated or
            // TransitionViolated before the exception is attached.
            if (e instanceof DependencyViolationException) {
                artifactResponse.setResponseType(ArtifactResponseType.DependencyViolated);
            } else if (e instanceof TransitionViolationException) {
                artifactResponse.setResponseType(ArtifactResponseType.TransitionViolated);
            }
            artifactResponse = populateExtraInformation(artifactResponse, e);

        } catch (InvalidUsernameException | AbortEventException e) {
            smLogger.warn("Exception in CreateTaskArtifact:" + e.getMessage());
            artifactResponse.setResponseType(ArtifactResponseType.ArtifactCreateFailed);
            artifactResponse = populateExtraInformation(artifactResponse, e);

        } catch (FieldException | FieldValueLengthException | ArtifactFieldRequiredException
                | InvalidFieldValueException e) {
            smLogger.warn("Exception in CreateTaskArtifact:" + e.getMessage());
            // All four field exceptions share the single response type
            // ArtifactCreateFailedTrackerFieldRequired; the attached exception tells them apart.
            artifactResponse.setResponseType(ArtifactResponseType.ArtifactCreateFailedTrackerFieldRequired);
            artifactResponse = populateExtraInformation(artifactResponse, e);

        } catch (PlanningFolderRuleViolationException e) {
            // planning folder rule was violated
            smLogger.warn("Exception in CreateTaskArtifact:" + e.getMessage());
            artifactResponse.setResponseType(ArtifactResponseType.PlanningFolderRuleViolation);

            artifactResponse = populateExtraInformation(artifactResponse, e);
        } catch (InvalidTeamException e) {
            // InvalidTeam, NoPermission, InvalidTag and InvalidTracker carry no extra information,
            // unlike the other failure types.
            artifactResponse.setResponseType(ArtifactResponseType.InvalidTeam);
            smLogger.warn("Exception in CreateTaskArtifact:" + e.getMessage());
        } catch (TeamAssignmentRuleViolationException e) {
            // team assignment rule was violated
            smLogger.warn("Exception in CreateTaskArtifact:" + e.getMessage());
            artifactResponse.setResponseType(ArtifactResponseType.TeamAssignmentRuleViolation);
            artifactResponse = populateExtraInformation(artifactResponse, e);
        } catch (RBACPermissionDeniedException | PermissionDeniedException e) {
            smLogger.warn("Exception in CreateTaskArtifact...permission denied");
            artifactResponse.setResponseType(ArtifactResponseType.NoPermission);
        }
        catch(InvalidTagException e) {
          artifactResponse.setResponseType(ArtifactResponseType.InvalidTag);
          smLogger.warn("Exception in CreateTaskArtifact:" + e.getMessage());
        }
        // On every failure path the artifact id stays unset and only the response type, plus extra
        // information where attached, tells the client what went wrong.
        return artifactResponse;
    }

    /**
     * Populate extra information.
     *
     * @param response
     *            -- CreateTaskArtifactResponse
     * @param exp
     *            -- Exception
     */
    private CreateTaskArtifactResponse populateExtraInformation(CreateTaskArtifactResponse response, Exception exp) {
        // Builds a fresh one-entry map, so each call replaces any earlier extra information.
        // Example: a DependencyViolationException is stored under its fully qualified class name
        // with the exception itself as the value.
        Map<String, Object> errMap = new HashMap<>();
        errMap.put(exp.getClass().getName(), exp);
        response.setExtraInformation(errMap);
        return response;
    }
    
    /**
     * Loads the tracker and treats a null result or any thrown exception alike as an invalid
     * tracker, so this method never throws.
     */
    private boolean isValidTracker(TrackerKey trackerId, UserSessionKey sessionKey){
        //Make sure the tracker is valid.
        TrackerDO trackerDO = null;
        try {
            trackerDO = tracker.getTrackerData(trackerId, sessionKey);
            return (trackerDO != null);
        }
        catch (Exception e) {
            return false;
        }
     }

}
