/*
 * Edits one tracker task from a JSON request. It loads the stored artifact by task id and checks
 * view permission on the artifact's own tracker. A logged-in caller then needs create-artifact
 * permission if they created the task, or edit permission if they did not. Required fields, and
 * fields required by the requested status transition, are validated before anything is copied. The
 * task values, effort, points, team, other fields and flex fields are then written onto the loaded
 * artifact, which is saved once with an optional comment. Caught exceptions become response types,
 * so the caller gets a typed response rather than an HTTP error.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.saturn.client.apps.common.JSONServlet;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.team.SimpleTeam;
import com.galroto.ctf.tracker.service.TrackerService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.client.apps.tracker.TrackerFieldsUtil;
import com.jalvinex.sf.client.apps.tracker.TrackerUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactFieldRequiredException;
import com.jalvinex.sf.server.services.tracker.DependencyViolationException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The constructor hands the request class to JSONServlet, and execute receives a request object of
 * that type together with the raw servlet request and response.
 */
@WebServlet("/ctf-api/tracker/updateTaskDetails")
public class UpdateTaskDetails extends
        JSONServlet<UpdateTaskDetailsRequest, UpdateTaskDetailsResponse> {
    private static final long serialVersionUID = 4592507045178956105L;

    private final static Logger smLogger = Logger
            .getLogger(UpdateTaskDetails.class);

    /**
     * Loads the artifact by key and saves it back with the comment.
     */
    @Inject
    private TrackerService trackerService;

    /**
     * Turns the artifact's folder GUID into the tracker key used for every permission check.
     */
    @Inject
    private CoreService coreService;

    /**
     * Turns the requested assigned-to value into the username stored on the artifact.
     */
    @Inject
    private UserService userService;

    public UpdateTaskDetails() {
        super(UpdateTaskDetailsRequest.class);
    }

    @Override
    public UpdateTaskDetailsResponse execute(HttpServletRequest req,
            HttpServletResponse resp, UpdateTaskDetailsRequest request,
            Session session) {
        UpdateTaskDetailsResponse response = new UpdateTaskDetailsResponse();

        try {
            // The same session key is wrapped into a one-element array for every service call
            // below.
            UserSessionKey sessionKey = SessionManager.getUserSessionKey(req);
            String projectPath = request.getProjectPath();
            String artifactKey = request.getTaskId();
            TrackerKey trackerKey = null;
            ArtifactDO artifactDO = null;
            // getSession(false) does the login check without creating a session.
            boolean isLoggedIn = SessionManager
                    .isLoggedIn(req.getSession(false));

            // A missing task id ends the request before any lookup or permission check.
            if (artifactKey == null) {
                response.setResponseType(UpdateTaskDetailsResponseType.ArtifactNotFound);
                return response;
            }
            artifactDO = trackerService.getArtifactData(new ArtifactKey(
                    artifactKey), new UserSessionKey[] { sessionKey });
            // The tracker key comes from the stored artifact's folder, not from the request, so
            // permissions are checked against the tracker the task really lives in.
            trackerKey = (TrackerKey) coreService.getFolderKey(artifactDO
                    .getFolderId().getGuid(),
                    new UserSessionKey[] { sessionKey });
            AccessControl.checkPermission(req,
                    ArtifactType.CATEGORY_VIEW.VIEW, trackerKey);
            req.setAttribute("folderKey", trackerKey);
            // projectPath is set as a request attribute only when a non-empty path was sent.
            if (!StringUtil.isEmpty(projectPath)) {
                req.setAttribute("projectPath",
                        ProjectPath.fromMercury(projectPath));

            }
            // Anonymous callers are refused only after the artifact has been loaded and view
            // permission checked. Ownership is decided by comparing the artifact's creator with
            // the session user's username.
            if (isLoggedIn) {
                if (artifactDO.getCreatedBy() != null
                        && SessionManager.getUserData(req) != null
                        && artifactDO.getCreatedBy().equals(
                                SessionManager.getUserData(req).getUsername())) {
                    AccessControl.checkPermission(req,
                            TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT,
                            trackerKey);
                } else {
                    AccessControl.checkPermission(req,
                            ArtifactType.CATEGORY_EDIT.EDIT, trackerKey);
                }
            } else {
                response.setResponseType(UpdateTaskDetailsResponseType.PermissionDenied);
                return response;
            }

            // Validation must run before setStatus below, because it compares the stored status
            // with the requested one to find transition-required fields. It also runs before any
            // setter, so a failed check leaves the loaded artifact unchanged and nothing is saved.
            validateMandatoryFields(req, sessionKey, artifactDO, trackerKey,
                    request);
            // request.getTask() must be non-null. It is already dereferenced during validation,
            // and a null task ends in the generic catch as ErrorUpdatingArtifact.
            artifactDO.setTitle(request.getTask().getTitle());
            artifactDO.setDescription(request.getTask().getDescription());
            artifactDO.setStatus(request.getTask().getStatus());
            artifactDO.setPriority(request.getTask().getPriority());
            // An unknown user surfaces as InvalidUsernameException, reported as InvalidUsername.
            String assignedUser = userService.getUsername(request.getTask()
                    .getAssignedTo(), new UserSessionKey[] { sessionKey });
            artifactDO.setAssignedTo(assignedUser);
            // Effort and points are overwritten only when sent. A non-integer string such as "3.5"
            // makes parseInt throw NumberFormatException, which the final catch reports as
            // ErrorUpdatingArtifact.
            if (request.getEstimatedEffort() != null) {
                artifactDO.setEstimatedEffort(Integer.parseInt(request
                        .getEstimatedEffort()));
            }
            if (request.getActualEffort() != null) {
                artifactDO.setActualEffort(Integer.parseInt(request
                        .getActualEffort()));
            }
            if (request.getRemainingEffort() != null) {
                artifactDO.setRemainingEffort(Integer.parseInt(request
                        .getRemainingEffort()));
            }
            if (request.getPoints() != null) {
                artifactDO
                        .setPoints(Integer.parseInt(request.getPoints()));
            }
            // A version of 0 counts as not sent, and the loaded artifact keeps its stored version.
            // A VersionMismatchException from the save is reported as VersionMismatch.
            if (request.getTask().getVersion() != 0) {
                artifactDO.setVersion(request.getTask().getVersion());
            }
            // Without a selected team the artifact's team is left as loaded. setTaskTeamInfo
            // clears it only for an empty or "None" path.
            if (request.getTask().getSelectedTeam() != null) {
                setTaskTeamInfo(artifactDO, request.getTask().getSelectedTeam());
            }
            // A null comment stays null. Otherwise surrounding whitespace is trimmed before
            // saving.
            String comment = null;
            if (null != request.getComment()) {
                comment = request.getComment().trim();
            }
            // Other fields and flex fields are applied after the core setters and before the
            // single save.
            processOtherFields(request, artifactDO);
            processFlexFields(request, artifactDO);
            trackerService.setArtifactData(artifactDO, comment, null, false,
                    false, false, new UserSessionKey[] { sessionKey });
            response.setResponseType(UpdateTaskDetailsResponseType.ArtifactUpdatedOk);

        } catch (NoSuchObjectException e) {
            smLogger.error("Error in Updating artifact." + e.getMessage());
            response.setResponseType(UpdateTaskDetailsResponseType.ErrorUpdatingArtifact);
        } catch (RBACPermissionDeniedException e) {
            smLogger.error("Invalid taskboard preference." + e.getMessage());
            response.setResponseType(UpdateTaskDetailsResponseType.PermissionDenied);
        } catch (InvalidUsernameException e) {
            smLogger.error("Invalid username." + e.getMessage());
            response.setResponseType(UpdateTaskDetailsResponseType.InvalidUsername);
        } catch (FieldValueLengthException e) {
            smLogger.error("Field Value Length Constraint Violated."
                    + e.getMessage());
            response.setResponseType(UpdateTaskDetailsResponseType.FieldValueLengthConstraint);
        } catch (ArtifactFieldRequiredException e) {
            smLogger.error("Field Required." + e.getMessage());
            response.setResponseType(UpdateTaskDetailsResponseType.FieldRequired);
        } catch (InvalidFieldValueException e) {
            smLogger.error("Invalid field Value." + e.getMessage());
            // A value rejected because it names a disabled assignee gets its own response type.
            // Other invalid values share InvalidFieldValue.
            if (e.isAssignedUserDisabledType()) {
                response.setResponseType(UpdateTaskDetailsResponseType.AssignedUserDisabled);
            } else {
                response.setResponseType(UpdateTaskDetailsResponseType.InvalidFieldValue);
            }
        } catch (TransitionViolationException e) {
            smLogger.error("Transition Violation." + e.getMessage());
            response.setResponseType(UpdateTaskDetailsResponseType.TaskTransitionViolated);
            // Error details are "name,value". For example, a blocked move of status to Closed
            // gives "status,Closed".
            response.setErrorDetails(e.getFieldName() + "," + e.getFieldValue());
        } catch (DependencyViolationException e) {
            smLogger.error("Dependency Violation." + e.getMessage());
            response.setResponseType(UpdateTaskDetailsResponseType.TaskDependencyViolated);
        } catch (PlanningFolderRuleViolationException e) {
            smLogger.error("Planning folder rule violation" + e.getMessage());
            response.setResponseType(UpdateTaskDetailsResponseType.PlanningFolderRuleViolated);
        } catch (VersionMismatchException e) {
            smLogger.error("Version mismatch" + e.getMessage());
            response.setResponseType(UpdateTaskDetailsResponseType.VersionMismatch);
        } catch (AbortEventException e) {
            smLogger.error("Error processing custom event" + e.getMessage());
            response.setResponseType(UpdateTaskDetailsResponseType.ErrorProcessingCustomEvent);
            // The text from the aborted event is passed back so the client can show why the update
            // was refused.
            response.setErrorDetails(UiUtil.getErrorStringFromEventException(e));
        } catch (Exception e) {
            smLogger.error("Error in Updating artifact." + e.getMessage());
            response.setResponseType(UpdateTaskDetailsResponseType.ErrorUpdatingArtifact);
        }

        return response;
    }

    /**
     * A null list is skipped. Each entry's "fieldName" and "fieldValue" are cast to String, so a
     * non-string value throws ClassCastException. A missing key passes null on to TrackerUtil.
     */
    @SuppressWarnings("unchecked")
    private void processOtherFields(UpdateTaskDetailsRequest requestData,
            ArtifactDO artifactDO) {
        List<Map<String, Object>> otherFields = requestData.getOtherFields();
        if (otherFields != null) {
            for (Map<String, Object> map : otherFields) {
                String fieldName = (String) map.get("fieldName");
                String fieldValue = (String) map.get("fieldValue");
                TrackerUtil.processOtherFields(fieldName, fieldValue,
                        artifactDO);
            }
        }
    }

    /**
     * Only names already present in the artifact's flex fields are written, and unknown names are
     * ignored. The match here is case-sensitive, unlike the case-insensitive lookups used during
     * validation. Each entry must hold both keys, since toString is called on them.
     */
    @SuppressWarnings("unchecked")
    private void processFlexFields(UpdateTaskDetailsRequest requestData,
            ArtifactDO artifactDO) {
        List<Map<String, Object>> flexFields = requestData.getFlexFields();
        if (flexFields != null && artifactDO.getFlexFields() != null) {

            for (Map<String, Object> map : flexFields) {
                String fieldName = map.get("fieldName").toString();
                String fieldValue = map.get("fieldValue").toString();
                if (artifactDO.getFlexFields().containsKey(fieldName)) {
                    artifactDO.getFlexFields().put(fieldName, fieldValue);
                }
            }
        }

    }

    /**
     * A field is checked if it is always required, or if the transition to the requested status
     * lists its GUID. Fields found in the artifact's flex fields or in the request's flex list
     * take the flex branch, and all others take the other-field branch. Either branch throws
     * ArtifactFieldRequiredException for the first field that fails.
     */
    @SuppressWarnings("unchecked")
    private void validateMandatoryFields(HttpServletRequest req,
            UserSessionKey sessionKey, ArtifactDO artifactDO,
            TrackerKey trackerKey, UpdateTaskDetailsRequest request)
            throws ArtifactFieldRequiredException, NoSuchObjectException,
            TransitionViolationException {

        FieldDO[] fields = ServiceUtil.getFieldService().getAllFields(
                artifactDO.getFolderId(), new UserSessionKey[] { sessionKey });
        // Stays null when the status is unchanged, so only always-required fields are checked in
        // that case.
        Set<String> transitionRequiredFields = null;
        if (!artifactDO.getStatus().equals(request.getTask().getStatus())) {
            List<TransitionData> transitionlist = TrackerUtil
                    .getTransitionList(req, artifactDO, trackerKey, sessionKey);// TODO:
            // check
            // if
            // we
            // have
            // to
            // use
            // super
            // status
            // (custom
            // status)
            // rather
            // status
            transitionRequiredFields = TrackerFieldsUtil.getTransitionMap(
                    transitionlist).get(request.getTask().getStatus());
        }

        // The flex list is replaced by an empty list when absent. The other-fields list is passed
        // on as received.
        List<Map<String, Object>> requestDataOtherFields = request
                .getOtherFields();
        List<Map<String, Object>> requestDataFlexFields = request
                .getFlexFields() != null ? request.getFlexFields()
                : Collections.<Map<String, Object>> emptyList();
        ValueMap flexFields = artifactDO.getFlexFields();
        for (FieldDO field : fields) {
            String fieldName = field.getName();
            if (field.getIsRequired()
                    || (null != transitionRequiredFields && transitionRequiredFields
                            .contains(field.getId().getGuid()))) {
                if (!flexFields.containsKey(fieldName)
                        && !otherOrFlexFieldsExists(requestDataFlexFields,
                                fieldName)) {
                    // An other field that the request sends with a blank value is rejected. One
                    // the request does not send at all passes, since its stored value is kept.
                    if (TrackerUtil.isOtherFieldType(fieldName)
                            && otherOrFlexFieldsExists(requestDataOtherFields,
                                    fieldName)) {
                        if (StringUtil.isEmpty(getOtherFieldsValue(fieldName,
                                requestDataOtherFields))) {
                            throw new ArtifactFieldRequiredException(
                                    trackerKey, fieldName);
                        }
                    } else if (!artifactDO.getAutosumming()
                            && TrackerUtil.isEffortFieldType(fieldName)) {
                        // If autosumming is off and the effort field is not
                        // provided by the user, no exception is raised; only
                        // an explicit zero value is rejected.
                        checkIfZero(trackerKey, fieldName,
                                getFieldValue(requestDataOtherFields, fieldName));
                    } else if ("priority".equals(field.getName())) {
                        // An explicit priority of "0" is rejected as if the field were missing.
                        // Leaving priority out passes.
                        checkIfZero(trackerKey, fieldName,
                                getFieldValue(requestDataOtherFields, fieldName));
                    }
                } else {
                    // Defaults to "" so a flex field known only to the artifact counts as empty.
                    // Because the loop does not stop, the last matching entry wins.
                    Object fieldValues = "";
                    for (Map<String, Object> map : requestDataFlexFields) {
                        String fieldNameInMap = map.get("fieldName").toString();
                        if (fieldName.equalsIgnoreCase(fieldNameInMap)) {
                            fieldValues = map.get("fieldValue");
                        }
                    }
                    if (StringUtil.isEmpty(fieldValues.toString())) {
                        // An empty value is rejected unless the field is a USER, MULTISELECT or
                        // DATE field that already holds a non-empty stored value. For example, a
                        // DATE sent as "" with a stored date passes, while a text field sent as ""
                        // throws.
                        if (!(field.getFieldDisplayType()
                                .equals(FieldDisplayType.USER)
                                || field.getFieldDisplayType().equals(
                                        FieldDisplayType.MULTISELECT) || field
                                .getFieldDisplayType()
                                .equals(FieldDisplayType.DATE))
                                || flexFields.get(fieldName) == null
                                || flexFields.get(fieldName).length == 0) {
                            throw new ArtifactFieldRequiredException(
                                    trackerKey, fieldName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks if the other field or the Flex field exists or not, field name is
     * passed as parameter.
     *
     * @param fieldNamesSet
     * @param fieldName
     * @return
     */
    @SuppressWarnings("unchecked")
    private boolean otherOrFlexFieldsExists(
            List<Map<String, Object>> fieldNamesSet, String fieldName) {
        // Names match case-insensitively, and the first match returns true. Every entry must have
        // a "fieldName", since toString is called on it.
        for (Map<String, Object> map : fieldNamesSet) {
            String fieldNameInMap = map.get("fieldName").toString();
            if (fieldName.equalsIgnoreCase(fieldNameInMap)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns Field Value string for the the field name passed as parameter
     *
     * @param fields
     * @param fieldName
     * @return
     */
    @SuppressWarnings("unchecked")
    private String getFieldValue(List<Map<String, Object>> fields,
            String fieldName) {
        // Both keys are read before the names are compared, so every entry must carry "fieldValue"
        // as well. The last match wins, and null means no entry matched.
        String value = null;
        for (Map<String, Object> map : fields) {
            String fieldNameInMap = map.get("fieldName").toString();
            String fieldValue = map.get("fieldValue").toString();
            if (fieldName.equalsIgnoreCase(fieldNameInMap)) {
                value = fieldValue;
            }
        }
        return value;
    }

    /**
     * Get other fields value of the field name passed as parameter
     *
     * @param fieldName
     * @param otherFields
     * @return
     */
    @SuppressWarnings("unchecked")
    private String getOtherFieldsValue(String fieldName,
            List<Map<String, Object>> otherFields) {
        // The first case-insensitive match returns its value. Null means no match, which the
        // caller's isEmpty check treats as empty.
        String fieldValue = null;
        for (Map<String, Object> map : otherFields) {
            String fieldNameInMap = map.get("fieldName").toString();
            if (fieldName.equalsIgnoreCase(fieldNameInMap)) {
                return map.get("fieldValue").toString();
            }
        }
        return fieldValue;
    }

    /**
     * Checks if the field value is provided as zero
     *
     * @param trackerKey
     * @param fieldName
     * @param fieldValue
     * @throws ArtifactFieldRequiredException
     */
    private void checkIfZero(TrackerKey trackerKey, String fieldName,
            Object fieldValue) throws ArtifactFieldRequiredException {
        // A null value means not sent and passes. "0" or "00" parse to zero and throw, and a
        // non-numeric string throws NumberFormatException.
        if (null != fieldValue && Integer.parseInt(fieldValue.toString()) == 0) {
            throw new ArtifactFieldRequiredException(trackerKey, fieldName);
        }
    }

    /**
     * Set team information
     *
     * @param artifactDO
     * @param selectedTeam
     */
    private void setTaskTeamInfo(ArtifactDO artifactDO,
            SimpleTeam selectedTeam) {
        // An empty path or the literal "None" clears the team. Any other path is wrapped as a
        // TeamKey without being looked up here.
        if (StringUtil.isEmpty(selectedTeam.getFolderPath())
                || "None".equals(selectedTeam.getFolderPath())) {
            artifactDO.setTeamId(null);
        } else {
            TeamKey teamKey = new TeamKey(selectedTeam.getFolderPath());
            artifactDO.setTeamId(teamKey);
        }
    }
}
