/*
 * Serves the create-artifact form when the new artifact must be linked to an existing one, named
 * by the request parameter dependentArtifactId. On a submit, protectedExecute hands off to the
 * superclass, adds the returnUrlKey and followUrlKey parameters to the resulting forward, and
 * sends the user to the dependent artifact's dependencies tab after a successful Save. On first
 * display it pre-fills planning folder, team, assignee and cancel links from the dependent
 * artifact, then renders through goToInputForward. That override needs the dependent id and
 * publishes its data as parentArtifactDO. The creation itself is the doCreateArtifact override,
 * which makes the artifact and its relation in one service call and attaches inline images.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.util.ObjectUtil;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.common.team.TeamUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactFieldRequiredException;
import com.jalvinex.sf.server.services.tracker.DependencyMetastatusErrorViolationException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Display form for creating a new artifact with a dependency on an existing artifact
 *
 */
public class CreateArtifactDependencyAction extends CreateArtifactAction {

    // our name for the dependent artifact
    private final static String DEPENDENT = "dependentArtifactId";

    /**
     * Handles updates and initial values for a create artifact dependency form.
     *
     * @param actionMapping The mapping for the action
     * @param actionForm    The ActionForm object contains the data that will be displayed for the artifact
     * @param request       The object that encapsulates the request parameters as well as any attributes set
     * @param response      The object that allows to interact with the response that will be sent back
     * @return The ActionForward returned could either be findURL or goToInputForward. 1. findURL goes directly to
     *         the specified URL. This is used when the save was successful and we need to redirect the user to the
     *         dependent artifact page. 2. goToInputForward takes the user to the same form
     * @throws RBACPermissionDeniedException      The exception is thrown if the user does not have the correct permissions
     * @throws NoSuchObjectException              The exception is thrown if the object associated with the primary key was not found
     * @throws IOException                        Thrown if any exception occurs while writing to the response object
     * @throws PermissionDeniedException          The exception is thrown if the user does not have permission to perform the operation to the project
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
    									  HttpServletRequest request, HttpServletResponse response)
                                 throws RBACPermissionDeniedException, NoSuchObjectException, IOException, PermissionDeniedException {

        // Read raw here, while the other parameters use getSanitizedParameter; the id is later
        // used to load the artifact and build the redirect URL.
        String dependentArtifactId = request.getParameter("dependentArtifactId");

        if (dependentArtifactId != null) {
            request.setAttribute("dependentArtifactId", dependentArtifactId);
        }

        // Only the exact string "true" switches on kanban mode; any other value, or a missing one,
        // keeps the artifact-page cancel behaviour.
        String fromKanbanboard = getSanitizedParameter("fromKanbanboard");
        if ("true".equals(fromKanbanboard)) {
            request.setAttribute("fromKanbanboard", Boolean.TRUE);
        }

        // Builds the /sfmain /do/go base with an empty context path and appends the id, so the
        // Save redirect lands on the dependent artifact.
        String exportUrl = UiUtil.generateUrl("", "/sfmain", "/do/go", null, null);
        String submitterURL = exportUrl + dependentArtifactId;

        String returnUrlKey = getSanitizedParameter("returnUrlKey");
        // A missing key becomes an empty string for the page, while paramMap below still receives
        // the raw value.
        request.setAttribute("returnUrlKey", returnUrlKey == null ? "" : returnUrlKey);

        if (isSubmitted()) {
            // The superclass performs the save. Its forward is reused so the extra URL keys can be
            // appended to it.
            ActionForward forward = super.protectedExecute(actionMapping, actionForm, request, response);
            CreateArtifactDependencyForm form = (CreateArtifactDependencyForm) actionForm;
            String followUrlKey = form.getFollowUrlKey();

            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("returnUrlKey", returnUrlKey);
            paramMap.put("followUrlKey", followUrlKey);
            // The keys are added before the error check, so the redisplayed form after a failed
            // save keeps them too.
            forward.setPath(addParametersToPath(forward.getPath(), paramMap));

            // An error_saving_artifact attribute marks a failed save, and the user stays on the
            // form instead of being redirected.
            if (request.getAttribute("error_saving_artifact") != null) {
                return forward;
            }

            // Only the "Save" submit value redirects to the dependent artifact; any other
            // submitted value follows the superclass forward.
            if (getSubmittedValue().equals("Save")) {
                // go to the dependent artifact if it was submitted successfully.
                return findURL(submitterURL + "?selectedTab=dependencies");
            }

            return forward;
        }

        CreateArtifactDependencyForm form = (CreateArtifactDependencyForm) actionForm;

        UserSessionKey sessionKey = getSessionKey();

        // Loads every field of the current tracker. The same array later drives setFieldsMap and
        // goToInputForward.
        FieldDO[] fields = ServiceUtil.getFieldService().getAllFieldsWithNulls(getFolderKey(), new UserSessionKey[]{sessionKey});

        ConfigurationDO configDO = SfConfiguration.getConfiguration();
        // The configured editor type decides how the description input is rendered.
        request.setAttribute("description_editor", configDO.getArtifactDescEditor());

        // Prepares the add-attachment URL in a JavaScript-safe form for the current folder path.
        String url = UiUtil.generateUrlForJavascript("/sf",
				"/sfmain", "/do/addAttachment", getFolderPath(), null);
        request.setAttribute("attachmentIdString", url);

        TrackerService tracker = ServiceUtil.getTrackerService();
        PlanningFolderService planning = ServiceUtil.getPlanningFolderService();
        // The dependent artifact is loaded once and supplies the cancel path, the default planning
        // folder and the default team below.
        ArtifactDO depArtifactDO = tracker.getArtifactData(new ArtifactKey(dependentArtifactId), new UserSessionKey[]{sessionKey});
        request.setAttribute("cancelModule", "tracker");
        // From the kanban board, cancel returns to the project's tracker kanban page. Otherwise it
        // returns to the dependent artifact's dependencies tab, carrying returnUrlKey along.
        if ("true".equals(fromKanbanboard)) {
	        	request.setAttribute("isCtf", true);	
	        	request.setAttribute("cancelPathString", getProjectPath() + "/" + "tracker");
	        	request.setAttribute("cancelPage", "/getKanbanBoard");
        } else {
        		request.setAttribute("cancelPathString", depArtifactDO.getPath().getPathString());
        		request.setAttribute("cancelPage", "/do/viewArtifact");
	        	request.setAttribute("cancelQuerystring", "selectedTab=dependencies&returnUrlKey=" + returnUrlKey);
        }

        String followUrlKey = getSanitizedParameter("followUrlKey");
        request.setAttribute("followUrlKey", followUrlKey == null ? "" : followUrlKey);
        

        // if the set default checkbox is selected, then add it to the session
        // so that your future updates, the default is set.
        if (!StringUtil.isEmpty(request.getParameter("setDefaultTracker"))) {
            HttpSession session = request.getSession();
            session.setAttribute("createInTracker", getFolderKey());
        }

        // The assignee defaults to the system's nobody user, shown with the fixed label "None".
        UserDO nobodyUserData = getUserService().getNobodyUserData(new UserSessionKey[]{getSessionKey()});
        request.setAttribute("assignedToUserId", nobodyUserData.key().getGuid());
        request.setAttribute("assignedToUserName", "None");

        String[] planningFolderDisplay = null;
        FolderPath planningFolderPath;
        String planningFolderId;

        // The new artifact inherits the dependent artifact's planning folder. When the dependent
        // has none, the display path is built from null, the path becomes the project's planning
        // application root, and the id stays null.
        if (depArtifactDO.getPlanningFolderId() == null) {
        		planningFolderDisplay = PlanningFolderUtil.generateNewPfPathForDisplay(sessionKey, null);
            planningFolderPath = PlanningApplication.getApplicationFolder(getProjectPath());
            planningFolderId = null;
        } else {
        		PlanningFolderDO childPlanningDO = planning.getPlanningFolderData(depArtifactDO.getPlanningFolderId(), new UserSessionKey[]{sessionKey});
	        	planningFolderDisplay = PlanningFolderUtil.generateNewPfPathForDisplay(sessionKey, childPlanningDO.getPath());
	        	planningFolderId = childPlanningDO.getId().getGuid();
            planningFolderPath = childPlanningDO.getPath();
        }

        // The form gets the folder id, or null, so a later submit posts the inherited folder
        // unless the user changes it.
        form.setPlanningFolder(planningFolderId);
        request.setAttribute("planningFolderPath", planningFolderPath);
        request.setAttribute("planningFolderDisplay", planningFolderDisplay);
        request.setAttribute("planningFolderId", planningFolderId);
        // Always true in this branch, because this code runs only when isSubmitted() is false.
        request.setAttribute("suppressWarning", (!isSubmitted()));
        
        TeamService teamService = ServiceUtil.getTeamService();
        Iterable<Team> teamList = null;
        // A project or permission error during team lookup leaves teamList null, and the page is
        // still built with the team data below.
        try {
	        	teamList = teamService.getTeams(RequestUtil.getProjectKey(request).getGuid(), new String[] {sessionKey.getGuid()});
        } catch (InvalidProjectException ipe) {
        		// swallow exception
        } catch (com.galroto.ctf.common.exceptions.PermissionDeniedException pde) {
        		// swallow exception
        }
        // Seeds team selection from the dependent artifact's team id and the project's team list.
        TeamUtil.populateTeamDataFromDB(request, depArtifactDO.getTeamId(), getProjectPath().getProjectPathString(), teamList, sessionKey.getGuid());
        // Reads the selectedTeamId request attribute, so it must stay after
        // populateTeamDataFromDB, which is given the request.
        form.setTeam((String) request.getAttribute("selectedTeamId"));
        
        checkWorkflowTransitions(request);

        // Field setup, the tracker lookup and the forward run last, after all defaults above are
        // placed on the form and request.
        setFieldsMap(request, null, false, fields, null);
        // The folder key is cast to TrackerKey, so this action expects to run inside a tracker
        // folder.
        TrackerKey trackerKey = (TrackerKey) getFolderKey();
        TrackerDO trackerDO = tracker.getTrackerData(trackerKey, false, new UserSessionKey[]{sessionKey});
        // Exposes the tracker's autosum-foreign-children setting to the form.
        request.setAttribute("autosumForeign", trackerDO.getAutosumForeignChildren());
        return goToInputForward(actionMapping, request, form, fields);
    }

  
    @Override
    public String getSuccessMessage() {
        // Message key for the success message after the dependent artifact is created.
        return "create.artifact.dependency.message.success";
    }

    // Creates the new artifact together with its relation to the dependent artifact.
    @Override
    protected ArtifactDO doCreateArtifact(HttpServletRequest request, ActionErrors errors, CreateArtifactForm actionForm, TrackerService tracker, UserSessionKey sessionKey, FieldDO[] fields, ValueMap flexFields, Boolean createAssociation, Set<String> tagIds, StoredFileDO[] storedFiles) throws SfApplicationException {

        // The cast requires the action's form bean to be a CreateArtifactDependencyForm.
        CreateArtifactDependencyForm form = (CreateArtifactDependencyForm) actionForm;

        // Defaults sent to the service when the form gives no usable value: no release, zero
        // effort and points, autosumming off.
        ReleaseKey releaseKey = null;
        int estimatedEffort = 0;
        int remainingEffort = 0;
        int points = 0;
        boolean autosumming = false;
        boolean autoSummingPoints = false;

        ArrayList inlineImages = new ArrayList();
        // Inline images are gathered only when the description holds an img tag. They are linked
        // to the new artifact after it is created.
        if (form.getDescription().contains("<img")) {
        		ObjectUtil.processImages(sessionKey, inlineImages, form.getDescription());
        }

        String assignedUsername = getAssignedUserName(sessionKey, form.getAssignedUser());

        // Negative effort values are treated as empty. For example, estimated effort -1 is sent as
        // 0, while 5 is sent as 5.
        if (form.getEstimatedEffort() >= 0) {
            estimatedEffort = form.getEstimatedEffort();
        }

        if (form.getRemainingEffort() >= 0) {
            remainingEffort = form.getRemainingEffort();
        }
        
	    // Points follow the same rule: negative becomes 0.
	    if (form.getPoints() >= 0) {
			points = form.getPoints();
	    }
	    
       

        // A release is resolved only for a non-empty path, by turning the path string into a
        // folder key. A null or empty path leaves releaseKey null.
        if (form.getReleasePath() != null && form.getReleasePath().length() > 0) {
            FolderPath releasePath = FolderPath.createFolderPathFromString(form.getReleasePath());
            releaseKey = (ReleaseKey) getCoreService().getFolderKey(releasePath, new UserSessionKey[]{sessionKey});
        }

        autosumming = form.getAutosumming();
        autoSummingPoints = form.getAutoSummingPoints();

        try {
            // retrieve post information about the relationship that this artifact
            // has with the dependent one.
            String dependencyType = request.getParameter("newDependencyType");
            // The dependent id and the dependency type come from the posted request, not from the
            // form bean.
            String dependentArtifactId = request.getParameter(DEPENDENT);
            final String planningFolderKeyStr = form.getPlanningFolder();
            PlanningFolderKey planningFolderKey = null;
            // An empty or missing planning folder id means the artifact is created without a
            // planning folder.
            if (!StringUtil.isEmpty(planningFolderKeyStr)) {
                planningFolderKey = new PlanningFolderKey(planningFolderKeyStr);
            }

            TeamKey teamKey = null;
            String teamId = null;
            if(!StringUtil.isEmpty(form.getTeam())){
            		teamId = form.getTeam();
	       	}
            // An empty team field gives a null TeamKey, so the artifact has no team.
            teamKey = StringUtil.isEmpty(teamId) ? null : new TeamKey(teamId);

            // Resolves the id string to a key through the application registry. The result is cast
            // to ArtifactKey, so the id must name an artifact.
            ArtifactKey dependentArtifactKey = (ArtifactKey) ServiceUtil.getApplicationRegistryService().getObjectKey(dependentArtifactId);
            // One service call creates the artifact and its relation to the dependent artifact,
            // using the posted dependency type and comment.
            ArtifactDO artifactDO = tracker.createNewArtifactWithRelation((TrackerKey) getFolderKey(),
                                                                          planningFolderKey,
                                                                          teamKey,
                                                                          form.getTitle(),
                                                                          form.getDescription(),
                                                                          form.getGroup(),
                                                                          form.getCategory(),
                                                                          form.getStatus(),
                                                                          form.getCustomer(),
                                                                          form.getPriority(),
                                                                          estimatedEffort,
                                                                          remainingEffort,
                                                                          autosumming,
                                                                          points,
                                                                          autoSummingPoints,
                                                                          assignedUsername,
                                                                          releaseKey,
                                                                          flexFields,
                                                                          storedFiles,
                                                                          dependentArtifactKey,
                                                                          dependencyType,
                                                                          form.getComment(),
                                                                          tagIds, new UserSessionKey[]{sessionKey});
            // Inline images are attached only after creation, because the call needs the new
            // artifact.
            getCoreService().addImages(getProjectKey(), (StoredFileDO[]) inlineImages.toArray(new StoredFileDO[0]), artifactDO, new UserSessionKey[]{sessionKey});
            return artifactDO;
        } catch (InvalidUsernameException invalidUsernameException) {
            // Bad usernames and missing objects are logged and wrapped as system errors, not shown
            // as field messages.
            smLogger.error("CreateArtifactAction", invalidUsernameException);
            throw new SfSystemException(invalidUsernameException);
        } catch (NoSuchObjectException noSuchObjectException) {
            smLogger.error("CreateArtifactAction", noSuchObjectException);
            throw new SfSystemException(noSuchObjectException);
        } catch (FieldException fieldException) {
            // Each user-correctable failure records a session message and then rethrows the
            // original exception, so the save still counts as failed.
            SessionMessages.addSessionMessage(request,
                                              "error.invalid_artifact_field",
                                              new Object[]{(fieldException.getErrorMessage())});
            throw fieldException;
        } catch (FieldValueLengthException fieldValueLengthException) {
            SessionMessages.addSessionMessage(request,
                                              "error.invalid_field_length",
                                              new Object[]{(fieldValueLengthException.getErrorMessage())});
            throw fieldValueLengthException;
        } catch (ArtifactFieldRequiredException artifactFieldRequiredException) {
            // Required-field failures also save the collected ActionErrors on the request.
            SessionMessages.addSessionMessage(request, "create.artifact.requiredField.message.error");
            saveErrors(request, errors);
            throw artifactFieldRequiredException;
        } catch (InvalidFieldValueException invalidFieldValueException) {
            // Invalid field values are reported through the shared handler before being rethrown.
            handleInvalidFieldValue(request, errors, invalidFieldValueException);
            throw invalidFieldValueException;
        } catch (TransitionViolationException transitionViolationException) {
            SessionMessages.addSessionMessage(request, "create.artifact.requiredField.message.error");
            throw transitionViolationException;
        } catch (PlanningFolderRuleViolationException ex) {
            // Planning folder rule breaches get a message specific to new dependencies.
            SessionMessages.addSessionMessage(request, "error.planning_folder_rule.new_dependency");
            throw ex;
        } catch (AbortEventException abortEventException){
            // An aborted create event is reported with the field list before being rethrown.
            handleAbortEventException(request, errors, fields, abortEventException);
            throw abortEventException;
        } catch (DependencyMetastatusErrorViolationException ex) {
            // A dependency metastatus violation gets its own message before being rethrown.
            SessionMessages.addSessionMessage(request, "create.artifact.dependency.dependency_metastatus_violation.error");
            throw ex;
        }
    }

    /**
     * Returns the ActionForward to take the user to the input form
     *
     * @param actionMapping The mapping for the action
     * @param request       The object that encapsulates the request parameters as well as any attributes set
     * @param form          The artifact data object of the artifact to show
     * @param fields        The field data objects of all the fields applied to this artifact
     * @return The ActionForward that takes the user to the input form
     */
    @Override
    protected ActionForward goToInputForward(ActionMapping actionMapping, HttpServletRequest request, CreateArtifactForm form, FieldDO[] fields) throws SfSystemException {

        UserSessionKey sessionKey = getSessionKey();
        // the parent artifact has to exist, therefore we provide
        //its data to the form.
        String parentArtifactId = request.getParameter(DEPENDENT);
        // Both values are copied to the request before the id check, so they are set even when the
        // method then throws.
        request.setAttribute("newDependencyType",
                request.getParameter("newDependencyType"));
        request.setAttribute(DEPENDENT, parentArtifactId);

        // Without a dependent id this method throws instead of rendering. With one, the
        // dependent's data is published as parentArtifactDO.
        if (parentArtifactId != null) {
            TrackerService tracker = ServiceUtil.getTrackerService();
            ArtifactDO artifactDO;
            try {
                // A missing dependent artifact becomes a system exception, not a form error.
                artifactDO = tracker.getArtifactData(new ArtifactKey(parentArtifactId),
                                                     new UserSessionKey[]{sessionKey});
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
            request.setAttribute("parentArtifactDO", artifactDO);
            // Rendering is delegated to the superclass once the dependent data is on the request.
            return super.goToInputForward(actionMapping, request, form, fields);
        }
        throw new SfSystemException("A dependant artifact is required");
    }

    /**
     * Returns the name of the action method used in the web forms generated on JSPs.
     *
     * @return The name of the action method used in the web forms generated on JSPs
     */
    @Override
    protected String getFormAction() {
        // Form action name used by the JSP forms, so that posts come back to this action.
        return "createArtifactDependency";
    }
}
