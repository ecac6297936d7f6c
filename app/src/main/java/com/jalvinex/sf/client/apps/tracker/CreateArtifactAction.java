/*
 * Shows and processes the form for creating an artifact in the current tracker folder, as a Struts
 * action. When the form has not been submitted, protectedExecute fills request attributes and form
 * defaults and forwards to the input page through goToInputForward. On submit, it checks points,
 * attachments, workflow-required and configuration-required fields and title length, then calls
 * doCreateArtifact, which invokes the tracker service and turns each service failure into session
 * messages. Steps share state through request attributes. reqFieldsMap must be present before
 * validateTransitionsAndFields runs, and the sourceArtfKey attribute set in protectedExecute is
 * read back in doCreateArtifact. Every failed submit returns through goToInputForward, which
 * rebuilds the field attributes the page needs.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.SmartReturnManager;
import com.jalvinex.sf.client.util.TagUtil;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.InvalidFileUploadException;
import com.jalvinex.sf.common.configuration.AppConfiguration;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;
import com.jalvinex.sf.common.team.TeamUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.common.wiki.parser.TextParserUtil;
import com.jalvinex.sf.events.EventFeedback;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FolderLayoutDO;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.TransitionConstants;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.frs.ReleaseListFilter;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactFieldRequiredException;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Subclasses can change the success message key and form action name by overriding
 * getSuccessMessage and getFormAction, and can replace the protected hooks used during display and
 * creation.
 */
public class CreateArtifactAction extends AbstractAction {

    /**
     * In this class it is used only by doCreateArtifact, to log user and object lookup failures
     * before they are rewrapped as system exceptions.
     */
    protected static final Logger smLogger = Logger.getLogger(CreateArtifactAction.class);

    /**
     * Request attribute key set to TRUE on each path that sends a submitted form back to the input
     * page: validation errors, a rejected upload, or an application exception from creation.
     */
    protected static final String ERROR_SAVING_ARTIFACT = "error_saving_artifact";

