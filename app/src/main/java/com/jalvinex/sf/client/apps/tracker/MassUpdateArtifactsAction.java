/*
 * Serves a tracker's mass-update page and carries out the update when the form is submitted.
 * protectedExecute checks the license and the tracker lock. It then puts field definitions, active
 * releases, assignable users and the unchanged-value sentinel into request attributes, and
 * resolves the viewed artifact list and the user's selection from the cache. On submit,
 * doArtifactUpdates narrows the list to the chosen rows, orders them with a graph helper when the
 * status changes, loads and clones each artifact, and hands the clones to doUpdate. doUpdate drops
 * foreign or non-editable artifacts, applies form values through populateArtifactDO and its
 * helpers, and saves in repeated passes until a pass makes no progress. Per-artifact failures go
 * into a cached MassUpdateProgress through addFailure, and the originals, the saved artifacts and
 * a map of changed fields feed a single mass update event.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.common.util.Translator;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.frs.ReleaseDO;
import com.jalvinex.sf.server.services.frs.ReleaseList;
import com.jalvinex.sf.server.services.frs.ReleaseListFilter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactFieldRequiredException;
import com.jalvinex.sf.server.services.tracker.ArtifactRow;
import com.jalvinex.sf.server.services.tracker.DependencyViolationException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.services.tracker.TeamAssignmentRuleViolationException;
import com.jalvinex.sf.server.services.tracker.TrackerConstants;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action class to perform the operation of mass updating
 * of multiple artifacts.
 */
public class MassUpdateArtifactsAction extends AbstractAction {

    /**
     * Request parameter holding the cache key of the selection array in the tracker session cache
     * group; the key is echoed back to the page so the next submit can find the same selection.
     */
    public static final String SELECTED_ARTIFACT_LIST_NAME = "selectedArtifactList";
    /**
     * Request attribute name under which the selected artifact id strings are handed to the page.
     */
    public static final String SELECTED_ARTIFACT_NAME = "selectedArtifacts";
    /**
     * Request parameter holding the cache key of the viewed list, or of a factory that rebuilds
     * it, in the EXPORT cache group.
     */
    public static final String VIEWED_ARTIFACT_LIST_NAME = "viewedArtifactList";
    public static final String UPDATE_SELECTED_LIST = "updateSelectedList";
    public static final String UPDATE_VIEWED_LIST = "updateViewedList";
    /**
     * Sentinel the page sends for a field the user left alone; every simple-field check compares
     * the form value against it before touching the artifact, so any other value, including an
     * empty string, counts as a change.
     */
    public static final String UNCHANGED_VALUE = "85ae5b04dd0a666efad8633d142a4635";
    /**
     * Failure kinds: addFailure appends each one to "mass_update_progress.error." to form the
     * message key rendered from the "tracker" bundle.
     */
    public static final String FAILURE_VERSION_MISMATCH = "versionMismatchFailure";
    public static final String FAILURE_WORKFLOW_VIOLATION = "workflowViolationFailure";
    public static final String FAILURE_PERMISSION_DENIED = "permissionDeniedFailure";
    public static final String FAILURE_FIELD_ERROR = "fieldErrorFailure";
    public static final String FAILURE_RBAC_ASSIGNED_TO = "assignedToRbacFailure";
    public static final String FAILURE_EXISTENCE = "existenceFailure";
    public static final String FAILURE_DEPENDENCY_VIOLATION = "dependencyViolationFailure";
    public static final String FAILURE_ITEM_LOCK_VIOLATION = "itemLockedFailure";
    public static final String FAILURE_PFR_VIOLATION = "planningFolderRuleViolation";
    public static final String FAILURE_TEAM_VIOLATION = "teamRuleViolation";
    public static final String FAILURE_ALIEN_ARTIFACT = "alienArtifactFailure";
    public static final String FAILURE_CUSTOM_EVENT_FAILURE = "customEventFailure";
    /**
     * Failure kind for a required field; its message takes the missing field's name as its single
     * argument.
     */
    public static final String FIELD_REQUIRED_ERROR = "fieldRequired";
    /**
     * Shared logger; addFailure writes every failure to it at warn level together with its
     * exception, which may be null.
     */
    private static final Logger smLogger =
        Logger.getLogger(MassUpdateArtifactsAction.class);

