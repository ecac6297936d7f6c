/*
 * Handles a request to move one tracker artifact from one status to another. execute reads the ids
 * and statuses from an UpdateArtifactStatusRequest and checks the user data, the optional planning
 * folder and team, and the edit and project-lock permissions. It then reloads the artifact and
 * goes on only if the artifact's stored status still equals the requested from-status. Next it
 * resolves both status values to field value keys, looks up the transition, prepares required flex
 * fields, may auto-assign the artifact, and saves it. Each failure becomes an ArtifactResponseType
 * in the returned UpdateArtifactStatusResponse, and the private helpers build transition error
 * text and test for hidden fields.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.InvalidTeamException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ProjectNotLocked;
import com.galroto.ctf.saturn.client.apps.permission.tracker.EditArtifact;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.apps.tracker.TrackerUtil;
import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.common.preferences.TaskboardPreferences;
import com.jalvinex.sf.client.common.preferences.TaskboardSettings;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.TransitionConstants;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactFieldRequiredException;
import com.jalvinex.sf.server.services.tracker.DependencyViolationException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.services.tracker.TeamAssignmentRuleViolationException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

/**
 * This command updates the status of the specified artifact.
 *
 *
 */
@Dependent
public class UpdateArtifactStatus implements
        Command<UpdateArtifactStatusRequest, UpdateArtifactStatusResponse> {

    private static final Logger smLogger = Logger
            .getLogger(UpdateArtifactStatus.class);

    @Inject
    TrackerService trackerService;

    @Inject
    CoreService coreService;

    /**
     * Permission check run against the request's folder id; execute changes the artifact only if
     * this check and mProjectUnLocked both return true.
     */
    @Inject
    private EditArtifact mEditArtifact;

    /**
     * Checked against the request's project path, together with mEditArtifact; a locked project
     * gives a NoPermission response.
     */
    @Inject
    private ProjectNotLocked mProjectUnLocked;

    @Inject
    private FieldService fieldService;

    @Override
    public Class<UpdateArtifactStatusRequest> getInputClass() {
        return UpdateArtifactStatusRequest.class;
    }

    /**
     * Validates the request and moves the artifact from its current status
     * to the requested status.
     *
     * @param sessionKey
     *            the UserSessionKey of the current user
     * @param currentUserData
     *            data of the user which is passed to check for the
     *            required permissions
     * @param updateArtifactStatusRequest
     *            JavaBean(mArtifactId, mFromStatus, mToStatus)
     * @param session
     *            the current client session
     * @return Generated UpdateArtifactStatusResponse that indicates the Status
     *         of the event
     */
    @Override
    public UpdateArtifactStatusResponse execute(UserSessionKey sessionKey,
            UserDO currentUserData,
            UpdateArtifactStatusRequest updateArtifactStatusRequest,
            Session session) {
    	// Created before any checks so that every catch branch below can fill in the same response
    	// object.
    	UpdateArtifactStatusResponse response = new UpdateArtifactStatusResponse();
        String artifactId = updateArtifactStatusRequest.getArtifactId();
        String fromStatus = updateArtifactStatusRequest.getFromStatus();
        String toStatus = updateArtifactStatusRequest.getToStatus();
        String teamId = updateArtifactStatusRequest.getSelectedTeamId();
        String requestSource = updateArtifactStatusRequest.getRequestSource();
        TaskboardPreferences taskboardPreferences = null;
        TaskboardSettings taskboardSettingsInSession = null;
        boolean autoAssign = false;
        // The project key is resolved outside the try block, so any exception thrown here reaches
        // the caller instead of being mapped to a response type.
        ProjectKey projectKey = coreService.getProjectKey(ProjectPath.fromMercury(updateArtifactStatusRequest.getProjectPath()), sessionKey);
        HttpServletRequest httpServletRequest = session.getHttpServletRequest();
        // Task board settings are read only when the request came from the task board; for any
        // other source autoAssign stays false and the artifact is never auto-assigned.
        if (PreferenceType.TASK_BOARD.getValue().equals(requestSource)) {
            taskboardPreferences = TaskboardPreferences.getPreferences(
                httpServletRequest, PreferenceType.TASK_BOARD, projectKey.getGuid(), "tracker");
            taskboardSettingsInSession = taskboardPreferences.getTaskboardSettings();
            autoAssign = taskboardSettingsInSession.isAutoAssign();
        }
        // These three are declared outside the try block so the TransitionViolationException
        // handler can read them when it builds its error details.
        FieldDO[] fields = null;
        FieldDO statusField = null;
        List<String> transitionRequiredFieldIds = null;
        try {
            // A user without both a username and a full name gets null instead of a response; both
            // names are also what auto-assign writes into the artifact and the response.
            if (currentUserData != null
                    && !StringUtil.isEmpty(currentUserData.getUsername())
                    && !StringUtil.isEmpty(currentUserData.getFullName())) {
                if (!StringUtil.isEmpty(updateArtifactStatusRequest
                        .getSelectedPlanningFolderPath())) {
                    // Only a non-empty selected planning folder path is validated; with no
                    // selection this step is skipped.
                    PlanningFolderUtil.validatePlanningFolder(
                        updateArtifactStatusRequest.getProjectPath(),
                        updateArtifactStatusRequest
                                .getSelectedPlanningFolderPath(),
                                sessionKey);
                }
                // An empty team id or "None" in any letter case means no team. Any other id must
                // be readable with this session, and a missing or forbidden team both become
                // InvalidTeamException, reported as InvalidTeam.
                if (!StringUtil.isEmpty(teamId)
                        && !teamId.equalsIgnoreCase("None")) {
                    TeamService teamService = ServiceUtil.getTeamService();
                    try {
                        teamService.getTeamData(teamId,
                            new String[] { sessionKey.getGuid() });
                    } catch (NoSuchObjectException e) {
                        throw new InvalidTeamException();
                    } catch (PermissionDeniedException e) {
                        throw new InvalidTeamException();
                    }
                }

                // Both checks must return true; if either fails, nothing is read or saved and the
                // response is NoPermission.
                if (mEditArtifact.get(sessionKey, currentUserData,
                    updateArtifactStatusRequest.getFolderId())
                        && mProjectUnLocked.get(sessionKey, currentUserData,
                            updateArtifactStatusRequest.getProjectPath())) {
                    // If any of the three values is null, the tracker is not touched and the
                    // response is ArtifactStatusUpdateFailed.
                    if (artifactId != null && fromStatus != null
                            && toStatus != null) {
                        ArtifactDO taskArtifact = trackerService
                                .getArtifactData(new ArtifactKey(artifactId),
                                        sessionKey);
                        // Guards against stale requests: if the request says "Open" but the stored
                        // status is already "Done", the statuses differ, nothing is saved and the
                        // response is ArtifactStatusUpdateFailed.
                        if (taskArtifact != null
                                && fromStatus.equals(taskArtifact.getStatus())) {
                        	taskArtifact.setStatus(toStatus);
                        	//Call Transition API
                        	fields = fieldService.getAllFields(taskArtifact.getFolderId(), 
                        			sessionKey);
                        	// Scans the fields of the artifact's folder for the one named exactly
                        	// "status"; the first match is used.
                        	for (int i=0; i<fields.length; i++) {
                        		if ("status".equals(fields[i].getName())){
                        			statusField = fields[i];
                        			break;
                        		}
                        	}
                        	// The assignedTo field is fetched on its own so its id can be matched
                        	// against the transition's hidden fields.
                        	FieldDO assignedToField = fieldService.getFieldData(taskArtifact.getFolderId(), "assignedTo", sessionKey);
                        	// Each status name must be one of the status field's values; otherwise
                        	// getFieldValueKey throws InvalidFieldValueException and the response
                        	// is InvalidFieldValue with the field name.
                        	FieldValueKey fromStatusKey = getFieldValueKey(fromStatus, statusField);
                        	FieldValueKey toStatusKey =  getFieldValueKey(toStatus, statusField);
                        	// Looks up the transition from the exact current status to the exact
                        	// target status.
                        	TransitionData transition = fieldService.getTransition(statusField.key(), fromStatusKey, toStatusKey, sessionKey);
                            // Fall back to the wildcard transition when no direct one exists
                            if (StringUtil.isEmpty(transition.getId())){
                            	if(fromStatusKey != toStatusKey){
                            	    transition = fieldService.getTransition(statusField.key(), fromStatusKey, TransitionConstants.WILDCARD_VALUE_ANY, sessionKey);
                            	}
                            }
                            // True when the transition lists the assignedTo field's guid among its
                            // hidden fields; in that case auto-assign is skipped.
                            boolean isAssignedToHidden = checkHiddenField(assignedToField.getId().getGuid(), transition.getHiddenFields());
                             
                            // Kept so that a TransitionViolationException raised later can list
                            // the fields this transition requires.
                            transitionRequiredFieldIds = Arrays.asList(fieldService
                                .listRequiredFieldIdsForTransition(statusField.key(), fromStatusKey, toStatusKey.getGuid(), sessionKey));
                             
                            // Set up required fields so they don't cause
                            // problems
                            Map flexFields = trackerService.getFlexFieldMap(
                                (TrackerKey)taskArtifact.getFolderId(), sessionKey);
                            // The artifact returned here replaces the loaded one, and it is the
                            // object that gets saved.
                            taskArtifact = TrackerUtil.setUpRequiredFields(flexFields,
                                fields, taskArtifact, false);
                            // Auto-assign needs all three conditions: the task board setting is
                            // on, the artifact is assigned to "nobody", and the transition does
                            // not hide assignedTo. When they hold, the current user's names are
                            // also put in the response.
                            if(autoAssign && taskArtifact.getAssignedTo().equals("nobody") && !isAssignedToHidden) {
                                taskArtifact.setAssignedTo(currentUserData.getUsername());
                                response.setUserName(currentUserData.getUsername());
                                response.setUserFullName(currentUserData.getFullName());
                            }
                            // The response is marked ArtifactStatusUpdateOk only after this save
                            // returns without an exception.
                            trackerService.setArtifactData(taskArtifact, sessionKey);
                            response
                                .setResponseType(ArtifactResponseType
                                    .ArtifactStatusUpdateOk);
                            
                            // The artifact is read again after saving so that the status class of
                            // its new status can be returned.
                            ArtifactDO artifactData = trackerService
	                            .getArtifactData(new ArtifactKey(artifactId),
	                               sessionKey);
                            response.setStatusClass(artifactData.getStatusClass());
                        } else {
                            response
                                    .setResponseType(ArtifactResponseType.ArtifactStatusUpdateFailed);
                        }
                    } else {
                        response
                                .setResponseType(ArtifactResponseType.ArtifactStatusUpdateFailed);
                    }
                } else {
                    response
                            .setResponseType(ArtifactResponseType.NoPermission);
                }
            } else {
                // Incomplete user data ends the command with null; no response type is set.
                return null;
            }
        } catch (NoSuchObjectException e) {
            response.setResponseType(ArtifactResponseType.NoArtifact);
        } catch (AbortEventException e) {
            // An aborted custom event is logged at error level, and the text taken from the event
            // exception becomes the error details.
            smLogger.error("Error processing custom event" + e.getMessage(), e);
            response
                    .setResponseType(ArtifactResponseType.ErrorProcessingCustomEvent);
            response.setErrorDetails(UiUtil.getErrorStringFromEventException(e));
        } catch (InvalidUsernameException
                | PlanningFolderRuleViolationException
                | TeamAssignmentRuleViolationException
                | VersionMismatchException
                | InvalidTagException
                | PermissionDeniedException e) {
          // These rule, version, tag and permission failures are logged only as warnings and are
          // all reported as the generic ArtifactStatusUpdateFailed.
          smLogger.warn("Exception Occured on updating artifactId:" +  updateArtifactStatusRequest
                  .getArtifactId() + " message:" + e.getMessage());
            response
                    .setResponseType(ArtifactResponseType.ArtifactStatusUpdateFailed);
        } catch (DependencyViolationException e) {
            response.setResponseType(ArtifactResponseType.DependencyViolated);
        } catch (TransitionViolationException e) {
            response.setResponseType(ArtifactResponseType.TransitionViolated);
            // The error details name the fields the transition requires, as built by
            // getTransitionRequiredFields from the values gathered before the save.
            response.setErrorDetails(getTransitionRequiredFields(fields, transitionRequiredFieldIds, session));
        } catch (FieldValueLengthException e) {
            response.setResponseType(ArtifactResponseType.InvalidFieldValue);
            response.setErrorDetails(e.getFieldName());
         } catch (ArtifactFieldRequiredException e) {
            response.setResponseType(ArtifactResponseType.InvalidFieldValue);
            response.setErrorDetails(e.getFieldName());
         } catch (InvalidPathException e) {
            response.setResponseType(ArtifactResponseType.InvalidPath);
        } catch (InvalidTeamException e) {
            response.setResponseType(ArtifactResponseType.InvalidTeam);
        } catch (InvalidFieldValueException e) {
            response.setResponseType(ArtifactResponseType.InvalidFieldValue);
            response.setErrorDetails(e.getFieldName());
        } catch (SfSystemException e) {
            // A system exception caused by a NoSuchObjectException means the artifact is missing
            if (e.getCause() != null && e.getCause().toString().indexOf("NoSuchObjectException") > -1) {
                smLogger.warn("Exception Occured on: " +  updateArtifactStatusRequest
                      .getArtifactId() + " message:" + e.getMessage());
                response.setResponseType(ArtifactResponseType.NoArtifact);
            } else {
                // Any other system exception is rethrown to the caller instead of being mapped to
                // a response type.
                throw e;
            }
        } 
        // Reached for every outcome except incomplete user data and a rethrown system exception.
        return response;
    }
    
    /**
     * This utility method returns the string of transition required fields.
     * 
     * @param fields
     *            array of total fields of artifact type
     * @param transitionRequiredFieldIds
     *            list of field ids which are required fields in this
     *            transition
     * @param session
     *            instance of a class that ties clients and server for the
     *            duration of a browser session.
     * @return string of fields that are set to required for this transition
     */
    private String getTransitionRequiredFields(FieldDO[] fields,
            List<String> transitionRequiredFieldIds, Session session) {
        // Collects the names of the fields whose guid appears in the required id list, kept in the
        // order of the fields array.
        ArrayList<String> transitionRequiredFieldValueList = new ArrayList<String>();
        for (FieldDO field : fields) {
            if (transitionRequiredFieldIds.contains(field.getId().getGuid())) {
                transitionRequiredFieldValueList.add(field.getName());
            }
        }
        // AssignedTo, comment and attachment are not part of fields array.
        // Adding them manually if present.
        if (transitionRequiredFieldIds
                .contains("assignedTo")) {
            transitionRequiredFieldValueList
                    .add("assignedTo");
        }
        if (transitionRequiredFieldIds.contains("comment")) {
            transitionRequiredFieldValueList.add("comment");
        }
        if (transitionRequiredFieldIds
                .contains("attachment")) {
            transitionRequiredFieldValueList
                    .add("attachment");
        }
        String keyValue = null;
        List<String> requiredTransitionMessageList = new ArrayList<String>();
        HttpServletRequest request = session.getHttpServletRequest();
        for (int i = 0; i < transitionRequiredFieldValueList.size(); i++) {
            // Each name is looked up as the tracker message key "Artifact." plus the name, and the
            // raw name is used when no message exists. For example, two required names with no
            // messages, "priority" and "comment", are joined into "priority, comment".
            keyValue = MessageUtil.renderStringIfExists(request,
                    TrackerApplication.getName(), "Artifact."
                            + transitionRequiredFieldValueList.get(i));
            if (keyValue != null) {
                requiredTransitionMessageList.add(keyValue);
            } else {
                requiredTransitionMessageList
                        .add(transitionRequiredFieldValueList.get(i));
            }
        }
        return StringUtil
                .join(requiredTransitionMessageList.toArray(new String[requiredTransitionMessageList
                        .size()]), ", ");
    }
    
    /**
     * Utility method to fetch the field value key from field value and fields
     * 
     * @param fieldValue
     *            the value of the named field value for which key is fetched
     * @param fieldDO
     *            field for which we need to find field value key
     */
   private FieldValueKey getFieldValueKey(String fieldValue, FieldDO fieldDO)
            throws InvalidFieldValueException {
        // Searches the field's values by exact, case-sensitive text and returns the first match's
        // key; if none matches, it throws InvalidFieldValueException with the field name and the
        // value.
        FieldValueDO[] fieldValues = fieldDO.getFieldValues();
        for (int i = 0; i < fieldValues.length; i++) {
            if (fieldValues[i].getValue().equals(fieldValue)) {
                return fieldValues[i].key();
            }
        }
        throw new InvalidFieldValueException(fieldDO.getName(), fieldValue);
    }
   
   /**
    * Returns true only when both arguments are non-null and fieldId exactly equals one of the
    * entries; a null list counts as nothing hidden.
    */
   private boolean checkHiddenField(String fieldId, String[] hiddenfield){
       if(fieldId != null && hiddenfield != null) {
           for(String field :hiddenfield){
               if(fieldId.equals(field)){
                   return true;
               }
           }
       }
       return false;
   }
}