    /**
     * Runs both the first display and the submit. The tracker lock check and all display
     * attributes come first, so even a locked or invalid submit leaves the request ready for the
     * page. Only a submitted form with no validation errors reaches doCreateArtifact. The result
     * is a forward to "locked", the input page, "success" or "success_and_view", or null after a
     * redirect to the Kanban board.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException,
            NoSuchObjectException, IOException, PermissionDeniedException {
        UserSessionKey sessionKey = getSessionKey();
        TrackerService tracker = ServiceUtil.getTrackerService();
        ActionErrors errors = new ActionErrors();
        CreateArtifactForm form = (CreateArtifactForm) actionForm;
        // Field definitions for this tracker, fetched once and passed to validation, flex field
        // mapping and goToInputForward.
        FieldDO[] fields = ServiceUtil.getFieldService().getAllFieldsWithNulls(getFolderKey(),
                new UserSessionKey[] { sessionKey });

        ConfigurationDO configDO = SfConfiguration.getConfiguration();
        request.setAttribute("description_editor", configDO.getArtifactDescEditor());
        // Script-ready URL of the add-attachment action for this folder, used by the page to
        // upload files before the artifact exists.
        String url = UiUtil.generateUrlForJavascript("/sf", "/sfmain", "/do/addAttachment", getFolderPath(), null);
        request.setAttribute("attachmentIdString", url);
        // The warning is suppressed only on first display, when there is no user input to lose.
        request.setAttribute("suppressWarning", !isSubmitted());
        // The description is XML-escaped before the page embeds it. An empty or null description
        // becomes "", so the page never sees a null attribute.
        if (!StringUtil.isEmpty(form.getDescription())) {
            request.setAttribute("description", TextParserUtil.escapeXml(form.getDescription()));
        } else {
            request.setAttribute("description", "");
        }
        request.setAttribute("prohibitedFileTypes", AppConfiguration.PROHIBITED_FILE_TYPES.getValue());

        // Set the locked message if the tracker is locked
        TrackerKey trackerKey = (TrackerKey) getFolderKey();
        // A non-null lock aborts before any validation or creation, so a submit against a locked
        // tracker creates nothing and only shows the lock details.
        LockInfo lockInfo = tracker.getTrackerLockInfo(trackerKey, new UserSessionKey[] { sessionKey });
        if (lockInfo != null) {
            request.setAttribute("guid", trackerKey.getGuid());
            request.setAttribute("lockInfo", lockInfo);
            return findForward(actionMapping, "locked");
        }

        // set the source artifact key if one was passed in
        String sourceArtfKey = request.getParameter("sourceArtfKey");
        // Stored as a request attribute because doCreateArtifact reads the source key from there,
        // not from the parameter. Without the parameter, no association source is passed to the
        // service.
        if (sourceArtfKey != null) {
            request.setAttribute("sourceArtfKey", sourceArtfKey);
            request.setAttribute("createAssociation", request.getParameter("createAssociation"));
        }

        // Must run before validation: validateTransitionsAndFields reads the reqFieldsMap request
        // attribute and calls get on it directly.
        checkWorkflowTransitions(request);

        PlanningFolderKey planningFolderKey = null;
        String planningFolderPath = request.getParameter("planningFolderPath");
        // Precedence is the planningFolderPath parameter, resolved against this project, then the
        // planningFolderId parameter, then the value already in the form. An empty result leaves
        // the key null.
        if (!StringUtil.isEmpty(planningFolderPath)) {
            FolderPath folderPath = new FolderPath(getProjectPath(), planningFolderPath);
            planningFolderKey = (PlanningFolderKey) getCoreService().getFolderKey(folderPath,
                    new UserSessionKey[] { sessionKey });
        } else {
            String planningFolderId = request.getParameter("planningFolderId");
            if (StringUtil.isEmpty(planningFolderId)) {
                planningFolderId = form.getPlanningFolder();
            }
            planningFolderKey = StringUtil.isEmpty(planningFolderId) ? null : new PlanningFolderKey(planningFolderId);
        }
        // This also overwrites the form's planning folder with the resolved id, or with null if
        // the folder no longer exists. doCreateArtifact uses that value.
        populatePlanningFolderDisplay(request, form, sessionKey, planningFolderKey);
        TeamKey teamKey = null;
        String teamId = request.getParameter("teamId");
        // Same precedence as the planning folder: the teamId parameter wins, and the form's team
        // is used only when the parameter is empty.
        if (StringUtil.isEmpty(teamId) && !StringUtil.isEmpty(form.getTeam())) {
            teamId = form.getTeam(); // fall back to the team id already in the form
        }
        teamKey = StringUtil.isEmpty(teamId) ? null : new TeamKey(teamId);

        TeamService teamService = ServiceUtil.getTeamService();
        Iterable<Team> teamList = null;
        // Either exception is ignored and leaves teamList null, which is passed as-is to
        // populateTeamDataFromDB.
        try {
            teamList = teamService.getTeams(RequestUtil.getProjectKey(request).getGuid(),
                    new String[] {sessionKey.getGuid()});
        } catch (InvalidProjectException ex) {

        } catch (PermissionDeniedException ex) {
        }
        TeamUtil.populateTeamDataFromDB(request, teamKey, getProjectPath().getProjectPathString(), teamList,
                sessionKey.getGuid());

        // The form's team becomes whatever selectedTeamId holds after populateTeamDataFromDB. If
        // that attribute is absent, the team is null and doCreateArtifact sends no team key.
        form.setTeam((String) request.getAttribute("selectedTeamId"));
        String returnUrl = getSanitizedParameter("returnUrlKey");
        request.setAttribute("cancelPathString", getFolderPath().getPathString());
        request.setAttribute("cancelPage", "/do/listArtifacts");
        request.setAttribute("cancelModule", "tracker");
        // With a return key, Cancel carries followUrlKey=<key> back to the artifact list. Without
        // one, the cancel query string is empty.
        if (StringUtil.isEmpty(returnUrl)) {
            request.setAttribute("cancelQuerystring", "");
        } else {
            request.setAttribute("cancelQuerystring", "followUrlKey=" + returnUrl);
            request.setAttribute("returnUrlKey", returnUrl);
        }
        // Only the exact string "true" counts. setBoardAttribute then replaces the cancel query
        // string and return key set just above.
        if ("true".equals(request.getParameter("fromKanbanboard"))) {
            setBoardAttribute(request);
        }
        request.setAttribute("cancelPathString", getFolderPath().getPathString());

        // The "nobody" user stands for "unassigned". Its id is the default assignee and is shown
        // by the name "None".
        UserDO nobodyUserData = getUserService().getNobodyUserData(new UserSessionKey[] { getSessionKey() });
        Set<String> tagIds = new HashSet<String>();

        String tagListStr = request.getParameter("selectedTagIds");
        // Comma-separated ids are taken as they are, with no trimming. "t1,t2,t1" yields the set
        // {t1, t2}, so duplicates collapse.
        if (tagListStr != null && tagListStr.trim().length() > 0) {
            String[] tagIdArr = tagListStr.split(",");
            if (tagIdArr != null && tagIdArr.length > 0) {
                for (String tagId : tagIdArr) {
                    tagIds.add(tagId);
                }
            }
        }

        // Set up the assigned user id and name
        if (!StringUtil.isEmpty(form.getAssignedUser())) {
            request.setAttribute("assignedToUserId", form.getAssignedUser());
            if (nobodyUserData.getId().getGuid().equals(form.getAssignedUser())) {
                request.setAttribute("assignedToUserName", "None");
            } else {
                UserDO currentUser = getUserService().getUserData(new UserKey(form.getAssignedUser()),
                        new UserSessionKey[] { sessionKey });
                request.setAttribute("assignedToUserName", currentUser.getFullName());
            }
        }

        // First display only: default values are set up and the method returns before any
        // validation.
        if (!isSubmitted()) {
            // Setup default assigned user, for a new form only: a create that the validator
            // refused keeps the user picked (set up above).
            if (request.getAttribute(Globals.ERROR_KEY) == null) {
                request.setAttribute("assignedToUserId", nobodyUserData.key().getGuid());
                request.setAttribute("assignedToUserName", "None");
            }
            // Remembers this tracker in the HTTP session under createInTracker, but only when the
            // setDefaultTracker parameter is non-empty.
            if (!StringUtil.isEmpty(request.getParameter("setDefaultTracker"))) {
                // Save default tracker
                HttpSession session = request.getSession();
                session.setAttribute("createInTracker", trackerKey);
            }
            // Both effort unit selectors start at the tracker's own unit.
            TrackerDO trackerDO = tracker.getTrackerData(trackerKey, false,
                    new UserSessionKey[] { getSessionKey() });
            form.setEstimatedEffortUnit(trackerDO.getTrackerUnitId().getGuid());
            form.setRemainingEffortUnit(trackerDO.getTrackerUnitId().getGuid());
            // No flex values exist yet on first display, and addFVErrors is false so no field
            // value errors are raised.
            setFieldsMap(request, errors, false, fields, null);

            request.setAttribute("autosumForeign", trackerDO.getAutosumForeignChildren());
            return goToInputForward(actionMapping, request, form, fields);
        }

        // Negative points are rejected with the submitted value in the message. For example, -3
        // produces errors.integer with argument -3. Zero passes this check.
        if (form.getPoints() < 0) {
            errors.add("points", new ActionMessage("errors.integer", Integer.valueOf(form.getPoints())));
        }

        String attachmentsId = null;
        StoredFileDO[] storedFiles = null;
        int storedFilesLength = 0;
        attachmentsId = form.getAttachmentsId();
        // Files uploaded earlier are held in the attachment cache under attachmentsId. Their count
        // feeds the attachment-required check. An expired or missing entry leaves storedFiles null
        // and a count of 0.
        if (!StringUtil.isEmpty(attachmentsId)) {
            List<StoredFileDO> storedCacheFiles = (ArrayList) CacheManager.getObject(CacheGroup.ATTACHMENTS, request, attachmentsId);
            if (storedCacheFiles != null) {
              storedFiles = storedCacheFiles.toArray(new StoredFileDO[storedCacheFiles.size()]);
              storedFilesLength = storedFiles.length;
            }
        }

        // Validate that fields required via the workflow are filled in
        // regardless of whether they are required in the configuration
        validateTransitionsAndFields(request, errors, form, fields, form.getStatus(), storedFilesLength);

        // Get the user defined fields (UDFs)
        ValueMap flexFields = TrackerFieldsUtil.getNameMapFromIdMap(getSessionKey(), errors,
                form.getFlexFieldsMap(), fields, request);
        // Called with addFVErrors true on submit, so problems with the posted flex values are
        // added to errors.
        setFieldsMap(request, errors, true, fields, flexFields);

        // The chosen tag ids are re-resolved so the redisplayed page keeps the user's tags.
        if (!errors.isEmpty()) {
            TagUtil.filterValidTagIdsAndSetTagDetails(request, getProjectKey().getGuid(), tagIds, sessionKey);
            saveErrors(request, errors);
            request.setAttribute(ERROR_SAVING_ARTIFACT, Boolean.TRUE);
            return goToInputForward(actionMapping, request, form, fields);
        }

        // A missing parameter parses as false. The association is made only if the user may edit
        // either the source artifact or this tracker folder.
        Boolean createAssociationChecked = Boolean.valueOf(request.getParameter("createAssociation"));
        Boolean hasCreateAssociationPermission = false;
        if (createAssociationChecked) {
            hasCreateAssociationPermission = AccessControl
                    .hasPermission(request, ArtifactType.CATEGORY_EDIT.EDIT, new ArtifactKey(sourceArtfKey))
                    || AccessControl.hasPermission(request, ArtifactType.CATEGORY_EDIT.EDIT, getFolderPath());
        }
        // If the box was checked without permission, the artifact is still created, just without
        // the association, and a different message is shown below.
        Boolean createAssociation = createAssociationChecked && hasCreateAssociationPermission.booleanValue();

        ArtifactDO artifactDO;
        try {
            artifactDO = doCreateArtifact(request, errors, form, tracker, sessionKey, fields, flexFields,
                    createAssociation, tagIds, storedFiles);
            // After a successful create, the cached upload list is removed so it cannot be
            // attached again. attachmentsId is cleared in both branches.
            if (!StringUtil.isEmpty(attachmentsId) && storedFiles != null) {
              // clean up the attachments
              CacheManager.remove(CacheGroup.ATTACHMENTS, request, attachmentsId);
              attachmentsId = null;
            } else if (!StringUtil.isEmpty(attachmentsId)) {
              // clear the attachments id
              attachmentsId = null;
            }
        } catch (InvalidFileUploadException e) {
            errors.add("attachment", new ActionError("error.file.upload.restricted", e.getFileName()));
            saveErrors(request, errors);
            request.setAttribute(ERROR_SAVING_ARTIFACT, Boolean.TRUE);
            return goToInputForward(actionMapping, request, form, fields);
        } catch (SfApplicationException e) {
            saveErrors(request, errors);
            request.setAttribute(ERROR_SAVING_ARTIFACT, Boolean.TRUE);
            return goToInputForward(actionMapping, request, form, fields);
        }

        request.setAttribute("artifactDO", artifactDO);
        // The association-denied message replaces the normal success message, so the user learns
        // the link was not made.
        if (createAssociationChecked && hasCreateAssociationPermission == false) {
            SessionMessages.addSessionMessage(request, "tracker", "create.artifact.association.message");
        } else {
            SessionMessages.addSessionMessage(request, "tracker", getSuccessMessage());
        }
        // The new artifact's id is recorded as the session result.
        SessionMessages.addSessionResult(request, artifactDO.getId());
        Map<String, String> paramMap = new HashMap<String, String>();
        // The follow link is passed on as returnUrlKey to whichever forward is taken.
        if (!StringUtil.isEmpty(form.getFollowLink())) {
            paramMap.put("returnUrlKey", form.getFollowLink());
        }
        // The attribute, not the request parameter, is read here. setBoardAttribute sets it only
        // when a matching smart-return entry exists.
        String fromKanbanboard = (String) request.getAttribute("fromKanbanboard");
        // "Save and view" goes to the new artifact's own path. Otherwise a Kanban origin gets a
        // redirect to the board's message page, carrying the new artifact id.
        if (getSubmittedValue().equals("SaveAndView")) {
            return findForward(actionMapping, artifactDO.getPath(), "success_and_view", paramMap);
        }else if ("true".equals(fromKanbanboard)) {
            response.sendRedirect("/ctf/tracker/getKanbanBoardMessage/" + getProjectPath() + "/" + "tracker"
                + "?artifactId=" + artifactDO.getId());
            // Returning null after sendRedirect stops Struts from also forwarding a response that
            // is already committed.
            return null;
        }

        return findForward(actionMapping, "success", paramMap);
    }

    /**
     * Puts the planning folder's display path, folder path and id on the request and in the form.
     * A null key or a deleted folder falls back to the default display and the project's planning
     * application folder, with a null id.
     */
    protected void populatePlanningFolderDisplay(HttpServletRequest request, CreateArtifactForm form,
            UserSessionKey sessionKey, PlanningFolderKey planningFolderKey) {
        String[] planningFolderDisplay = null;
        FolderPath planningFolderPath = null;
        String planningFolderId = null;
        if (planningFolderKey != null) {
            PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();
            try {
                PlanningFolderDO planningFolderDO = planningApp.getPlanningFolderData(planningFolderKey,
                        new UserSessionKey[] { sessionKey });
                planningFolderDisplay = PlanningFolderUtil.generateNewPfPathForDisplay(sessionKey, planningFolderDO
                        .getPath());
                planningFolderPath = planningFolderDO.getPath();
                planningFolderId = planningFolderKey.getGuid();
            } catch (NoSuchObjectException ex) {
                // Set nothing
            }
        }
        if (planningFolderDisplay == null) {
            //set the default display name
            planningFolderDisplay = PlanningFolderUtil.generateNewPfPathForDisplay(sessionKey, null);
        }
        if (planningFolderPath == null) {
            planningFolderPath = PlanningApplication.getApplicationFolder(getProjectPath());
        }
        // Always runs, so the form never keeps a folder id that failed to resolve.
        form.setPlanningFolder(planningFolderId);
        request.setAttribute("planningFolderPath", planningFolderPath);
        request.setAttribute("planningFolderDisplay", planningFolderDisplay);
        request.setAttribute("planningFolderId", planningFolderId);
    }