    /**
     * Entry point for both showing the page and running the update. The steps run in a fixed
     * order: license check, tracker lock check, page data, then list resolution. A missing or
     * empty viewed list forwards to "list" before any update, so a submit whose cached list has
     * expired changes nothing.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping,
                                          ActionForm actionForm, HttpServletRequest request,
                                          HttpServletResponse response)
        throws RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException {
        TrackerService tracker = ServiceUtil.getTrackerService();
        // License set handed to the access control service; how the two types are combined is
        // decided by that service, and a rejection ends the request with a system exception.
        Set<LicenseType> licenseTypes = new HashSet<LicenseType>(Arrays.asList(new LicenseType[] {
            LicenseType.ALM, LicenseType.TRACKERS }));
        if (!getAccessControlService().hasRequiredLicense(licenseTypes, new UserSessionKey[] { getSessionKey() }))   {  
            throw new SfSystemException("User does not have permission to perform this action");
        }
        
        UserSessionKey sessionKey = getSessionKey();
        // The current folder is cast to TrackerKey, so this action must run under a tracker folder
        // or the cast throws ClassCastException.
        TrackerKey trackerKey = (TrackerKey)getFolderKey();
       
        // Redirect to tracker unavailable page if tracker is locked
        LockInfo lockInfo = tracker.getTrackerLockInfo(trackerKey, new UserSessionKey[] { sessionKey });
        // A non-null lock means the tracker is unavailable: the page gets only the tracker guid
        // and the lock details, and no field or list data is loaded.
        if (lockInfo != null) {
            request.setAttribute("guid", trackerKey.getGuid());
            request.setAttribute("lockInfo", lockInfo);
            return findForward(actionMapping, "locked");
        }
        
        MassUpdateArtifactsForm form = (MassUpdateArtifactsForm)actionForm;
        // Custom field definitions are looked up by fixed names below; a name the map lacks simply
        // yields a null attribute for the page.
        Map customFields = tracker.getCustomFieldMap(trackerKey, new UserSessionKey[] { sessionKey });
        Map flexFields = tracker.getFlexFieldMap(trackerKey, new UserSessionKey[] { sessionKey });
        request.setAttribute("groupFieldDO", customFields.get("group"));
        request.setAttribute("statusFieldDO", customFields.get("status"));
        request.setAttribute("categoryFieldDO", customFields.get("category"));
        request.setAttribute("customerFieldDO", customFields.get("customer"));
        request.setAttribute("priorities", TrackerConstants.PRIORITY_ARRAY);
        request.setAttribute("reportedInReleaseFieldDO", customFields.get(
            "reportedInRelease"));
        request.setAttribute("resolvedInReleaseFieldDO", customFields.get(
            "resolvedInRelease"));
        request.setAttribute("estimatedEffortFieldDO", customFields.get(
            "estimatedEffort"));
        request.setAttribute("actualEffortFieldDO", customFields.get(
            "actualEffort"));
        request.setAttribute("remainingEffortFieldDO", customFields.get(
            "remainingEffort"));
        request.setAttribute("calculatedEffortFieldDO", customFields.get(
            "autosumming"));
        request.setAttribute("pointsFieldDO", customFields.get(
            "points"));
        request.setAttribute("calculatedPointsFieldDO", customFields.get(
            "autoSummingPoints"));
        request.setAttribute("planningFolderFieldDO", customFields.get(
            "planningFolder"));
        request.setAttribute("teamFieldDO", customFields.get(
                "team"));

        // The project path string is given to the page as the redirect target for team links.
        request.setAttribute("teamRedirectUrl", getProjectPath().getProjectPathString());
        addUnitInformationToRequest(request);

        // Releases are optional for the page: lacking FRS permission, either plain or RBAC, only
        // sets frsPermission to false, while a query syntax error is treated as a system failure.
        try {
            FrsService frs = ServiceUtil.getFrsService();
            // Only releases whose status equals "active" are offered as choices.
            Filter filter = StringFilter.newEqualsFilter(ReleaseListFilter.STATUS, "active");
            ReleaseList releaseList = frs.listProjectReleases(getProjectPath(), filter, true, 
                    new UserSessionKey[] {getSessionKey()});
            request.setAttribute("releaseList", releaseList);
            request.setAttribute("frsPermission", Boolean.TRUE);
        }
        catch (RBACPermissionDeniedException rbacpde) {
            request.setAttribute("frsPermission", Boolean.FALSE);
        }
        catch (PermissionDeniedException pde) {
            request.setAttribute("frsPermission", Boolean.FALSE);
        }
        catch (SearchQuerySyntaxException sqse) {
            throw new SfSystemException(sqse);
        }
        
        request.setAttribute("unchangedValue", UNCHANGED_VALUE);
        // send back an array with one element
        // whose value is UNCHANGED_VALUE
        request.setAttribute("unchangedMultiSelectValue", 
            new String[] { UNCHANGED_VALUE });
        // The literal "nobody" is the assigned-to choice that clears the assignee;
        // populateArtifactDO checks for the same literal and skips the user lookup for it.
        request.setAttribute("nobodyUsername", "nobody");
        request.setAttribute("flexFieldMap", flexFields);    
        // Display type constants let the page choose an input widget for each flex field;
        // updateFlexFields branches on the same five types when applying values.
        request.setAttribute("fieldDisplayTypeDropdown", FieldDisplayType.DROPDOWN);
        request.setAttribute("fieldDisplayTypeText", FieldDisplayType.TEXT);
        request.setAttribute("fieldDisplayTypeMultiSelect", FieldDisplayType.MULTISELECT);
        request.setAttribute("fieldDisplayTypeDate", FieldDisplayType.DATE);
        request.setAttribute("fieldDisplayTypeUser", FieldDisplayType.USER);
               
        // Populate the Assigned To user list.
        request.setAttribute("assignedToUserList", getAssignedToUserList(request, trackerKey, sessionKey));

        // Get the key to the cached list from the HTTP request
        String viewedListCacheKey = request.getParameter(VIEWED_ARTIFACT_LIST_NAME);
        // Both cache keys are read from request parameters and echoed back as attributes further
        // down, so the page can post them again on submit.
        String selectedListCacheKey = request.getParameter(SELECTED_ARTIFACT_LIST_NAME);
        ConfigurationDO config = SfConfiguration.getConfiguration();
        // Put the max length of text fields in a request Attribute to
        // pass to the JSP
        request.setAttribute("textFlexFieldMaxLength", config.getTextFlexFieldMaxLength());
        
        // Retrieve the artifact list
        Object cachedObject =
            CacheManager.getObject(CacheGroup.EXPORT, request, viewedListCacheKey);
        // Holds the rows the user was viewing; it stays null when nothing is cached under the key,
        // which later sends the user back to the list.
        ArtifactDetailList viewedArtifactList;
        // If the cached object is an ArtifactExportListFactory, generate the list from it.
        // Otherwise, use the cached object which could be null.
        if (cachedObject instanceof ArtifactExportListFactory) {
            // A cached factory rebuilds the rows for this request rather than storing them; a
            // query syntax error while rebuilding becomes a system failure.
            ArtifactExportListFactory factory = (ArtifactExportListFactory)cachedObject;
            try {
                viewedArtifactList = (ArtifactDetailList)factory.generateList(request);
            } catch (SearchQuerySyntaxException e) {
                throw new SfSystemException(e);
            }
        } else {
            viewedArtifactList = (ArtifactDetailList)cachedObject;
        }

        // A selection posted with the form takes priority; only when the form has none is the
        // selection cached in the tracker session used, and that lookup can also come back null.
        String[] selectedArtifactIdStrings = form.getSelectedArtifacts();
        if (selectedArtifactIdStrings == null || selectedArtifactIdStrings.length == 0) {
            selectedArtifactIdStrings =
                (String[])CacheManager.getObject(CacheGroup.TRACKER_SESSION,
                                                 request, selectedListCacheKey);
        }
        request.setAttribute(SELECTED_ARTIFACT_NAME, selectedArtifactIdStrings);
       
        // A progressGuid parameter reuses an existing MassUpdateProgress so the page polling for
        // progress and the running update share one object; without it a new object is stored
        // under a freshly generated key.
        String progressCacheKey = request.getParameter("progressGuid");
        MassUpdateProgress updateProgress = null;
        if (progressCacheKey != null && !"".equals(progressCacheKey)) {
            updateProgress = (MassUpdateProgress)
            CacheManager.getObject(CacheGroup.TRACKER_SESSION, request, progressCacheKey);
        } else {
            updateProgress = new MassUpdateProgress(0, "massUpdate");
            progressCacheKey = CacheManager.storeObject(CacheGroup.TRACKER_SESSION,
                                                        request, updateProgress);
        }
        // The key is exposed before the null check below so the page always receives the key that
        // the progress object ends up stored under.
        request.setAttribute("progressCacheKey", progressCacheKey);
            
        // A guid was supplied but nothing is cached under it, for example after the entry expired;
        // a new progress object is stored under that same key so the page's key stays valid.
        if (updateProgress == null) {
            updateProgress = new MassUpdateProgress(0, "massUpdate");
            CacheManager.storeObject(CacheGroup.TRACKER_SESSION, request, progressCacheKey,
                                     updateProgress);
        }

        // Nothing to show or update: return to the list before any counts are computed or any
        // update runs.
        if (viewedArtifactList == null || viewedArtifactList.size() == 0) {
            return findForward(actionMapping, "list");
        }

        // Example: three selected ids give selectedListCount "3"; a null selection leaves "0".
        String selectedArtifactCount = "0";
        if (selectedArtifactIdStrings != null) {
            selectedArtifactCount = String.valueOf(selectedArtifactIdStrings.length);
        }

        // The unchanged sentinel is set again here alongside the counts and cache keys the page
        // needs once a list is available.
        request.setAttribute("assignedToOperation", ArtifactType.CATEGORY_EDIT.EDIT);
        request.setAttribute("unchangedValue", UNCHANGED_VALUE);
        request.setAttribute("viewedListCacheKey", viewedListCacheKey);
        request.setAttribute("selectedListCacheKey", selectedListCacheKey);
        request.setAttribute("viewedListCount", String.valueOf(viewedArtifactList.size()));
        request.setAttribute("selectedListCount", selectedArtifactCount);

        // With no selection the source falls back to the whole viewed list, so
        // getArtifactListToUpdate returns the viewed rows unchanged.
        if (selectedArtifactIdStrings == null || selectedArtifactIdStrings.length == 0) {
            form.setSourceList("viewedList");
        }

        // Only a submitted form performs updates; otherwise the input page is shown with the
        // attributes set above. The final argument passes false for verifyAssignedToPermission.
        if (isSubmitted()) {            
            return doArtifactUpdates(sessionKey, actionMapping, request, form,
                                     viewedArtifactList, selectedArtifactIdStrings,
                                     updateProgress, tracker, flexFields, false);
        }

        return findInputForward(actionMapping);
    }

    /**
     * Puts the project's tracker unit system into the request for the page; the project key and
     * session key are taken from the request and its HTTP session rather than from the action's
     * own accessors.
     */
    protected void addUnitInformationToRequest(HttpServletRequest request) throws NoSuchObjectException {
        TrackerService tracker = ServiceUtil.getTrackerService();
        ProjectKey projectKey = RequestUtil.getProjectKey(request);
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        List<TrackerUnitDO> trackerUnitList = tracker.getUnitSystem(projectKey, new UserSessionKey[] { sessionKey });
        request.setAttribute("trackerUnits", trackerUnitList);
    }

