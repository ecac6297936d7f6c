/*
 * Handles a planning-board request to create a tracker artifact card from the JSON request body,
 * which supplies title, description, planningFolderPath and teamId. It first checks create
 * permission, then refuses the request if the tracker is locked or if the transitions available on
 * create demand workflow fields. Otherwise it resolves the planning folder and the optional team,
 * and builds an ArtifactDO template whose required fields take their defaults. It then creates the
 * artifact and renders it as card JSON. Every outcome, whether success, early refusal or a caught
 * exception, ends as a JSONObject stored in the request attribute "json" and forwarded to the
 * "json" mapping.
 */
package com.jalvinex.sf.client.apps.projectboards;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.apps.tracker.ArtifactJSONRenderer;
import com.jalvinex.sf.client.apps.tracker.TrackerFieldsUtil;
import com.jalvinex.sf.client.apps.tracker.TrackerUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.TransitionConstants;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactFieldRequiredException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.services.tracker.TeamAssignmentRuleViolationException;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

public class AddArtifactCardAction extends
AbstractProjectBoardsAction {

    /**
     * Overriding the base class protectedExecute method which handles the creation of a tracker artifact.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        // Holds the response body. Each path assigns it before the single setAttribute and forward
        // at the end, except the early returns, which set the attribute themselves.
        JSONObject json = null;
        // get post data
        org.json.simple.JSONObject requestData = getJSONPostData(request);
        // The body is read before this try, so an unreadable or unparseable body escapes as
        // SfSystemException from the base class rather than being rendered by the catch blocks
        // below.
        try {
            // The action's folder key is assumed to be a tracker key; the cast is not guarded, and
            // a ClassCastException is not among the handled exceptions.
            TrackerKey trackerKey = (TrackerKey) getFolderKey();
            // Permission is checked before any service call. An RBACPermissionDeniedException
            // raised anywhere in this block is turned into a refresh response instead of an error
            // message.
            AccessControl.checkPermission(
                    request,
                    TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT,
                    trackerKey);

            TrackerService tracker = ServiceUtil.getTrackerService();
            // A non-null lock means the tracker is locked. The message arguments are passed as
            // tracker id, lock owner's username, lock action and lock creation date, in that
            // placeholder order.
            LockInfo lockInfo = tracker.getTrackerLockInfo(trackerKey, new UserSessionKey[] {getSessionKey()});
            if (lockInfo != null) {
                json = ArtifactJSONRenderer.renderErrorMessage(MessageUtil.renderString(request, "projectboards",
                        "planning.artifact.tracker.locked",
                        new Object[] {
                                trackerKey.getGuid(),
                                lockInfo.getCreatedByUsername(),
                                lockInfo.getAction(),
                                lockInfo.getCreationDate() }));
                // This early return bypasses the assignment at the end, so the attribute must be
                // set here.
                request.setAttribute("json", json);
                return findForward(mapping, "json");
            }

            // Transitions from the wildcard "new" status are the ones that apply when an artifact
            // is first created.
            List<TransitionData> transitionList = TrackerFieldsUtil
                    .getTransitionListForStatus(request, TransitionConstants.WILDCARD_VALUE_NEW,
                            trackerKey, getSessionKey());
            // The card form only supplies a title and description (see setUpArtifactData), so any
            // field demanded by a create transition cannot be filled, and creation is refused up
            // front with the required-fields message.
            Set<String> requiredTransitionFields = TrackerFieldsUtil.getTransitionWorkFlowFields(transitionList);

            // check for required fields on create action
            if (requiredTransitionFields.size() > 0) {
                json = ArtifactJSONRenderer.renderErrorMessage(MessageUtil.renderString(request, "projectboards",
                        "errors.planning.create.required"));
                request.setAttribute("json", json);
                return findForward(mapping, "json");
            }

            // The planning folder path comes from the request body and is resolved relative to the
            // current project path.
            PlanningFolderKey planningFolderKey = PlanningFolderUtil.getPlanningFolderKey(getProjectPath(),
                    (String) requestData.get("planningFolderPath"), getSessionKey());


            String teamId = (String) requestData.get("teamId");
            TeamKey teamKey = null;
            // An empty teamId or the literal "None" means no team. teamKey then stays null and
            // createArtifact receives a null team.
            if (StringUtils.isNotEmpty(teamId) && !"None".equals(teamId)){
                teamKey = new TeamKey(teamId);
                // The team data fetched below is discarded. The call only serves as an existence
                // check, so an unknown team id fails before anything is created.
                TeamService teamService = ServiceUtil.getTeamService();
                // Check if team exists
                teamService.getTeamData(teamId,  new String[] {getSessionKey().getGuid()});
            }

            // trackerDO is not needed for creation; it is only passed to the card renderer after
            // the artifact exists.
            TrackerDO trackerDO = tracker.getTrackerData(trackerKey, new UserSessionKey[] {getSessionKey()});
            // Fetch flex fields list
            Map flexFields = tracker.getFlexFieldMap(trackerKey, new UserSessionKey[] {getSessionKey()});

            // get all the fields of the tracker
            FieldDO[] fields = ServiceUtil.getFieldService().getAllFields(trackerKey, new UserSessionKey[] {getSessionKey()});


            // Create artifactDO
            ArtifactDO artifactData = setUpArtifactData(requestData, flexFields, fields);
            // Only the tracker, planning folder, team and the values prepared by setUpArtifactData
            // vary per request. Every other positional argument is a fixed literal zero, false or
            // null.
            ArtifactDO artifactDO = tracker.createArtifact(
                    trackerKey,
                    planningFolderKey,
                    teamKey,
                    artifactData.getTitle(),
                    artifactData.getDescription(),
                    artifactData.getGroup(),
                    artifactData.getCategory(),
                    artifactData.getStatus(),
                    artifactData.getCustomer(),
                    artifactData.getPriority(),
                    0,
                    0,
                    false,
                    0,
                    false,
                    null,
                    null,
                    artifactData.getFlexFields(),
                    null,
                    null,
                    new UserSessionKey[] {getSessionKey()});

            // The planning folder's tracker unit and the user's tracker permission list are only
            // inputs to renderArtifactCardData, which builds the success JSON from the created
            // artifact and the tracker's fields.
            TrackerUnitDO pfTrackerUnit = TrackerUtil.getTrackerUnitForPlanningFolder(getSessionKey(), planningFolderKey);
            List<String> trackerPermissionList = PlanningFolderUtil.getUserTrackerPermissionList(request, getSessionKey());
            json = PlanningBoardJSONUtil.renderArtifactCardData(artifactDO, fields, trackerDO, pfTrackerUnit, trackerPermissionList);

        }
        catch (NoSuchObjectException e) {
            // This is the only handler that shows the generic create error without the exception
            // text. Most others use the three-argument getMessage, which appends a space and
            // e.getMessage() only when that text is non-empty.
            json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request, "artifact.create.error"));
        } catch (RBACPermissionDeniedException e) {
            // A permission denial yields a refresh response rather than an error message.
            json = ArtifactJSONRenderer.renderRefresh();
        } catch (FieldException e) {
            json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request, "errors.planning.create.artifact",
                    e.getMessage()));
        } catch (InvalidUsernameException e) {
            json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request, "errors.planning.create.artifact",
                    e.getMessage()));
        } catch (ArtifactFieldRequiredException e) {
            // A missing required field reuses the same message key as the up-front
            // transition-field check.
            json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request, "errors.planning.create.required",
                    e.getMessage()));
        } catch (FieldValueLengthException e) {
            // Over-length values and invalid values share one message key and differ only in the
            // appended exception text.
            json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request, "artifact.editor.invalid.value.error",
                    e.getMessage()));
        } catch (InvalidFieldValueException e) {
            json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request, "artifact.editor.invalid.value.error",
                    e.getMessage()));
        } catch (TransitionViolationException e) {
            // Transition violations are reported with the required-fields message, like
            // ArtifactFieldRequiredException.
            json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request, "errors.planning.create.required",
                    e.getMessage()));
        } catch (PlanningFolderRuleViolationException e) {
            json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request, "errors.planning.create.artifact",
                    e.getMessage()));
        } catch (TeamAssignmentRuleViolationException e) {
            json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request, "errors.planning.create.artifact",
                    e.getMessage()));
        } catch (PermissionDeniedException e) {
            json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request, "errors.planning.create.artifact",
                    e.getMessage()));
        } catch (InvalidTagException e) {
            json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request, "errors.planning.create.artifact",
                    e.getMessage()));
        }

        // Both the success path and every caught exception converge here.
        request.setAttribute("json", json);
        return findForward(mapping, "json");

    }

    /**
     * Builds a template ArtifactDO that carries the title and description from the request plus
     * default values. The four standard fields status, category, group and customer are set
     * directly on the object when required. Other required fields get a default by display type,
     * but only if the tracker's flex field map has them. Fields that are not required are left
     * unset, except priority, which is always set.
     */
    private ArtifactDO setUpArtifactData(org.json.simple.JSONObject requestData, Map flexFields,
            FieldDO[] fields) {
        ArtifactDO artifactData = new ArtifactDO();
        artifactData.setTitle((String) requestData.get("title"));
        artifactData.setDescription((String) requestData.get("description"));
        ValueMap inputFlexFields = new ValueMap();
        for (FieldDO field : fields) {

            if (field.getIsRequired()) {
                // field is required. Set default value
                final String fieldName = field.getName();
                // Field names are matched exactly; any required field outside these four falls
                // through to the flex-field handling.
                if (fieldName.equals("status")) {
                    artifactData.setStatus(TrackerFieldsUtil.getDefaultFieldValue(field));
                } else if (fieldName.equals("category")) {
                    artifactData.setCategory(TrackerFieldsUtil.getDefaultFieldValue(field));
                } else if (fieldName.equals("group")) {
                    artifactData.setGroup(TrackerFieldsUtil.getDefaultFieldValue(field));
                } else if (fieldName.equals("customer")) {
                    artifactData.setCustomer(TrackerFieldsUtil.getDefaultFieldValue(field));
                }
                else {
                    // A required field that is neither a standard field nor in the flex map is
                    // skipped silently and gets no value here.
                    if (flexFields.containsKey(fieldName)) {
                        if (FieldDisplayType.MULTISELECT.equals(field.getFieldDisplayType())) {
                            inputFlexFields.put(fieldName, TrackerFieldsUtil.getDefaultMultiselectFieldValue(field));
                        } else if (FieldDisplayType.DATE.equals(field.getFieldDisplayType())) {
                            // Required date fields get the current time instead of a configured
                            // default.
                            inputFlexFields.put(fieldName, new Date());
                        } else if (FieldDisplayType.USER.equals(field.getFieldDisplayType())) {
                            // User fields take their default user keys, and text fields take the
                            // default text value. Any other display type falls back to
                            // getDefaultFieldValue.
                            inputFlexFields.put(fieldName, field.getDefaultUserKeys());
                        } else if (FieldDisplayType.TEXT.equals(field.getFieldDisplayType())) {
                            inputFlexFields.put(fieldName, field.getDefaultTextValue());
                        } else {
                            inputFlexFields.put(fieldName, TrackerFieldsUtil.getDefaultFieldValue(field));
                        }
                    }
                }
            }
            // setting priority field to zero if no default value exists
            if ("priority".equals(field.getName())) {
                String value = TrackerFieldsUtil.getDefaultFieldValue(field);
                artifactData.setPriority(StringUtil.isEmpty(value) ? 0 : Integer.parseInt(value));
            }
        }
        // The flex-field map is set even when empty, so createArtifact always receives a non-null
        // map from this template.
        artifactData.setFlexFields(inputFlexFields);


        return artifactData;
    }

}