    /**
     * Message key shown after a normal successful create. Subclasses can override it.
     */
    protected String getSuccessMessage() {
        return "create.artifact.message.success";
    }

    /**
     * Sets up the workflow status values and required fields for display.
     * @param request the current request
     */
    protected void checkWorkflowTransitions(HttpServletRequest request) throws SfSystemException {
        // Create permission is checked on the tracker folder. The status field and its required
        // fields are set up from the wildcard "new" state, since an artifact being created has no
        // prior status.
        try {
            boolean hasCreatePermission = AccessControl.hasPermission(request,
                    TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT, getFolderPath());
            ViewArtifactAction.setupStatusFieldValueAndRequiredFields(request, getFolderKey(),
                TransitionConstants.WILDCARD_VALUE_NEW, hasCreatePermission);
        } catch (NoSuchObjectException e) {
            // A missing folder at this point is treated as a system failure. The original
            // exception is not kept as the cause.
            throw new SfSystemException();
        } 
    }

    /**
     * Turns form values into keys and primitives and makes one tracker service call. User and
     * object lookup failures are logged and rethrown as SfSystemException. Field, workflow and
     * event failures first queue a session message, and sometimes save errors, then rethrow the
     * same exception for protectedExecute to handle.
     */
    protected ArtifactDO doCreateArtifact(HttpServletRequest request, ActionErrors errors,
            CreateArtifactForm form, TrackerService tracker, UserSessionKey sessionKey, FieldDO[] fields,
            ValueMap flexFields, Boolean createAssociation, Set<String> tagIds, StoredFileDO[] storedFiles)
            throws SfApplicationException {
        ReleaseKey releaseKey = null;
        String title = form.getTitle();
        String description = form.getDescription().trim();
        int priority = form.getPriority();
        String group = form.getGroup();
        String category = form.getCategory();
        String customer = form.getCustomer();
        boolean autosumming = form.getAutosumming();
        int estimatedEffort = 0;
        int remainingEffort = 0;
        TrackerKey trackerKey = (TrackerKey) getFolderKey();
        String assignedUsername = getAssignedUserName(sessionKey, form.getAssignedUser());

        // A negative effort is sent as 0. For example, -1 becomes 0, while 5 is sent unchanged.
        if (form.getEstimatedEffort() >= 0) {
            estimatedEffort = form.getEstimatedEffort();
        }
        if (form.getRemainingEffort() >= 0) {
            remainingEffort = form.getRemainingEffort();
        }

        // Get the release key from the path
        if (form.getReleasePath() != null && form.getReleasePath().length() > 0) {
            FolderPath releasePath = FolderPath.createFolderPathFromString(form.getReleasePath());
            releaseKey = (ReleaseKey) getCoreService().getFolderKey(releasePath,
                    new UserSessionKey[] { sessionKey });
        }

        PlanningFolderKey planningFolderKey = null;
        if (!StringUtil.isEmpty(form.getPlanningFolder())) {
            planningFolderKey = new PlanningFolderKey(form.getPlanningFolder());
        }

        TeamKey teamKey = null;
        if (!StringUtil.isEmpty(form.getTeam())) {
            teamKey = new TeamKey(form.getTeam());
        }
        // Set in protectedExecute only when the sourceArtfKey parameter was present, so this is
        // null otherwise.
        String sourceArtfKey = (String) request.getAttribute("sourceArtfKey");
        try {
            // Returns the created artifact. Attachments, tags, flex fields and the optional
            // association all go in this single call.
            ArtifactDO tmpArtifactData = tracker.createArtifact(trackerKey, planningFolderKey, teamKey, title,
                    description, group, category, form.getStatus(), customer, priority, estimatedEffort,
                    remainingEffort, autosumming, form.getPoints(), form.getAutoSummingPoints(),
                    assignedUsername, releaseKey, flexFields, storedFiles, sourceArtfKey, createAssociation,
                    tagIds, new UserSessionKey[] { sessionKey });
            return tmpArtifactData;
        } catch (InvalidUsernameException e) {
            smLogger.error("CreateArtifactAction", e);
            throw new SfSystemException(e);
        } catch (NoSuchObjectException e) {
            smLogger.error("CreateArtifactAction", e);
            throw new SfSystemException(e);
        } catch (FieldException e) {
            SessionMessages.addSessionMessage(request, "tracker", "error.invalid_artifact_field",
                    new Object[] { e.getErrorMessage() });
            throw e;
        } catch (FieldValueLengthException e) {
            SessionMessages.addSessionMessage(request, "tracker", "error.invalid_field_length",
                    new Object[] { e.getErrorMessage() });
            throw e;
        } catch (ArtifactFieldRequiredException e) {
            SessionMessages.addSessionMessage(request, "tracker",
                    "create.artifact.requiredField.message.error");
            saveErrors(request, errors);
            throw e;
        } catch (InvalidFieldValueException e) {
            handleInvalidFieldValue(request, errors, e);
            throw e;
        } catch (TransitionViolationException e) {
            SessionMessages.addSessionMessage(request, "tracker",
                    "create.artifact.requiredField.message.error");
            throw e;
        } catch (AbortEventException e) {
            handleAbortEventException(request, errors, fields, e);
            throw e;
        }
    }