    /**
     * Runs a submitted update and always forwards to "list". It picks the artifacts, orders them,
     * snapshots each one, delegates saving to doUpdate, then fires one mass update event carrying
     * the snapshots, the saved artifacts, the changed-field map and the form comment. Artifacts
     * that no longer exist are reported as existence failures and appear in neither array.
     */
    protected ActionForward doArtifactUpdates(UserSessionKey sessionKey,
                                              ActionMapping actionMapping,
                                              HttpServletRequest request,
                                              MassUpdateArtifactsForm form,
                                              ArtifactDetailList<ArtifactRow> viewedArtifactList,
                                              String[] selectedArtifactIdStrings,
                                              MassUpdateProgress updateProgress,
                                              TrackerService tracker,
                                              Map flexFields,
                                              boolean verifyAssignedToPermission) {
        ArtifactDetailList unsortedArtifactsToUpdateList = getArtifactListToUpdate(form,
                                                                                   viewedArtifactList,
                                                                                   selectedArtifactIdStrings);
        // The total counts every chosen row, including those later dropped for being missing,
        // foreign or not editable, since each of those is recorded as a failure against the same
        // total.
        updateProgress.setTotalArtifactCount(unsortedArtifactsToUpdateList.size());

        // Flex field definitions are fetched again here; doUpdate iterates over this map and reads
        // display types from the caller's flexFields map by field name.
        Map flexFieldDataMap = null;
        try {
            flexFieldDataMap = tracker.getFlexFieldMap((TrackerKey)getFolderKey(),
                                                       new UserSessionKey[] { sessionKey });
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        ArtifactDetailList<ArtifactRow> artifactsToUpdateList = unsortedArtifactsToUpdateList;
        // When the status changes, MassUpdateGraphHelper reorders the artifacts from the status
        // field and target status before any save; without a status change the list keeps its
        // order.
        if (!UNCHANGED_VALUE.equals(form.getStatus())) {
            FieldDO statusField = (FieldDO) request.getAttribute("statusFieldDO");
            MassUpdateGraphHelper graphHelper = new MassUpdateGraphHelper(sessionKey);
            graphHelper.initializeHelper(artifactsToUpdateList, statusField, form.getStatus());
            artifactsToUpdateList = (ArtifactDetailList<ArtifactRow>) graphHelper.sort();
        }

        // This map will contain the fields and the new values from the operation.
        // The key is the field name and the value is the new value of the field
        // from the operation or NULL if the field was changed but the value doesnt
        // matter.
        Map<String, String> updatedFields = new HashMap<String, String>();
        TrackerDO trackerDO;
        try {
            // The tracker data is only needed for the mass update event fired after all saves.
            trackerDO = tracker.getTrackerData((TrackerKey) getFolderKey(),
                                                     new UserSessionKey[] { sessionKey });
        } catch (NoSuchObjectException nsoe) {
            // This shouldn't happen here because a NoSuchObjectException
            // would have been thrown earlier.
            throw new SfSystemException(nsoe);

        }
        // The clones are passed to doUpdate; the originals are kept for the mass update event
        List<ArtifactDO> artifactsToUpdate = new ArrayList<ArtifactDO>();
        List<ArtifactDO> originalArtifacts = new ArrayList<ArtifactDO>();
        // Each artifact is loaded fresh instead of using the list row; the clone is what gets
        // edited and saved, while the loaded object stays untouched so the event can compare
        // before and after.
        for ( ArtifactRow artifactRow : artifactsToUpdateList) {
            try {
                ArtifactDO originalDO = tracker.getArtifactData(
                    artifactRow.getId(), new UserSessionKey[] {sessionKey});
                originalArtifacts.add(originalDO);
                artifactsToUpdate.add((ArtifactDO)originalDO.clone());
            } catch (NoSuchObjectException e) {
                // An artifact deleted since the list was built is reported and skipped, so it
                // reaches neither the update nor the event.
                addFailure(request, e, updateProgress, artifactRow.getId().getGuid(),
                           FAILURE_EXISTENCE);
            } catch (CloneNotSupportedException e) {
                throw new SfSystemException(e);
            }
        }
        // doUpdate loops through the artifact list several times if necessary to update all of them
        List<ArtifactDO> updatedArtifacts = doUpdate(sessionKey, request, form, updateProgress,
                                                     tracker, updatedFields, artifactsToUpdate,
                                                     flexFieldDataMap, flexFields,
                                                     true, true);
        
        // trackerData, origArtifacts, updatedArtifacts, updatedFields (Map), comment, sessionKey
        tracker.triggerMassUpdateArtifactsEvent(
            trackerDO, originalArtifacts.toArray(new ArtifactDO[originalArtifacts.size()]), 
            updatedArtifacts.toArray(new ArtifactDO[updatedArtifacts.size()]), 
            updatedFields, form.getComment(),
            new UserSessionKey[] {sessionKey});
        
        // The result page is the list; progress and failures are read from the cached
        // MassUpdateProgress rather than from this forward.
        return findForward(actionMapping, "list");
    }

    // Updates the given artifacts and returns the successfully updated ones,
    // sorted by the numeric part of their id. suppressMessaging is passed on to
    // the tracker service and updateFlexFields decides whether flex fields
    // are populated from the form.
    protected List<ArtifactDO> doUpdate(UserSessionKey sessionKey,
                                        HttpServletRequest request,
                                        MassUpdateArtifactsForm form,
                                        MassUpdateProgress updateProgress,
                                        TrackerService tracker,
                                        Map<String, String> updatedFields,
                                        List<ArtifactDO> artifactsToUpdate,
                                        Map flexFieldDataMap,
                                        Map flexFields,
                                        boolean suppressMessaging, boolean updateFlexFields) {
        // Check user's update permission for each tracker
        // and remove permission denied artifacts from the update list.
        Map<FolderKey, Boolean> hasPermission = new HashMap<FolderKey, Boolean>();
        // First filter: artifacts from another project, or in a tracker the user cannot edit, are
        // reported and removed before any save. Edit permission is checked once per folder and
        // remembered in hasPermission; example: ten artifacts spread over two trackers cost two
        // permission checks, and every artifact in a denied tracker fails with the permission
        // denied kind.
        for (Iterator<ArtifactDO> artfs = artifactsToUpdate.iterator(); artfs.hasNext();) {
            ArtifactDO artf = artfs.next();

            // drop artifacts not owned by the specified project
            if (!artf.getProjectId().equals(getProjectKey())) {
                addFailure(request, null, updateProgress, artf.getId().getGuid(), FAILURE_ALIEN_ARTIFACT);
                artfs.remove();
                continue;
            }

            // A remembered false removes the artifact; a remembered true keeps it without another
            // check.
            if (hasPermission.containsKey(artf.getFolderId())) {
                if (!hasPermission.get(artf.getFolderId()).booleanValue()) {
                    addFailure(request, null, updateProgress, artf.getId().getGuid(),
                               FAILURE_PERMISSION_DENIED);
                    artfs.remove();
                }
            } else if (!AccessControl.hasPermission(request, ArtifactType.CATEGORY_EDIT.EDIT, artf.getPath())) {
                addFailure(request, null, updateProgress, artf.getId().getGuid(),
                           FAILURE_PERMISSION_DENIED);
                artfs.remove();
                hasPermission.put(artf.getFolderId(), Boolean.FALSE);
            } else {
                hasPermission.put(artf.getFolderId(), Boolean.TRUE);
            }
        }

        // failures and exceptions hold the latest retryable failure kind and exception per
        // artifact guid; they are reported only after the loop for artifacts still left over, and
        // a later success clears them.
        Map<String, String> failures = new HashMap<String, String>();
        Map<String, Exception> exceptions = new HashMap<String, Exception>();
        List<ArtifactDO> updatedArtifacts = new ArrayList<ArtifactDO>();
        // Loop through, updating until the size of the list doesn't change ie. progress
        // is not being made and no artifact had to be reloaded because of a version mismatch
        TrackerService trackers = ServiceUtil.getTrackerService();
        int todoCount;
        boolean versionUpdate;
        // Passed to populateArtifactDO for every artifact in every pass, so the assigned-to
        // permission check runs at most once per tracker guid for the whole batch.
        Map trackersWithEditPermissionsForAssignedtoUser = new HashMap();
        // Each pass walks the remaining artifacts and stops only when a whole pass removes nothing
        // and reloads nothing. Artifacts that hit a planning folder, team, tag or permission
        // failure stay in the list and are retried on the next pass, so their outcome
        // can change after other artifacts in the batch have been saved.
        do {
            // Size at the start of the pass; the loop condition compares it with the size at the
            // end to detect whether anything was saved or dropped.
            todoCount = artifactsToUpdate.size();
            versionUpdate = false;
            // Walking backwards lets the loop remove or replace the element at j without shifting
            // the indexes of elements it has not visited yet.
            for (int j = artifactsToUpdate.size()-1; j >= 0; j--) {
                ArtifactDO artifactDO = artifactsToUpdate.get(j);
                try {
                    // A false result means populateArtifactDO or updateFlexFields has already
                    // reported the failure, so the artifact is only dropped here without saving.
                    boolean success = populateArtifactDO(request, sessionKey, artifactDO, form, updateProgress,
                                                         flexFieldDataMap, flexFields, updatedFields, tracker,
                                                         trackersWithEditPermissionsForAssignedtoUser, updateFlexFields);
                    if (success) {
                        // Saves with the form comment; suppressMessaging comes from the caller,
                        // and doArtifactUpdates passes true.
                        tracker.setArtifactDataNoALMCheck(artifactDO, form.getComment(), null, 
                            suppressMessaging, false, true, new UserSessionKey[] { sessionKey });
                        updateProgress.incrementCompleted();
                        // Success moves the artifact to the result list and clears any failure
                        // recorded for it in an earlier pass, so it is not reported at the end.
                        updatedArtifacts.add(artifactsToUpdate.remove(j));
                        failures.remove(artifactDO.getId().getGuid());
                        exceptions.remove(artifactDO.getId().getGuid());
                    } else {
                        artifactsToUpdate.remove(j);
                    }
                } catch (VersionMismatchException e) {
                    // requery the latest version of the artifact and set it back in the
                    // list, to try again
                    try {
                        // The freshly loaded artifact replaces the stale one at the same index,
                        // and versionUpdate forces another pass even though the size did not
                        // change. The new copy has no form values yet; populateArtifactDO applies
                        // them on the next pass. If the artifact has vanished meanwhile, the
                        // conflict is reported as a version mismatch and the artifact is dropped.
                        ArtifactDO latestVersion = trackers.getArtifactData(artifactDO.getId(),
                                                  new UserSessionKey[] { sessionKey });
                        artifactsToUpdate.remove(j);
                        artifactsToUpdate.add(j, latestVersion);
                        versionUpdate = true;
                    } catch (NoSuchObjectException e1) {
                        addFailure(request, e, updateProgress,
                                   artifactDO.getId().getGuid(),
                                   FAILURE_VERSION_MISMATCH);
                        artifactsToUpdate.remove(j);
                    }
                } catch (NoSuchObjectException e) {
                    // From here on these failures are final: the artifact is reported at once and
                    // removed from the list, so it is not retried.
                    addFailure(request, e, updateProgress, artifactDO.getId().getGuid(), 
                               FAILURE_EXISTENCE);
                    artifactsToUpdate.remove(j);
                } catch (ArtifactFieldRequiredException e) {
                    addFailure(request, e, updateProgress, artifactDO.getId().getGuid(), 
                               FIELD_REQUIRED_ERROR,
                               new String[] { e.getFieldName() });
                    artifactsToUpdate.remove(j);
                } catch (InvalidUsernameException e) {
                    addFailure(request, e, updateProgress, artifactDO.getId().getGuid(), 
                               FAILURE_FIELD_ERROR);
                    artifactsToUpdate.remove(j);
                } catch (FieldValueLengthException e) {
                    addFailure(request, e, updateProgress, artifactDO.getId().getGuid(), 
                               FAILURE_FIELD_ERROR);
                    artifactsToUpdate.remove(j);
                } catch (InvalidFieldValueException e) {
                    // An assigned-to value rejected on permission grounds gets its own message;
                    // any other invalid value shares the generic field error.
                    if (e.isPermissionAssignedToType()) {
                        addFailure(request, e, updateProgress, artifactDO.getId().getGuid(), 
                                   FAILURE_RBAC_ASSIGNED_TO);
                    } else {
                        addFailure(request, e, updateProgress, artifactDO.getId().getGuid(), 
                                   FAILURE_FIELD_ERROR);
                    }
                    artifactsToUpdate.remove(j);
                } catch (TransitionViolationException e) {
                    addFailure(request, e, updateProgress, artifactDO.getId().getGuid(),
                               FAILURE_WORKFLOW_VIOLATION);
                    artifactsToUpdate.remove(j);
                } catch (DependencyViolationException e) {
                    // A dependency violation of type "type_item_locked" is reported as a locked
                    // item; every other violation type as a dependency violation.
                    if ("type_item_locked".equals(e.getViolationType())) {
                        addFailure(request, e, updateProgress,
                                   artifactDO.getId().getGuid(),
                                   FAILURE_ITEM_LOCK_VIOLATION);
                    } else {
                        addFailure(request, e, updateProgress, artifactDO.getId().getGuid(),
                                   FAILURE_DEPENDENCY_VIOLATION);
                    }
                    artifactsToUpdate.remove(j);
                } catch (PlanningFolderRuleViolationException e) {
                    // Recorded but not reported yet: each later pass overwrites the kind and
                    // exception for this guid, so the final report shows the failure from the last
                    // attempt.
                    failures.put(artifactDO.getId().getGuid(), FAILURE_PFR_VIOLATION);
                    exceptions.put(artifactDO.getId().getGuid(), e);
                } catch (TeamAssignmentRuleViolationException e) {
                    failures.put(artifactDO.getId().getGuid(), FAILURE_TEAM_VIOLATION);
                    exceptions.put(artifactDO.getId().getGuid(), e);
                } catch (AbortEventException e) {
                    // log exception and show better error message to user
                    addFailure(request, e, updateProgress,
                               artifactDO.getId().getGuid(),
                               FAILURE_CUSTOM_EVENT_FAILURE,
                               new String[] {e.getMessage()});
                    // Recorded in exceptions since addFailure has already run for it; the
                    // artifact is removed from the list and is not retried.
                    exceptions.put(artifactDO.getId().getGuid(), e);
                    artifactsToUpdate.remove(j);
                    smLogger.error("Exception in a custom event handler", e);
                } catch (InvalidTagException e) {
                    // An invalid tag is kept for retry like the rule violations, but is reported
                    // under the generic field error kind if it never succeeds.
                    failures.put(artifactDO.getId().getGuid(), FAILURE_FIELD_ERROR);
                    exceptions.put(artifactDO.getId().getGuid(), e);
                } catch (PermissionDeniedException e) {
                    failures.put(artifactDO.getId().getGuid(), FAILURE_PERMISSION_DENIED);
                    exceptions.put(artifactDO.getId().getGuid(), e);
                }
            }
        } while (todoCount != artifactsToUpdate.size() || versionUpdate);
        
        // What remains after the last pass failed with a retryable error on every attempt; each is
        // reported with the kind and exception from its final try. Guids whose recorded exception
        // is an AbortEventException are skipped, since those were reported when caught.
        for (ArtifactDO artifactDO : artifactsToUpdate) {
            if (!(exceptions.get(artifactDO.getId().getGuid()) instanceof AbortEventException)) {
                addFailure(request, exceptions.get(artifactDO.getId().getGuid()), updateProgress, 
                           artifactDO.getId().getGuid(), failures.get(artifactDO.getId().getGuid()));
            }
        }
        // sort the updatedArtifacts by the numeric part of the artf guid
        Collections.sort(updatedArtifacts, new Comparator<ArtifactDO>() {
            // Example: with a four-character prefix, guids ending in 1020 and 987 compare as 1020
            // - 987 = 33, so the 987 artifact sorts first. The prefix length comes from the first
            // artifact's type and is cut from both guids.
            @Override
            public int compare(ArtifactDO artf1, ArtifactDO artf2) {
                // get the length of the artf type prefix
                int prefixLength = ((ArtifactType) artf1.getType()).getPrefix().length();
                // parse the number out of the artf1
                int id1 = Integer.parseInt(artf1.getId().getGuid().substring(prefixLength));
                // parse the number out of the artf2
                int id2 = Integer.parseInt(artf2.getId().getGuid().substring(prefixLength));
                // compare the two numbers
                return id1-id2;
            }
        });

        // Only successfully saved artifacts are returned; failed ones exist only as entries in the
        // progress object.
        return updatedArtifacts;
    }

    /**
     * Copies every field the user changed from the form onto artifactDO and records each change's
     * display value in updatedFields the first time that field is seen; later artifacts never
     * overwrite an entry, so the map describes the operation as a whole rather than any single
     * artifact. Returns false only when the assigned-to permission check or updateFlexFields
     * reports a failure; a NoSuchObjectException from the custom field lookup propagates to
     * doUpdate's catch blocks.
     */
    protected boolean populateArtifactDO(HttpServletRequest request, UserSessionKey sessionKey,
                                         ArtifactDO artifactDO, MassUpdateArtifactsForm form,
                                         MassUpdateProgress updateProgress, Map flexFieldDataMap,
                                         Map flexFields, Map<String, String> updatedFields,
                                         TrackerService tracker,
                                         Map<String, Boolean> trackersWithEditPermissionsForAssignedtoUser,
                                         boolean populateFlexFields)
        throws NoSuchObjectException {
        // Custom fields are read for the artifact's own tracker, so the disabled-field checks in
        // the release and effort helpers follow that tracker's configuration.
        Map customFields = tracker.getCustomFieldMap((TrackerKey)artifactDO.getFolderId(),
                                                     new UserSessionKey[] { sessionKey });
        boolean success = true;
        // Each simple field changes only when its form value differs from UNCHANGED_VALUE; an
        // empty string is a real value and is written.
        if (!UNCHANGED_VALUE.equals(form.getGroup())) {
            artifactDO.setGroup(form.getGroup());
            if (!updatedFields.containsKey("group")) {
                updatedFields.put("group", form.getGroup());
            }
        }
		
        if (!UNCHANGED_VALUE.equals(form.getStatus())) {
            artifactDO.setStatus(form.getStatus());
            if (!updatedFields.containsKey("status")) {
                updatedFields.put("status", form.getStatus());
            }
        }
		
        if (!UNCHANGED_VALUE.equals(form.getCategory())) {
            artifactDO.setCategory(form.getCategory());
            if (!updatedFields.containsKey("category")) {
                updatedFields.put("category", form.getCategory());
            }
        }
		
        if (!UNCHANGED_VALUE.equals(form.getCustomer())) {
            artifactDO.setCustomer(form.getCustomer());
            if (!updatedFields.containsKey("customer")) {
                updatedFields.put("customer", form.getCustomer());
            }
        }
        
        // Priority arrives as text and is parsed with Integer.parseInt, so a non-numeric value
        // throws NumberFormatException.
        if (!UNCHANGED_VALUE.equals(form.getPriority())) {
            artifactDO.setPriority(Integer.parseInt(form.getPriority()));
            if (!updatedFields.containsKey("priority")) {
                updatedFields.put("priority", form.getPriority());
            }
        }

        if (!UNCHANGED_VALUE.equals(form.getAssignedUser())) {
            // "nobody" clears the assignee directly, with no user lookup and no permission check.
            if ("nobody".equals(form.getAssignedUser())) {
                artifactDO.setAssignedTo("nobody");
                if (!updatedFields.containsKey("assignedTo")) {
                    updatedFields.put("assignedTo", 
                                      "nobody");
                }
            } else {
                String username;
                try {
                    // The form value is passed to the user service to obtain the username that is
                    // stored; a NoSuchObjectException here becomes a system failure.
                    username = getUserService().getUsername(form.getAssignedUser(), 
                        new UserSessionKey[] { getSessionKey() });
                } catch (NoSuchObjectException noe) {
                    throw new SfSystemException(noe);
                }
                // check if the trackers permission map doesn't has a certain 
                // trackerid... then check the permission and add it to the map 
                // if it is denied don't set the artifact. So we don't need
                // to check permission for all artifacts.
                if (trackersWithEditPermissionsForAssignedtoUser.get(artifactDO.getFolderId().
                             getGuid()) == null) {
                    boolean hasPermission =
                        AccessControl.hasPermission(request, ArtifactType.CATEGORY_EDIT.EDIT,
                                                    artifactDO.getPath());
                    trackersWithEditPermissionsForAssignedtoUser.put(artifactDO.getFolderId().getGuid(), hasPermission);
                }
                
                // A denied tracker reports an assigned-to failure and returns false before any
                // later fields are applied; doUpdate then drops the artifact without saving it.
                if (!(trackersWithEditPermissionsForAssignedtoUser.get(artifactDO.getFolderId().
                                   getGuid())).booleanValue()) {
                    addFailure(request, null, updateProgress, artifactDO.getId().getGuid(), 
                               FAILURE_RBAC_ASSIGNED_TO);
                    return false;
                }
                
                artifactDO.setAssignedTo(username);
                if (!updatedFields.containsKey("assignedTo")) {
                    updatedFields.put("assignedTo", 
                                      username);
                }
            }
            
        }
        
        // Planning folder and team use explicit update flags rather than the sentinel: an empty
        // value clears the link, and anything else is wrapped as a key.
        if (form.isUpdatePlanningFolder()) {
            if (StringUtil.isEmpty(form.getPlanningFolder())) {
                artifactDO.setPlanningFolderId(null);
            }
            else {
                artifactDO.setPlanningFolderId(
                        new PlanningFolderKey(form.getPlanningFolder()));
            }
            if (!updatedFields.containsKey("planningFolder")) {
                // The recorded value is a display string built from the form's assigned planning
                // folder path, or an empty string when the folder is cleared.
                String pfPath = "";
                if (!StringUtil.isEmpty(form.getPlanningFolder())) {
                    pfPath = PlanningFolderUtil.generatePlanningFolderDisplay(sessionKey,
                                           FolderPath.createFolderPathFromString(form.getAssignedPlanningFolderPath()));
                }
                updatedFields.put("planningFolder", 
                                  pfPath);
            }
        }
        
        if (form.isUpdateTeam()) {
            if (StringUtil.isEmpty(form.getTeam())) {
                artifactDO.setTeamId(null);
            }
            else {
                artifactDO.setTeamId(new TeamKey(form.getTeam()));
            }
            // The team's recorded value is the raw form value, so a cleared team is recorded as an
            // empty string.
            if (!updatedFields.containsKey("team")) {
                updatedFields.put("team", form.getTeam());
            }
        }
        
        // Tags replace the artifact's whole tag set with the comma-separated ids in
        // selectedTagIds, and a missing or blank parameter clears every tag. Example: "t1,t2,t1"
        // yields the set {t1, t2}, since the set collapses duplicates.
        if (form.isUpdateTags()) {
            Set<String> tagIds = new HashSet<String>();
            String tagListStr = request.getParameter("selectedTagIds");
            if (tagListStr != null && tagListStr.trim().length() > 0) {
                String[] tagIdArr = tagListStr.split(",");
                if (tagIdArr != null && tagIdArr.length > 0) {
                    for (String tagId: tagIdArr) {
                        tagIds.add(tagId);
                    }
                }
            }
            
            artifactDO.setTagIds(tagIds);
            if (!updatedFields.containsKey("tags")) {
                // Tag names are resolved only for the first artifact that changes tags; after that
                // the map entry exists and the lookup is skipped.
                Map<String, String> tagIdNameMap = getTagIdNameMap(tagIds, sessionKey);
                String tagNames = Translator.getFormattedTagNames(tagIds, tagIdNameMap);
                updatedFields.put("tags", tagNames);
            }
        }
        
        // The release and effort helpers run for every artifact and make their own changed and
        // disabled checks per field.
        updateReleaseFields(artifactDO, form, updatedFields, customFields);
        updateEffortsAndPointFields(artifactDO, form, updatedFields, customFields);
        
        // With populateFlexFields false, flex fields are left as loaded and the artifact always
        // counts as ready to save.
        if (populateFlexFields) {
            return updateFlexFields(request, sessionKey, artifactDO, form, flexFieldDataMap, flexFields, updatedFields,
                                    updateProgress);
        } else {
            return true;
        }
    }

    /**
     * Applies changed flex field values by display type. A field counts as changed when the form's
     * flex field map has a value other than UNCHANGED_VALUE for its id; text, date and user fields
     * also need the per-field update flag, while dropdown and multi-select values are applied
     * whenever changed. Returns false only for an unparseable date, after reporting it; a null
     * flexFieldDataMap leaves the artifact untouched.
     */
    private boolean updateFlexFields(HttpServletRequest request, UserSessionKey sessionKey, ArtifactDO artifactDO,
                                     MassUpdateArtifactsForm form, Map flexFieldDataMap, Map flexFields,
                                     Map<String, String> updatedFields, MassUpdateProgress updateProgress) {
        if (flexFieldDataMap != null) {
            ValueMap artifactDOFlexFields = artifactDO.getFlexFields();
            for (Iterator iterator = flexFieldDataMap.keySet().iterator(); iterator.hasNext();) {
                String fieldName = (String) iterator.next();
                FieldDO fieldDO = (FieldDO) flexFieldDataMap.get(fieldName);
                // Form values are keyed by field id, while the artifact's values and updatedFields
                // are keyed by field name.
                String fieldId = fieldDO.getId().getGuid();
                ValueMap valueMap = form.getFlexFieldsMap();
                String newValue = 
                    (valueMap.containsKey(fieldId))? valueMap.getValueString(fieldId) : UNCHANGED_VALUE;
                if (!UNCHANGED_VALUE.equals(newValue)) {  
                    // The display type comes from the caller's flexFields map looked up by name,
                    // so both maps must hold the same field names.
                    FieldDO field = (FieldDO) flexFields.get(fieldName);
                    FieldDisplayType fieldDisplayType = field.getFieldDisplayType();
                    if (FieldDisplayType.DROPDOWN.equals(fieldDisplayType) ||
                        (FieldDisplayType.TEXT.equals(fieldDisplayType) &&
                         form.getUpdateFlexFields(fieldId))) {
                        artifactDOFlexFields.putValue(fieldName, newValue);
                    } else if (FieldDisplayType.MULTISELECT.equals(fieldDisplayType)) {
                        // Multi-select takes every submitted value for the field id rather than
                        // the single newValue string.
                        String[] newValues = form.getFlexFields(fieldId);
                        artifactDOFlexFields.putValues(fieldName, newValues);
                    } else if (FieldDisplayType.DATE.equals(fieldDisplayType) && 
                               form.getUpdateFlexFields(fieldId)) {
                        Date dateValue = null;
                        // An empty date stores null, clearing the field.
                        if (!StringUtil.isEmpty(newValue)) {
                            try {
                                dateValue = DateUtil.parseDisplayDate(newValue, request);
                            } catch (ParseException e) {
                                // Reports the parse failure with the expected date pattern for
                                // this request and stops processing the remaining flex fields for
                                // this artifact.
                                String datePattern = DateUtil.getDatePattern(request, null);
                                addFailure(request, e, updateProgress, artifactDO.getId().getGuid(),
                                           fieldDO.getName() + " " +
                                           MessageUtil.renderString(request, "tracker","errors.dateformat",new String[] {datePattern}));
                                return false;
                            }
                        }
                        artifactDOFlexFields.putDate(fieldName, dateValue);
                    } else if (FieldDisplayType.USER.equals(fieldDisplayType) && 
                               form.getUpdateFlexFields(fieldId)) {
                        UserKey[] userKeyValues;
                        // An empty value stores an empty key array, clearing the field; otherwise
                        // the comma-separated entries are converted to user keys, and a
                        // NoSuchObjectException from that conversion becomes a system failure.
                        if (StringUtil.isEmpty(newValue)) {
                            userKeyValues = new UserKey[0];
                        } else {
                            try {
                                userKeyValues = 
                                    getUserService().assertAndConvertToUserKey(newValue.split(","), 
                                                                               new UserSessionKey[] { sessionKey });
                            } catch (NoSuchObjectException e) {
                                throw new SfSystemException(e);
                            }
                        }
                        artifactDOFlexFields.putUserKeys(fieldName, userKeyValues);                    
                    }
                    // A changed field is recorded the first time it is seen, except text, date and
                    // user fields whose update flag is off. Example: a text field with a new value
                    // but no flag is neither written nor recorded.
                    if (!updatedFields.containsKey(fieldName) &&
                        ((!(FieldDisplayType.TEXT.equals(fieldDisplayType) || 
                            FieldDisplayType.DATE.equals(fieldDisplayType) ||
                            FieldDisplayType.USER.equals(fieldDisplayType)))
                         || form.getUpdateFlexFields(fieldId))) {
                        updatedFields.put(fieldName, artifactDOFlexFields.getValueString(fieldName));
                    }
                }
            }
            // The edited value map is set back onto the artifact once all flex fields have been
            // processed.
            artifactDO.setFlexFields(artifactDOFlexFields);
        }
        return true;
    }

    /**
     * Applies effort and points values under the autosum rules. Each autosum flag is applied
     * first, then a manual value is written only when the target field is enabled and autosum is
     * off on the artifact, as it stands after that first step, or the autosum field is disabled
     * for the tracker. Example: if the form switches autosumming off, a manual actual effort is
     * accepted in the same update.
     */
    private void updateEffortsAndPointFields(ArtifactDO artifactDO, MassUpdateArtifactsForm form,
                                             Map<String, String> updatedFields, Map customFields) {
        if (form.isUpdateCalculatedEffort()
            && !((FieldDO)customFields.get("autosumming")).getIsDisabled()) {
            artifactDO.setAutosumming(form.isCalculatedEffort());
            if (!updatedFields.containsKey("autosumming")) {
                updatedFields.put("autosumming", 
                                  Boolean.toString(form.isCalculatedEffort()));
            }
        }
        // Evaluated after the autosum flag above may have changed, so switching autosumming off in
        // this update unlocks the manual effort fields.
        boolean autosumOffOrDisabled =
            hasAutosumDisabled(artifactDO) || 
            ((FieldDO)customFields.get("autosumming")).getIsDisabled();
        if (form.isUpdateActualEffort() && autosumOffOrDisabled
                && !((FieldDO)customFields.get("actualEffort")).getIsDisabled()) {
            artifactDO.setActualEffort(form.getActualEffort());
            if (!updatedFields.containsKey("actualEffort")) {
                updatedFields.put("actualEffort", 
                                  Integer.toString(form.getActualEffort()));
            }
        }
        if (form.isUpdateEstimatedEffort() && autosumOffOrDisabled
            && !((FieldDO)customFields.get("estimatedEffort")).getIsDisabled()) {
            artifactDO.setEstimatedEffort(form.getEstimatedEffort());
            if (!updatedFields.containsKey("estimatedEffort")) {
                updatedFields.put("estimatedEffort", 
                                  Integer.toString(form.getEstimatedEffort()));
            }
        }
        if (form.isUpdateRemainingEffort() && autosumOffOrDisabled
            && !((FieldDO)customFields.get("remainingEffort")).getIsDisabled()) {
            artifactDO.setRemainingEffort(form.getRemainingEffort());
            if (!updatedFields.containsKey("remainingEffort")) {
                updatedFields.put("remainingEffort", 
                                  Integer.toString(form.getRemainingEffort()));
            }
        }

        if (form.isUpdateCalculatedPoints() && 
            !((FieldDO)customFields.get("autoSummingPoints")).getIsDisabled()) {
            artifactDO.setAutoSummingPoints(form.isCalculatedPoints());
            if (!updatedFields.containsKey("autoSummingPoints")) {
                updatedFields.put("autoSummingPoints", 
                                  Boolean.toString(form.isCalculatedPoints()));
            }
        }
        // Same rule for points: read after the points autosum flag may have been set above.
        boolean autosumPointsOffOrDisabled =
            hasAutoSummingPointsDisabled(artifactDO) || 
            ((FieldDO)customFields.get("autoSummingPoints")).getIsDisabled();
        if (form.isUpdatePoints() && autosumPointsOffOrDisabled
                && !((FieldDO)customFields.get("points")).getIsDisabled()) {
            artifactDO.setPoints(form.getPoints());
            if (!updatedFields.containsKey("points")) {
                updatedFields.put("points", 
                                  Integer.toString(form.getPoints()));
            }
        }
    }

    /**
     * Handles the reported-in and resolved-in release fields, each only when the form changed it
     * and the tracker has it enabled. The release id is cleared first; an empty value also clears
     * the path and records "". Otherwise the form value is combined with the current project path,
     * and the path is set even when the release cannot be found or read, in which case the id
     * stays null.
     */
    private void updateReleaseFields(ArtifactDO artifactDO, MassUpdateArtifactsForm form,
                                     Map<String, String> updatedFields, Map customFields) {
        FrsService frsService = ServiceUtil.getFrsService();
        if (!UNCHANGED_VALUE.equals(form.getReportedInRelease())
            && !((FieldDO)customFields.get("reportedInRelease")).getIsDisabled()) {
            artifactDO.setReleaseId(null);
            if (StringUtil.isEmpty(form.getReportedInRelease())) {
                artifactDO.setReleasePath(null);
                if (!updatedFields.containsKey("reportedInRelease")) {
                    updatedFields.put("reportedInRelease", "");
                }
            } else {
                FolderPath releasePath =
                    new FolderPath(getProjectPath(), form.getReportedInRelease());
                try {
                    ReleaseDO releaseDO =
                        frsService.getReleaseData(releasePath, new UserSessionKey[] { getSessionKey() });
                    artifactDO.setReleaseId((ReleaseKey) releaseDO.getId());
                }
                catch (NoSuchObjectException nse) {
                    // ignore this exception, the release id stays unset
                }
                catch (PermissionDeniedException pde) {
                    // ignore this exception, the release id stays unset
                }
                artifactDO.setReleasePath(releasePath);
                if (!updatedFields.containsKey("reportedInRelease")) {
                    updatedFields.put("reportedInRelease", 
                         form.getReportedInRelease());
                }
            }
        }
        if (!UNCHANGED_VALUE.equals(form.getResolvedInRelease())
            && !((FieldDO)customFields.get("resolvedInRelease")).getIsDisabled()) {
            // Mirrors the reported-in release handling for the resolved-in release fields.
            artifactDO.setResolvedReleaseId(null);
            if (StringUtil.isEmpty(form.getResolvedInRelease())) {
                artifactDO.setResolvedReleasePath(null);
                if (!updatedFields.containsKey("resolvedInRelease")) {
                    updatedFields.put("resolvedInRelease", "");
                }
            } else {
                FolderPath resolvedReleasePath =
                    new FolderPath(getProjectPath(), form.getResolvedInRelease());
                try {
                    ReleaseDO releaseDO =
                        frsService.getReleaseData(resolvedReleasePath, new UserSessionKey[] { getSessionKey() });
                    artifactDO.setResolvedReleaseId((ReleaseKey) releaseDO.getId());
                }
                catch (NoSuchObjectException nse) {
                    // ignore this exception, the resolved release id stays unset
                }
                catch (PermissionDeniedException pde) {
                    // ignore this exception, the resolved release id stays unset
                }

                artifactDO.setResolvedReleasePath(resolvedReleasePath);
                if (!updatedFields.containsKey("resolvedInRelease")) {
                    updatedFields.put("resolvedInRelease", 
                         form.getResolvedInRelease());
                }
            }
        }
    }

    /**
     * True when autosumming is off on the artifact, which allows manual effort values to be
     * written.
     */
    private boolean hasAutosumDisabled(ArtifactDO artifactDO) {
        return !artifactDO.getAutosumming();
    }

    /**
     * True when points autosumming is off on the artifact, which allows a manual points value to
     * be written.
     */
    private boolean hasAutoSummingPointsDisabled(ArtifactDO artifactDO) {
        return !artifactDO.getAutoSummingPoints();
    }

    /**
     * Logs the exception, which may be null, at warn level, and renders the message for
     * "mass_update_progress.error." plus the failure kind from the "tracker" bundle. The message
     * is recorded for the artifact on the progress object, and the failed count goes up once per
     * call.
     */
    protected void addFailure(HttpServletRequest request, Exception e, MassUpdateProgress updateProgress,
                              String artifactId, String failureMessage) {
        smLogger.warn("Mass update received exception", e);
        String failureMsg =
            MessageUtil.renderString(request, "tracker", "mass_update_progress.error." + failureMessage);
        updateProgress.addFailure(artifactId, failureMsg);
        updateProgress.incrementFailed();
    }
    
    /**
     * Works like the other overload but passes args into the rendered message; for an
     * AbortEventException the message comes from the event exception itself, and failureMessage
     * and args are ignored.
     */
    protected void addFailure(HttpServletRequest request, Exception e, MassUpdateProgress updateProgress,
                              String artifactId, String failureMessage, String[] args) {
        smLogger.warn("Mass update received exception", e);
        String failureMsg = null;
        if (e instanceof AbortEventException) {
            failureMsg = UiUtil.getErrorStringFromEventException((AbortEventException) e);
        } else {
            failureMsg =
                MessageUtil.renderString(request, "tracker", "mass_update_progress.error." + failureMessage, args);
        }
        updateProgress.addFailure(artifactId, failureMsg);
        updateProgress.incrementFailed();
    }
    
    /**
     * Chooses the rows to update. With source "selectedList" it keeps the viewed rows whose id is
     * in the selection, in view order, dropping selected ids that are not in the view; any other
     * source returns the viewed list itself. Example: viewed A, B, C with selection C, A, D gives
     * A, C.
     */
    private ArtifactDetailList getArtifactListToUpdate(MassUpdateArtifactsForm form,
                                                       ArtifactDetailList<ArtifactRow> viewedArtifactList,
                                                       String[] selectedArtifactIdStrings) {
        ArtifactDetailList<ArtifactRow> artifactsToUpdateList;
        if ("selectedList".equals(form.getSourceList())) {
            // Find intersection of view list and selection list
            artifactsToUpdateList = new ArtifactDetailList();
            artifactsToUpdateList.setColumnNames(viewedArtifactList.getColumnNames());
            
            Set<ArtifactKey> selectedArtifactIds = new HashSet<ArtifactKey>();
            for (int i = 0; i < selectedArtifactIdStrings.length; i++) {
                String selectedArtifactIdString = selectedArtifactIdStrings[i];
                selectedArtifactIds.add(new ArtifactKey(selectedArtifactIdString));
            }
            
            for (int i = 0; i < viewedArtifactList.size(); i++) {
                ArtifactRow artifactRow = viewedArtifactList.get(i);
                if (selectedArtifactIds.contains(artifactRow.getId())) {
                    artifactsToUpdateList.add(artifactRow);
                }
            }
        } else {
            artifactsToUpdateList = viewedArtifactList;
        }
        return artifactsToUpdateList;
    }

    /**
     * Lists the users who can be assigned in the tracker. If the assignedTo field's user filter is
     * "user_edit_permission", users holding edit permission on the tracker folder are listed;
     * otherwise users are listed by the field's role filters. A null result becomes an empty list,
     * but a lookup or search error is logged at debug level and the method returns null.
     */
    public static List getAssignedToUserList(HttpServletRequest request, TrackerKey trackerKey, UserSessionKey sessionKey) {
        UserList<UserRow> memberList = null;
        try {
            FieldDO fieldDO = ServiceUtil.getFieldService().getFieldData(trackerKey, "assignedTo",
                                         new UserSessionKey[] { sessionKey });
            FolderPath folderPath = getCoreService().getFolderPath(
                trackerKey, new UserSessionKey[] { sessionKey });
            
            if ("user_edit_permission".equals(fieldDO.getUserFilter()))  {
                memberList = getAccessControlService().listUsersWithGeneralPermissionNoDefaultAccess(
                    ArtifactType.CATEGORY_EDIT.EDIT, folderPath, null, true, true, new UserSessionKey[] { sessionKey });
            } else {
                memberList = getUserService().listUsersByRoles(
                    folderPath.getFolderPathString(), folderPath.getProjectPathString (), fieldDO.getFieldRoleFilters(),
                    null, new UserSessionKey[] { sessionKey });
            }
            if (memberList == null) {
                memberList = new UserList();
            }
        } catch (NoSuchObjectException noe) {
            smLogger.debug("Error message while getting assignedTo user list for tracker : " + trackerKey, noe);
        }catch (SearchQuerySyntaxException sqse) {
            smLogger.debug("Error message while getting assignedTo user list for tracker : " + trackerKey, sqse);
        }
        
        return memberList;
    }

    /**
     * Resolves tag names for the given ids through the tag service, passing the session guid as a
     * one-element string array.
     */
    private Map<String, String> getTagIdNameMap(Set<String> tagIds, UserSessionKey sessionKey) {
        Map<String, String> tagIdNameMap = ServiceUtil.getTagService().getTagIdNameMap(tagIds,
                                              new String[] {sessionKey.getGuid()});
        return tagIdNameMap;
    }
}