    /**
     * Handle the error generated by the AbortEventException arising from the create or submit
     * events. These are thrown by backend event handlers triggered by the create or submit events.
     *
     * @param request The current user request
     * @param errors The errors
     * @param fields The array of  form fields
     * @param e The AbortEventException
     */
    protected void handleAbortEventException(HttpServletRequest request, ActionErrors errors, FieldDO[] fields,
            AbortEventException e) {
        // With feedback, its messages are joined with ", ". For example, ["a", "b", "c"] becomes
        // "a, b, c". Without feedback, the exception's own message is used.
        EventFeedback feedback = e.getEventFeedback();
        StringBuffer errorString = new StringBuffer();

        if (feedback == null) {
            errorString.append(e.getMessage());
        } else {
            String[] errorMessages = feedback.getErrorMessages();
            for (int i = 0; i < errorMessages.length; i++) {
                errorString.append(errorMessages[i]);
                if (i + 1 < errorMessages.length) {
                    errorString.append(", ");
                }
            }
        }

        // The joined text goes to the "common" bundle under error.abort-event, and errors are
        // saved for the redisplayed form.
        SessionMessages.addSessionMessage(request, "common", "error.abort-event", errorString.toString());
        saveErrors(request, errors);
    }

    /**
     * Handle InvalidFieldValueException created when creating or submitting an artifact.
     *
     * @param request the HttpRequest
     * @param errors the ActionErrors
     * @param e the InvalidFieldValueException
     */
    protected void handleInvalidFieldValue(HttpServletRequest request, ActionErrors errors,
            InvalidFieldValueException e) {

        // Checked in order: a disabled assignee, then an assignee lacking permission, then a
        // general refused value. Only the last names the field and value.
        if (e.isAssignedUserDisabledType()) {
            // Creating or submitting to a user who is disabled for this artifact type.
            SessionMessages.addSessionMessage(request, "create.artifact.assignedTo.disabled.message.error");
        } else if (e.isPermissionAssignedToType()) {
            // Creating or submitting to a user who does not have 'assigned to' permission.
            SessionMessages.addSessionMessage(request, "create.artifact.assignedTo.permission.message.error");
        } else {
            // The value is not allowed for this field.
            String fieldName = MessageUtil.renderStringIfExists(request, "tracker", "artifact."
                    + e.getFieldName() + ".fieldname");
            if (fieldName == null) {
                fieldName = e.getFieldName();
            }

            SessionMessages.addSessionMessage(request, "tracker", "error.invalid-field-value", new Object[] {
                    e.getFieldValue(), fieldName });
        }

        saveErrors(request, errors);
    }

    /**
     * An empty user id returns null, which createArtifact receives as the assignee. An id with no
     * matching user becomes a system exception.
     */
    protected String getAssignedUserName(UserSessionKey sessionKey, String assignedUser) throws SfSystemException {
        String assignedUsername = null;
        if (!StringUtil.isEmpty(assignedUser)) {
            // look up the username of the assigned user
            try {
                assignedUsername = getUserService().getUsername(assignedUser, new UserSessionKey[] { sessionKey });
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
        }
        return assignedUsername;
    }

    /**
     * Precondition: reqFieldsMap must be on the request. A status missing from the map gives a
     * null set, and then only configuration-required fields are checked.
     */
    private void validateTransitionsAndFields(HttpServletRequest request, ActionErrors errors,
            CreateArtifactForm form, FieldDO[] fields, String status, int attachmentsCount) throws NoSuchObjectException {
        // retrieve the required fields map to determine each transition's required fields
        Map reqFieldsMap = (Map) request.getAttribute("reqFieldsMap");
        // use that map to find the set of required fields for selected status field
        Set transitionRequiredFieldIds = (Set) reqFieldsMap.get(status);
        // form checking for all null required fields, regardless of required config
        checkAllRequiredFields(fields, transitionRequiredFieldIds, form, errors, request, attachmentsCount);
        // Validate the title
        validateArtifactTitle(errors, form.getTitle());
    }

    /**
     * Set the field lists for use by the template.
     *
     * @param request
     * @param errors
     * @param addFVErrors Should field errors be added?
     * @param fields
     * @param newFlexFieldValues
     */
    protected void setFieldsMap(HttpServletRequest request, ActionErrors errors, boolean addFVErrors,
            FieldDO[] fields, ValueMap newFlexFieldValues) {
        // Builds [name, label] pairs from the folder layout. fieldNameList.get(0) assumes the
        // layout has at least one entry.
        UserSessionKey sessionKey = getSessionKey();

        ArrayList fieldNameList = getFieldNameList(ServiceUtil.getFolderLayoutService().getFolderLayout(getFolderKey(),
                new UserSessionKey[] { sessionKey }));
        // test to see if the first folderLayoutDO is a separator
        if ("sectionSeparator".equals(((String[]) fieldNameList.get(0))[0])) {
            // Set only when the first layout entry is a section separator. Otherwise the attribute
            // stays absent.
            request.setAttribute("hasSectionFirst", Boolean.TRUE);
        }
        // addFVErrors decides whether problems with the posted flex values become errors: false on
        // first display, true on submit.
        ViewArtifactAction.processFieldsMap(request, errors, sessionKey, fields, null, newFlexFieldValues, false,
                true, addFVErrors);
        request.setAttribute("fieldNameList", fieldNameList);
    }

    /**
     * The trimmed length is tested, so 260 characters of which 10 are trailing spaces trims to 250
     * and passes. A null title is reported through a global message, not a field error.
     */
    private void validateArtifactTitle(ActionErrors actionErrors, String title) {
        // artifact title cannot be null...
        // title cannot be greater than 255.

        if (title == null || title.trim().length() > 255) {
            actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("create.artifact.title.length.error"));
        }
    }

    /**
     * Prepares everything the input page needs and returns the input forward. Active project
     * releases are listed when the user may see them. Each standard field is exposed as its own
     * attribute, and other fields visible on create are collected into a sorted list. Defaults are
     * filled into the form only on first display.
     */
    protected ActionForward goToInputForward(ActionMapping actionMapping, HttpServletRequest request,
            CreateArtifactForm form, FieldDO[] fields) throws SfSystemException {
        //Get releases for frs folder if possible
        FrsService frs = ServiceUtil.getFrsService();
        request.setAttribute("formAction", getFormAction());
        try {
            // Only releases whose status equals "active" are offered. Denial of either permission
            // type is not an error and only sets frsPermission to false.
            StringFilterable filterable = ReleaseListFilter.STATUS;
            Filter filter = StringFilter.newEqualsFilter(filterable, "active");

            DataList releaseList = frs.listProjectReleases(getProjectPath(), filter, true,
                    new UserSessionKey[] { getSessionKey() });
            request.setAttribute("releaseList", releaseList);
            request.setAttribute("frsPermission", Boolean.TRUE);
        } catch (RBACPermissionDeniedException e) {
            request.setAttribute("frsPermission", Boolean.FALSE);
        } catch (PermissionDeniedException e) {
            request.setAttribute("frsPermission", Boolean.FALSE);
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }
        ArrayList userFieldsList = new ArrayList();
        ArrayList editedFieldList = new ArrayList();

        getLocale(request);
        for (int i = 0; i < fields.length; i++) {
            FieldDO field = fields[i];
            String fieldName = field.getName();
            // Standard fields each get a dedicated attribute and are left out of
            // userDefinedFields. Status, priority, category, group and customer also take their
            // defaults on first display.
            if (fieldName.equals("status")) {
                request.setAttribute("statusField", field);
                if (!isSubmitted()) {
                    form.setStatus(TrackerFieldsUtil.getDefaultFieldValue(field));
                }
            } else if (fieldName.equals("priority")) {
                request.setAttribute("priorityField", field);
                if (!isSubmitted()) {
                    String defaultValue = TrackerFieldsUtil.getDefaultFieldValue(field);
                    // An empty default priority becomes 0. Any other default must parse as an
                    // integer, such as "2", which becomes 2.
                    form.setPriority(defaultValue.isEmpty() ? 0 : Integer.parseInt(defaultValue));
                }
            } else if (fieldName.equals("category")) {
                request.setAttribute("categoryField", field);
                if (!isSubmitted()) {
                    form.setCategory(TrackerFieldsUtil.getDefaultFieldValue(field));
                }
            } else if (fieldName.equals("group")) {
                request.setAttribute("groupField", field);
                if (!isSubmitted()) {
                    form.setGroup(TrackerFieldsUtil.getDefaultFieldValue(field));
                }
            } else if (fieldName.equals("customer")) {
                request.setAttribute("customerField", field);
                if (!isSubmitted()) {
                    form.setCustomer(TrackerFieldsUtil.getDefaultFieldValue(field));
                }
            } else if (fieldName.equals("estimatedEffort")) {
                request.setAttribute("estimatedEffortField", field);
            } else if (fieldName.equals("actualEffort")) {
                request.setAttribute("actualEffortField", field);
            } else if (fieldName.equals("remainingEffort")) {
                request.setAttribute("remainingEffortField", field);
            } else if (fieldName.equals("reportedInRelease")) {
                request.setAttribute("reportedInReleaseField", field);
            } else if (fieldName.equals("resolvedInRelease")) {
                request.setAttribute("resolvedInReleaseField", field);
            } else if (fieldName.equals("points")) {
                request.setAttribute("pointsField", field);
            } else if (!field.getIsHiddenOnCreate() && !field.getIsDisabled()) {
                editedFieldList.add(field);
                if(FieldDisplayType.USER.equals(field.getFieldDisplayType())) {
                    userFieldsList.add(field.getId().getGuid());
                }

                // A create that the validator refused keeps the values posted (the page reads them
                // from flexfieldsMap), so defaults go only into a new form.
                if (!isSubmitted() && request.getAttribute(Globals.ERROR_KEY) == null) {
                    if (FieldDisplayType.MULTISELECT.equals(field.getFieldDisplayType())) {
                        form.setFlexFields(field.getId().getGuid(),
                                TrackerFieldsUtil.getDefaultMultiselectFieldValue(field));
                    } else if (FieldDisplayType.USER.equals(field.getFieldDisplayType())) {
                        form.setFlexFieldValue(field.getId().getGuid(),
                                TrackerFieldsUtil.getDefaultUserselectFieldValue(field));
                    } else if (FieldDisplayType.TEXT.equals(field.getFieldDisplayType())) {
                        String defaultVal = field.getDefaultTextValue();
                        if (!"".equals(defaultVal)) {
                            form.setFlexFieldValue(field.getId().getGuid(), defaultVal);
                        }
                    } else {
                        String defaultVal = TrackerFieldsUtil.getDefaultFieldValue(field);
                        if (!"".equals(defaultVal)) {
                            form.setFlexFieldValue(field.getId().getGuid(), defaultVal);
                        }
                    }
                }
            }
        }
        request.setAttribute("flexfieldsMap", form.getFlexFieldsMap());
        // User ids found in user-type field values are resolved in one call to a map of full names
        // for the page.
        String[] userids = getUserFieldValues(userFieldsList, form.getFlexFieldsMap());
        Map userIdToFullNameMap = getUserService().getUserIdToFullnameMap(userids, new UserSessionKey[] { getSessionKey() });
        request.setAttribute("userIdToFullNameMap", userIdToFullNameMap);
        // The user-defined fields are sorted with a comparator built from the request's locale.
        Collections.sort(editedFieldList, new FieldDOComparator(getLocale(request)));
        request.setAttribute("userDefinedFields", editedFieldList);
        return findInputForward(actionMapping);
    }

    /**
     * Only a value array of exactly one element is split on commas. ["u1,u2"] adds u1 and u2,
     * while an array of two separate values is skipped. Duplicates collapse, and the returned
     * order is not defined.
     */
    protected String[] getUserFieldValues(ArrayList userFieldsList, ValueMap flexFieldsMap) {
        Set userIdSet = new HashSet();
        for (int i = 0; i < userFieldsList.size(); i++) {
            String fieldId = (String) userFieldsList.get(i);
            String[] userValues = (String[]) flexFieldsMap.get(fieldId);
            if (userValues != null && userValues.length == 1) {
                userValues = userValues[0].split(",");
                for (int j = 0; j < userValues.length; j++) {
                    userIdSet.add(userValues[j]);
                }
            }
        }
        return (String[]) userIdSet.toArray(new String[] {});
    }

    private void checkAllRequiredFields(FieldDO[] fields, Set transitionRequiredFieldIds, CreateArtifactForm form,
            ActionErrors errors, HttpServletRequest request, int attachmentsCount) throws NoSuchObjectException {
        ValueMap flexFields = form.getFlexFieldsMap();
        for (int i = 0; i < fields.length; i++) {
            FieldDO field = fields[i];
            String fieldName = field.getName();
            String fieldId = field.getId().getGuid();
            // Only top-level fields, those without a parent, are checked, and each only when it is
            // required in the configuration or by the chosen transition.
            if (field.getParentField() == null
                    && (field.getIsRequired() || (transitionRequiredFieldIds != null && transitionRequiredFieldIds
                            .contains(fieldId)))) {
                if (fieldName.equals("status")) {
                    checkIfEmpty(fieldName, form.getStatus(), errors);
                } else if (fieldName.equals("category")) {
                    checkIfEmpty(fieldName, form.getCategory(), errors);
                } else if (fieldName.equals("planningFolder")) {
                    checkIfEmpty(fieldName, form.getPlanningFolder(), errors);
                } else if (fieldName.equals("team")) {
                    checkIfEmpty(fieldName, form.getTeam(), errors);
                } else if (fieldName.equals("priority")) {
                    // Priority 0 counts as unset, so it gets the "required" error rather than the
                    // non-zero one used for the other numeric fields.
                    if (form.getPriority() == 0) {
                        errors.add(fieldName, new ActionError("error.field.required", new Object[0]));
                    }
                } else if (fieldName.equals("group")) {
                    checkIfEmpty(fieldName, form.getGroup(), errors);
                } else if (fieldName.equals("customer")) {
                    checkIfEmpty(fieldName, form.getCustomer(), errors);
                } else if (fieldName.equals("estimatedEffort")) {
                    checkIfEmpty(fieldName, form.getEstimatedEffort(), errors);
                } else if (fieldName.equals("remainingEffort")) {
                    checkIfEmpty(fieldName, form.getRemainingEffort(), errors);
                } else if (fieldName.equals("points")) {
                    checkIfEmpty(fieldName, form.getPoints(), errors);
                } else if (fieldName.equals("reportedInRelease")) {
                    checkIfEmpty(fieldName, form.getReleasePath(), errors);
                    // Beyond the required error, an empty release with no true frsPermission
                    // request parameter adds a message that the transition needs a field the user
                    // cannot see. A missing parameter counts as false.
                    if (StringUtil.isEmpty(form.getReleasePath())
                            && !Boolean.parseBoolean(request.getParameter("frsPermission"))) {
                        SessionMessages.addSessionMessage(request, "tracker",
                                "error.transition_requires_invisible_fields", MessageUtil.renderString(
                                        request, "tracker", "Artifact.reportedInRelease"));
                    }
                } else if ("assignedTo".equals(fieldName)) {
                    // No assignee, or an assignee whose username is "nobody", fails the check. The
                    // username is looked up only when the id is non-empty.
                    if (StringUtil.isEmpty(form.getAssignedUser())
                            || "nobody".equals(getUserService().getUsername(
                                    form.getAssignedUser(), new UserSessionKey[] { getSessionKey() }))) {
                        errors.add("assignedTo", new ActionError("error.field.required", new Object[0]));
                    }
                } else {
                    // Custom fields are tested on their first posted value only, so a multiselect
                    // or user field with one non-empty choice passes.
                    String[] fieldValues = (String[]) flexFields.get(fieldId);
                    String fieldValue = null;
                    // Get the first value, even if multiselect or user.
                    if (fieldValues != null && fieldValues.length > 0) {
                        fieldValue = fieldValues[0];
                    }
                    checkIfEmpty(fieldName, fieldValue, errors);
                }
            }
        }

        // "attachment" acts as a pseudo field id in the transition set. It is met by at least one
        // cached upload, counted in protectedExecute.
        if (transitionRequiredFieldIds != null &&
            transitionRequiredFieldIds.contains("attachment") &&
            attachmentsCount < 1) {
            // Check for the attachment
            errors.add("attachment", new ActionError("error.field.required", new Object[0]));
        }
    }

    /**
     * String overload: a null or empty value adds error.field.required under the field's name.
     */
    private void checkIfEmpty(String fieldName, String value, ActionErrors errors) {
        if (StringUtil.isEmpty(value)) {
            errors.add(fieldName, new ActionError("error.field.required", new Object[0]));
        }
    }

    /**
     * Numeric overload: 0 is treated as unset and adds error.field.nonzero. Negative values are
     * not rejected here.
     */
    private void checkIfEmpty(String fieldName, int value, ActionErrors errors) {
        if (value == 0) {
            errors.add(fieldName, new ActionError("error.field.nonzero", new Object[0]));
        }
    }

    /**
     * Each layout entry becomes {fieldName, label}, with a null label replaced by "" so the page
     * never sees a null label.
     */
    private ArrayList getFieldNameList(List folderLayoutDOList) {
        ArrayList fieldNameList = new ArrayList();
        Iterator iter = folderLayoutDOList.iterator();
        while (iter.hasNext()) {
            FolderLayoutDO folderLayoutDO = (FolderLayoutDO) iter.next();
            String fieldLabel = folderLayoutDO.getFieldLabel() == null ? "" : folderLayoutDO.getFieldLabel();
            fieldNameList.add(new String[] { folderLayoutDO.getFieldName(), fieldLabel });
        }
        return fieldNameList;
    }

    /**
     * Action name put on the request as formAction. Subclasses override it to post to a different
     * action.
     */
    protected String getFormAction() {
        return "createArtifact";
    }

    /**
     * When the session's smart-return map holds an entry for this request, the action marks the
     * request as coming from the Kanban board and points that entry back at the board. The cancel
     * query string and return key are set from the entry key either way.
     */
    private void setBoardAttribute(HttpServletRequest request) {
        String followUrl = generateEntryForSmartReturn(request);
        Map allObjects = getSmartReturnMapFromSession(request);
        if (allObjects.containsKey(followUrl)) {
            SmartReturnManager manager = (SmartReturnManager) allObjects.get(followUrl);
            request.setAttribute("fromKanbanboard", request.getParameter("fromKanbanboard"));
            manager.setUrl("/ctf/tracker/getKanbanBoard/" + getProjectPath() + "/" + "tracker");
        }
        request.setAttribute("cancelQuerystring", "followUrlKey=" + followUrl);
        request.setAttribute("returnUrlKey", followUrl);
    }
}
