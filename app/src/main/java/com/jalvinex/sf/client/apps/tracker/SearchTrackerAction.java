package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.tag.domain.Tag;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.search.service.SearchService;
import com.galroto.ctf.tag.service.TagService;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.WidgetParams;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.struts.AbstractSearchAction;
import com.jalvinex.sf.client.struts.AbstractSearchForm;
import com.jalvinex.sf.client.struts.ExceptionHandler;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.SfRequestUtils;
import com.jalvinex.sf.common.filter.ArtifactMultiselectFilter;
import com.jalvinex.sf.common.filter.BooleanFilter;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.DateFilterable;
import com.jalvinex.sf.common.filter.FieldValueFilter;
import com.jalvinex.sf.common.filter.FieldValueFilterable;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.MultiselectFilterable;
import com.jalvinex.sf.common.filter.NoSuchFilterException;
import com.jalvinex.sf.common.filter.NumericFilter;
import com.jalvinex.sf.common.filter.SearchFilter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;
import com.jalvinex.sf.common.team.TeamUtil;
import com.jalvinex.sf.common.tracker.SearchTrackerUtil;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.core.FolderRow;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.frs.ReleaseListFilter;
import com.jalvinex.sf.server.services.frs.ReleaseRow;
import com.jalvinex.sf.server.services.search.OverlyVagueSearchQueryException;
import com.jalvinex.sf.server.services.search.SearchOrFilterDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailListFilter;
import com.jalvinex.sf.server.services.tracker.ArtifactListFilter;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ReleaseType;
import com.jalvinex.sf.server.types.SearchOrFilterFieldMap;
import com.jalvinex.sf.server.types.SearchOrFilterKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Action class for SearchTracker operations.
 */
public class SearchTrackerAction extends AbstractSearchAction {

    /**
     * Selection id meaning no restriction. In the release, priority, assigned-to, submitted-by and
     * dropdown or multiselect loops, meeting it stops the loop and drops that field's whole
     * filter. When criteria are saved it is stored as it is rather than translated to a label.
     */
    public static final String ANY_VALUE_ID = "any";

    /**
     * Max length before truncating tracker and release names in the drop-down lists
     */
    public static final int DROP_DOWN_TRACKER_MAX_LENGTH = 50;

    /**
     * Append "..." to dropdown tracker and release menu items (flat and rich view)
     */
    public static final boolean DROP_DOWN_APPEND_DOTS = true;

    /**
     * Runs, loads or prepares the saving of a tracker search.
     *
     * @param mapping    the struts action mapping
     * @param actionform the search form
     * @param request    the http request
     * @param response   the http response
     * @return the action forward
     */
    @SuppressWarnings({"unchecked"})
    @Override
    public ActionForward executeSearch(ActionMapping mapping,
                                       AbstractSearchForm actionform,
                                       HttpServletRequest request,
                                       HttpServletResponse response)
            throws RBACPermissionDeniedException, PermissionDeniedException {

        // The mapping must bind a SearchTrackerForm, because any other form type fails this cast
        // with ClassCastException.
        SearchTrackerForm form = (SearchTrackerForm) actionform;
        // Field-level validation messages from the filter builders collect here. A search runs, or
        // a save proceeds, only while this stays empty and addFilters also reports no errors.
        ActionErrors errors = new ActionErrors();

        // indicate that we are in the search mode
        request.setAttribute("searchTrackerMode", Boolean.TRUE);

        // This will be true by default when it is the first time the user is coming to this page - and in that case
        // Any Date has to be the default option for the date ranges
        // We do not want to modify the dateOptions when a search is being saved (the form is submitted with the same values as selected in the screen)
        if (form.getSubmittedDateOption() == null &&
                form.getLastModifiedDateOption() == null) {
            // If just one of the two options is null, neither is defaulted here, and
            // addFiltersForDate treats the null one as adding no filter.
            form.setSubmittedDateOption("anyDate");
            form.setLastModifiedDateOption("anyDate");
        }

        // The tracker service is used for the saved folder preferences and, in performSearch, for
        // listing the matching artifacts.
        TrackerService tracker = ServiceUtil.getTrackerService();
        // The search service reads saved searches, both for the ownership check and for loading
        // one into the form.
        SearchService search = ServiceUtil.getSearchService();

        // The current folder is either the tracker application folder or a single tracker. It
        // scopes the field definitions and member lists loaded below and decides which permission
        // check applies.
        FolderPath folderPath = getFolderPath();
        FolderKey folderId = getFolderKey();

        // get tracker application folderKey guid and set the view preference
        FolderPath appFolderPath = TrackerApplication.getApplicationFolder(getProjectPath());
        // The application folder path is resolved to a key because the view preference is stored
        // against that key's guid.
        FolderKey appFolderKey = getCoreService().getFolderKey(appFolderPath, new UserSessionKey[]{getSessionKey()});
        TrackerUtil.setTrackerViewPreferenceInRequest(request, appFolderKey.getGuid());

        try {
            // Only the application folder itself gets the application-level view check. Any other
            // folder is checked as a tracker and also has its saved folder preferences loaded.
            if (folderPath.equals(appFolderPath)) {
                AccessControl.checkPermission(request, TrackerAppFolderType.CATEGORY_VIEW.VIEW, folderPath);
                request.setAttribute("trackerAppLevel", true);
            }
            else {
                // should have general permission to view trackers
                AccessControl.checkPermission(request, TrackerType.CATEGORY_VIEW.VIEW, folderPath);
                request.setAttribute("singleTrackerLevel", true);
                TrackerFieldsUtil.setSavedFolderPreferences(request, tracker, getSessionKey(), folderId, getFolderPath(),
                        getUserName(), getSubmittedValue());
            }
        } catch (RBACPermissionDeniedException e) {
            // A criteria-reload request (not a form submit, with a non-empty reloadSearchCriteria
            // parameter) gets the "failed" output and the reload_failed forward instead of the
            // exception. Every other request rethrows the denial.
            if (!isSubmitted() && StringUtil.isEmpty(request.getParameter("reloadSearchCriteria")) == false) {
                request.setAttribute("output", "failed");
                return findForward(mapping, "reload_failed");
            }
            else {
                throw e;
            }
        }

        FieldService fieldService = ServiceUtil.getFieldService();
        FieldDO[] fields;
        Map fieldMap;
        Map fieldDOMap;

        try {
            // The three lookups below all come from this one array, so the field guid keys of
            // fieldMap and fieldDOMap line up with each other and with the form's field selection
            // keys.
            fields = fieldService.getAllFieldsWithNulls(folderId, new UserSessionKey[]{getSessionKey()});
            // fieldMap maps a field guid to a map from value guid to label, and fieldDOMap maps a
            // field guid to its FieldDO.
            fieldMap = getFieldValueMap(fields);
            fieldDOMap = getFieldDOMap(fields);
        }
        catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        // set field lists in request scope
        setFieldsListInRequest(request, fields);

        //set the data list for the assigned to field combo box
        UserList assignedToList;
        try {
            // The assigned-to choices are project members plus users already assigned to items.
            // The same list is passed to loadSearch, where getValidSavedUsers drops saved names
            // whose full names are not in it.
            assignedToList = getCoreService().getProjectMembersAndAssignedMembers(folderId, true,
                    new UserSessionKey[]{getSessionKey()});
        }
        catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        // The list is exposed to the page under this attribute, and the local variable is reused
        // when a saved search is loaded.
        request.setAttribute("assignedToListValues", assignedToList);

        // set nobody username
        String nobodyUsername = getUserService().getNobodyUserData(new UserSessionKey[]{SessionManager
                .getUserSessionKey(request.getSession())}).getUsername();
        // The nobody user's name is looked up with the session key taken straight from the HTTP
        // session and is exposed to the page.
        request.setAttribute("nobodyUsername", nobodyUsername);

        // set planningFolder stuff

        loadPlanningFolderData(request, form);

        // set team stuff

        loadTeamData(request, form, getSessionKey());

        //set the data list for the submitted by field combo box
        DataList submittedByList;
        try {
            // The submitted-by choices are project members plus item creators. The cast to
            // DataList matches the type getValidSavedUsers expects later.
            submittedByList = (DataList) getCoreService().getProjectMembersAndItemCreators(folderId, true,
                    new UserSessionKey[]{getSessionKey()});
        }
        catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        request.setAttribute("submittedByListValues", submittedByList);

        // tags
        if (form.getTags() != null && form.getTags().length > 0) {
            // Tag ids from the form, usually filled from selectedTagIds by
            // preprocessFormParameters, are resolved to tag objects for the page. Ids the tag
            // service does not return are dropped from the form.
            this.saveTagDataFromTagIds(form.getTags(), request, form);
        }
        //Check to see if we need to save the search
        if (isSubmitted() && "SaveSearch".equals(getSubmittedValue())) {
            // The save branch builds the same filters as a real search, but only to validate the
            // criteria. Nothing is executed, and the results area is not shown.
            boolean searchComments = form.isInComments();
            boolean searchAttachments = form.isInAttachments();

            // Every filter the helpers add to this combiner is ANDed. The search text and the
            // comment and attachment flags go to its constructor rather than to separate filters.
            FilterCombiner filters = new FilterAndCombiner(form.getSearchText(), true, searchComments, searchAttachments);

            // Filter construction problems come back through the return value as session messages,
            // while field-level problems go into errors. Both must be clear before a save is
            // offered.
            boolean hasErrors = addFilters(request, form, errors, filters, fieldMap, fieldDOMap);

            if (errors.isEmpty() && !hasErrors) {
                // With nothing to search on, the page is redisplayed with a message and no
                // criteria are stored in the session.
                if (filters.size() == 0) {
                    SessionMessages.addSessionMessage(request, "error.search.tracker.noSearchCriteria");
                    SavedSearchUtil.setSearchesListInRequest(getSessionKey(), request, folderId);
                    return findForward(mapping, "search");
                }

                // store the search fields in the session so we can access them on save
                SearchOrFilterFieldMap searchOrFilterFieldMap = storeSearchFieldsFromForm(request, form, fieldMap,
                        fieldDOMap);

                // The save pop-up is requested only when the stored criteria map has at least one
                // entry. Otherwise the same no-criteria message is shown.
                if (searchOrFilterFieldMap.size() == 0) {
                    SessionMessages.addSessionMessage(request, "error.search.tracker.noSearchCriteria");
                }
                else {
                    request.setAttribute("showSaveSearchPopUp", true);
                    SavedSearchUtil.setSearchesListInRequest(getSessionKey(), request, folderId);
                }

                return findForward(mapping, "search");
            }
            else {
                // Validation failures are shown on the form with no results, and the saved-search
                // list is still loaded for the page.
                saveErrors(request, errors);
                request.setAttribute("showResults", Boolean.FALSE);
                SavedSearchUtil.setSearchesListInRequest(getSessionKey(), request, folderId);
                return findForward(mapping, "search");
            }

        }

        // IF searchId is present, we check its ownership
        if (hasSearchId(request)) {
            // The objid parameter takes precedence over selectedSearchId, as implemented in
            // getSearchId.
            String searchId = getSearchId(request);
            request.setAttribute("selectedSearchId", searchId);
            // Saved searches of the "search" type that belong to someone else are refused unless
            // the current user is a super user.
            boolean canDoTheSearch = checkOwnershipOnSearch(search, searchId);
            if (!canDoTheSearch) {
                // A refused search is answered with the same forward as a missing object, so the
                // page does not tell the two cases apart.
                return ExceptionHandler.getExceptionForward(NoSuchObjectException.class, request);
            }

            // loadSearch resets the form and refills it from the stored criteria. It returns false
            // when no stored field or value matched the current tracker.
            boolean successfulLoad = loadSearch(form, request, search, fieldDOMap, searchId, assignedToList,
                    submittedByList);

            // reload the planning folder data for the values of the loaded search
            loadPlanningFolderData(request, form);

            // same for team
            loadTeamData(request, form, getSessionKey());

            // A criteria-reload request takes its forward straight after loading, without running
            // the search. This check comes before the successfulLoad test, so even a load that
            // matched nothing goes to reloadSearchCriteria.
            if (!isSubmitted() && StringUtil.isEmpty(request.getParameter("reloadSearchCriteria")) == false) {
                return findForward(mapping, "reloadSearchCriteria");
            }
            else if (!successfulLoad) {
                // A saved search that matched nothing leaves the form cleared again and shows the
                // empty form with no results.
                form.reset(null, request);
                saveErrors(request, errors);
                request.setAttribute("showResults", Boolean.FALSE);
                SavedSearchUtil.setSearchesListInRequest(getSessionKey(), request, folderId);
                return findForward(mapping, "search");
            }

        }


        // A first visit, with no submit and no saved search id, shows only the blank form.
        if (!isSubmitted() && !(hasSearchId(request))) {

            if (!isSubmitted()) {
                // The text scope defaults to all text fields on a first visit.
                form.setInAllTextFields(true);
            }

            // No search has run yet, so the page is told to show no results area.
            request.setAttribute("showResults", Boolean.FALSE);
        }
        else {
            // show results
            boolean searchComments = form.isInComments();
            // When a saved search id is present, loadSearch has already filled the form, so these
            // are the loaded criteria being run.
            boolean searchAttachments = form.isInAttachments();

            FilterCombiner filters = new FilterAndCombiner(form.getSearchText(), true, searchComments, searchAttachments);

            // The filters are rebuilt from the form on every run. Nothing is reused from an
            // earlier request.
            boolean hasErrors = addFilters(request, form, errors, filters, fieldMap, fieldDOMap);


            if (errors.isEmpty() && !hasErrors) {
                // performSearch lists the artifacts and stores the criteria map in the session. It
                // may add errors for a vague or malformed search string, which the check below
                // then reports.
                SearchOrFilterFieldMap searchOrFilterFieldMap = performSearch(request, form, errors, filters, fieldMap,
                        fieldDOMap, folderPath, tracker);

                // do not override the loaded fields if loading search.
                if (!hasSearchId(request)) {
                    // store the saved search fields, etc.
                    populateFormFields(form, request, searchOrFilterFieldMap, fieldDOMap, assignedToList,
                            submittedByList);
                }
            }

            if (errors.isEmpty() && !hasErrors) {
                // A run with no filters shows the no-criteria message instead of results.
                if (filters.size() == 0) {
                    SessionMessages.addSessionMessage(request, "error.search.tracker.noSearchCriteria");
                    request.setAttribute("showResults", Boolean.FALSE);
                }
                else {
                    request.setAttribute("showResults", Boolean.TRUE);
                }
            }
            else {
                // On errors the results area is hidden and searchName is blanked, so a name set
                // while loading a saved search is not shown beside invalid criteria.
                saveErrors(request, errors);
                request.setAttribute("showResults", Boolean.FALSE);
                request.setAttribute("searchName", "");
            }
        }

        // Every path that reaches this line loads the saved-search list just before returning the
        // search forward.
        SavedSearchUtil.setSearchesListInRequest(getSessionKey(), request, folderId);

        return findForward(mapping, "search");
    }

    /**
     * Sets the tag ids on the form from the comma-separated "selectedTagIds" request parameter.
     */
    @Override
    protected void preprocessFormParameters(HttpServletRequest request, AbstractSearchForm form) {
        // This cast assumes the same SearchTrackerForm that executeSearch expects.
        SearchTrackerForm searchTrackerForm = (SearchTrackerForm) form;
        String tagListStr = request.getParameter("selectedTagIds");
        // A missing or blank parameter leaves the form's tags untouched. The split does no
        // trimming, so "t1,t2" gives ["t1","t2"] but "t1, t2" gives ["t1"," t2"].
        if (tagListStr != null && tagListStr.trim().length() > 0) {
            String[] tagIdArr = tagListStr.split(",");
            searchTrackerForm.setTags(tagIdArr);
        }
    }

    /**
     * Checks for saved search ownership
     * @param search the search service
     * @param searchId the saved search id
     * @return false if another user's saved search is requested by a non super user
     */
    private boolean checkOwnershipOnSearch(SearchService search, String searchId) {
        // Checks whether the current user may load a given saved search, by comparing the search's
        // owner with the current user.
        SearchOrFilterKey savedSearchKey;
        SearchOrFilterDO savedSearchDO = null;
        // This placeholder is replaced by the user service result below. It is not used as a
        // fallback.
        UserDO currentUser = new UserDO();
        savedSearchKey = new SearchOrFilterKey(searchId);
        try {
            // A saved search id that does not resolve becomes a system exception rather than a
            // false result.
            savedSearchDO = search.getSearchOrFilterData(savedSearchKey, new UserSessionKey[]{getSessionKey()});
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        try {
            // The current user is looked up by session user name, and an unknown name also becomes
            // a system exception.
            currentUser = getUserService().getUserData(this.getUserName(), new UserSessionKey[]{getSessionKey()});
        }
        catch (InvalidUsernameException e1) {
            throw new SfSystemException(e1);
        }
        // Refusal needs every condition at once: the search loaded, the user has an id, the ids
        // differ (compared as strings, ignoring case), the user is not a super user, and the type
        // is "search". For example, user u1 loading a "search" owned by u2 is refused, but any
        // other type owned by u2 is allowed.
        if (savedSearchDO != null && currentUser.getId() != null &&
                !(currentUser.getId().toString().equalsIgnoreCase(savedSearchDO.getUserId().toString())) &&
                !currentUser.getIsSuperUser() && savedSearchDO.getSearchOrFilterType().equals("search"))
        {
            return false;
        }
        return true;
    }

    /**
     * Sets planningFolderPath, planningFolderDisplay and selectedPathString for the page.
     * executeSearch calls this once with the submitted form and again after loading a saved
     * search, so the attributes reflect the final form state.
     */
    private void loadPlanningFolderData(HttpServletRequest request, SearchTrackerForm form) {
        // set planningFolder stuff
        FolderPath planningFolderPath = null;
        String selectedPathString;
        // The display stays null when a chosen folder id no longer resolves. For Any it is
        // generated from a null path, and its third entry is replaced by "Any" when the array's
        // text contains "None".
        String[] planningFolderDisplay = null;
        // updated to account for any
        if (form.getPlanningFolder() != null && !"".equals(form.getPlanningFolder())) {

            try {
                // The planning folder id in the form is resolved to its path. A missing folder
                // falls back to the project path string, as though Any had been chosen.
                planningFolderPath = getCoreService().getFolderPath(new PlanningFolderKey(form.getPlanningFolder()),
                        new UserSessionKey[]{getSessionKey()});
                planningFolderDisplay = PlanningFolderUtil.generateNewPfPathForDisplay(getSessionKey(),
                        planningFolderPath);
                // selectedPathString is the chosen folder's own path here, and the project's path
                // string in both fallback cases.
                selectedPathString = planningFolderPath.getPathString();
            }
            catch (NoSuchObjectException e) {
                // switch back to any as though they had selected it in the form
                selectedPathString = getProjectPath().getProjectPathString();
            }
        }
        else {
            // selected any
            selectedPathString = getProjectPath().getProjectPathString();

            // display some text for it
            planningFolderDisplay = PlanningFolderUtil.generateNewPfPathForDisplay(getSessionKey(), planningFolderPath);

            // show 'Any' instead of 'None'
            if (Arrays.toString(planningFolderDisplay).contains("None"))
                planningFolderDisplay[2] = "Any";

        }

        // put the attributes back so that they can be picked up by the jsp
        request.setAttribute("planningFolderPath", planningFolderPath);
        // planningFolderPath is null for Any and for a folder that did not resolve, and the page
        // receives that null.
        request.setAttribute("planningFolderDisplay", planningFolderDisplay);
        request.setAttribute("selectedPathString", selectedPathString);
    }

    /**
     * Fills the team attributes through TeamUtil, then writes the team TeamUtil selected back into
     * the form, replacing what the form held.
     */
    private void loadTeamData(HttpServletRequest request, SearchTrackerForm form, UserSessionKey sessionKey) {
        TeamKey teamKey = null;
        String teamId = null;

        // updated to accommodate any
        if (!StringUtil.isEmpty(form.getTeam())) {
            teamId = form.getTeam();
        }

        // get tree from service
        TeamService teamService = ServiceUtil.getTeamService();
        // The team list stays null when the service rejects the project or the permission. Both
        // exceptions are swallowed, and TeamUtil receives the null list.
        Iterable<Team> teamList = null;
        try {
            // Teams are requested by the project guid taken from the request, with the session
            // guid as the credential.
            teamList = teamService.getTeams(RequestUtil.getProjectKey(request).getGuid(), new String[]{sessionKey.getGuid()});
        }
        catch (InvalidProjectException e) {
        }
        catch (PermissionDeniedException e) {
        }

        // special handling for 'None' value, since it's really empty string
        teamKey = (StringUtil.isEmpty(teamId)) ? null : new TeamKey(teamId);

        // TeamUtil sets request attributes including selectedTeamId, which is read back just
        // below. An empty result leaves the form's team empty and the title set to the localised
        // Any text.
        TeamUtil.populateTeamDataFromDB(request, teamKey, getProjectPath().getProjectPathString(), teamList,
                sessionKey.getGuid());

        //update the search form
        form.setTeam(((String) request.getAttribute("selectedTeamId")));

        // override 'None' on the title with 'Any' for consistency
        if (StringUtil.isEmpty(((String) request.getAttribute("selectedTeamId"))))
            request.setAttribute("teamTitle", MessageUtil.renderString(request, "common", "filter.value.any"));
    }

    /**
     * Builds every criterion from the form into the AND combiner. It returns true when a filter
     * could not be built or when text scope flags were ticked with no criterion at all.
     */
    private boolean addFilters(HttpServletRequest request, SearchTrackerForm form, ActionErrors errors,
                               FilterCombiner filters, Map fieldMap, Map fieldDOMap) {
        boolean hasErrors = false;
        // The default-field and date builders report problems into errors and throw none of the
        // exceptions caught below, so they run outside the try.
        addFiltersForDefaultFields(form, filters, errors);
        addFiltersForDate(form, filters, errors, request);

        try {
            // These builders run in order and any caught exception stops the rest. For example, a
            // FilterException from a flex field means the planning folder, release and team
            // filters are never added.
            addFiltersForTags(form.getTags(), filters);
            addFiltersForStatusTypes(form.getStatusTypes(), filters);
            addFiltersForPriorities(form.getPriorities(), filters);
            // Both user builders replace the "me" placeholder with the session user name.
            addFiltersForAssignedTo(form.getAssignedTo(), filters, SessionManager.getUserName(request));
            addFiltersForSubmittedBy(form.getSubmittedBy(), filters, SessionManager.getUserName(request));
            addFiltersForFlexFields(form, fieldMap, fieldDOMap, filters, request, errors);
            addFiltersForPlanningFolder(form.getPlanningFolder(), form.getPlanningFolderPath(),
                    form.getPlanningFolderRecursion(), filters);
            // Release criteria are skipped entirely unless setFieldsListInRequest has already
            // stored a true frsPermission attribute for this request.
            addFiltersForFileReleaseFields(form.getReportedInRelease(), form.getResolvedInRelease(), filters, request);
            addFiltersForTeam(form.getTeam(), form.getTeamRecursion(), filters);
        }
        catch (FilterException e) {
            // The three exception types all produce the same session message and mark the result
            // as failed.
            SessionMessages.addSessionMessage(request, "error.search.tracker.invalid_tracker_filter");
            hasErrors = true;
        }
        catch (SearchQuerySyntaxException e) {
            SessionMessages.addSessionMessage(request, "error.search.tracker.invalid_tracker_filter");
            hasErrors = true;
        }
        catch (RBACPermissionDeniedException e) {
            SessionMessages.addSessionMessage(request, "error.search.tracker.invalid_tracker_filter");
            hasErrors = true;
        }

        //If no criteria were entered although text field options are selected then add an error message
        if (!hasErrors && errors.isEmpty() && filters.size() == 0 &&
                (form.isInAllTextFields() ||
                        form.isInDescription() ||
                        form.isInTitle() ||
                        form.isInAttachments() ||
                        form.isInComments())) {
            // Ticking text scopes without entering any criterion is an error, for example
            // inAllTextFields checked with every other field left empty.
            errors.add("searchText", new ActionMessage("error.search.tracker.noTextEntered"));
            hasErrors = true;
        }
        return hasErrors;
    }

    /**
     * Adds one IN filter matching any of the given tag ids. A null or empty array adds nothing,
     * and a missing "tagIds" filterable becomes a system exception.
     */
    private void addFiltersForTags(String[] tags, FilterCombiner filters) {
        StringFilter tagFilter = null;
        if (tags != null && tags.length > 0) {
            try {
                tagFilter = StringFilter.newInFilter(new ArtifactDetailListFilter().getStringFilterable("tagIds"), tags);
                filters.add(tagFilter);
            }
            catch (NoSuchFilterException e) {
                throw new SfSystemException(e);
            }

        }
    }

    /**
     * Runs the search, stores the result list and an export factory under a cache key, and returns
     * the stored criteria map. Vague or malformed search text adds an error to errors but still
     * stores and returns the criteria, so the form can be refilled.
     */
    private SearchOrFilterFieldMap performSearch(HttpServletRequest request, SearchTrackerForm form,
                                                 ActionErrors errors, FilterCombiner filters, Map fieldMap, Map fieldDOMap, FolderPath folderPath,
                                                 TrackerService tracker) throws RBACPermissionDeniedException {
        SearchOrFilterFieldMap searchOrFilterFieldMap = null;
        try {
            // Columns come from the preferredColumns request attribute in their given order. When
            // none are there, the default set is used instead.
            Set columnsToSelect = getPreferredColumnsSet(request);
            if (columnsToSelect.isEmpty()) {
                columnsToSelect = getDefaultColumnsSet();
            }

            // Tag and release id columns are added only when those criteria are in use. Both
            // column helpers return a fresh mutable set, so adding to it here is allowed.
            if (form.getTags() != null && form.getTags().length > 0) {
                columnsToSelect.add("tags");
            }
            if (form.getResolvedInRelease() != null) {
                columnsToSelect.add("resolvedInReleaseId");
            }
            if (form.getReportedInRelease() != null) {
                columnsToSelect.add("reportedInReleaseId");
            }
            ArtifactDetailList artifactList;
            // The same true flag is passed to both list calls.
            boolean enableNestLoopFlag = true;
            ArtifactExportListFactory exportListFactory;

            // A folder path string with no '.' is treated as the project level and searched by
            // project key. Anything else is assumed to be a tracker, and its folder key is cast to
            // TrackerKey.
            if (folderPath.getFolderPathString().indexOf('.') == -1) {
                // We have a search at project level
                artifactList = tracker.listArtifactsDetailed(getProjectKey(), filters, false, columnsToSelect,
                        enableNestLoopFlag, true, new UserSessionKey[]{getSessionKey()});
                // The export factory receives the same filters and columns as the list, so an
                // export reproduces this result.
                exportListFactory = new ArtifactExportListFactory(getProjectKey(), filters, columnsToSelect);
            }
            else {
                artifactList = tracker.listArtifactsDetailed((TrackerKey) getFolderKey(), filters, columnsToSelect,
                        enableNestLoopFlag, true, new UserSessionKey[]{getSessionKey()});
                exportListFactory = new ArtifactExportListFactory((TrackerKey) getFolderKey(), filters, columnsToSelect);
            }

            // paged and sorted under the artifact search results' preferences; the page and sort links carry the
            // search's _searchId (AbstractSearchAction), or a saved search's objid (loadSearch), which runs it again
            DataListUtil.prepareDataList(request, "tracker", "artifactList", artifactList, "artifactSearchList", false);
            // The truncated flag from the service result is passed to the base class.
            setResultTruncated(artifactList.isTruncated());

            // The factory goes into the export cache group, and one key is exposed under two
            // attribute names, one for export and one for list paging.
            String dataListKey = CacheManager.storeObject(CacheGroup.EXPORT, request, exportListFactory);
            request.setAttribute("artifactListKey", dataListKey);
            // For list paging
            request.setAttribute("artifactListFactoryKey", dataListKey);

            // The criteria are stored only after the listing succeeded. The two catch blocks below
            // store them too before adding their error.
            searchOrFilterFieldMap = storeSearchFieldsFromForm(request, form, fieldMap, fieldDOMap);
        }
        catch (OverlyVagueSearchQueryException e) {
            // An overly vague query still stores the criteria and reports the problem on the
            // searchText field.
            searchOrFilterFieldMap = storeSearchFieldsFromForm(request, form, fieldMap, fieldDOMap);
            // error
            errors.add("searchText", new ActionMessage("error.search.tracker.vague_search_string"));
        }
        catch (SearchQuerySyntaxException e) {
            searchOrFilterFieldMap = storeSearchFieldsFromForm(request, form, fieldMap, fieldDOMap);
            errors.add("searchText", new ActionMessage("error.search.tracker.invalid_search_string"));
        }
        catch (NoSuchObjectException e) {
            // A missing folder or a denied permission during the listing is treated as a system
            // failure rather than a form error.
            throw new SfSystemException(e);
        }
        catch (PermissionDeniedException e) {
            throw new SfSystemException(e);
        }
        return searchOrFilterFieldMap;
    }

    /**
     * Add filters for the Reported-in-Release and Resolved-in-Release fields.
     *
     * @param reportedInRelease the ID list
     * @param resolvedInRelease the ID list
     * @param filters           the FilterCombiner
     * @param request           the servlet request
     */
    @SuppressWarnings({"unchecked"})
    private void addFiltersForFileReleaseFields(String[] reportedInRelease, String[] resolvedInRelease,
                                                FilterCombiner filters, HttpServletRequest request) throws RBACPermissionDeniedException,
            SearchQuerySyntaxException {

        // FRS is optional
        if (!hasFrsPermission(request)) {
            // Without release view permission, both release criteria are ignored rather than
            // rejected. This relies on setFieldsListInRequest having stored the attribute first.
            return;
        }

        // the reported-in-release filter is a series of OR filters
        FilterOrCombiner reportedOrCombiner = new FilterOrCombiner();
        // Each chosen release id becomes an equals filter in one OR group. "any" anywhere drops
        // the whole group, even ids before it: ["r1","r2"] gives r1 OR r2, while ["r1","any"]
        // gives no filter.
        boolean anySelected = false;
        for (int i = 0; reportedInRelease != null && i < reportedInRelease.length; i++) {
            String releaseId = reportedInRelease[i];
            if (ANY_VALUE_ID.equals(releaseId)) {
                anySelected = true;
                break;
            }
            else {
                reportedOrCombiner.add(StringFilter.newEqualsFilter(
                        ArtifactDetailListFilter.REPORTED_IN_RELEASE_ID, reportedInRelease[i]));
            }
        }
        // A null or empty array adds nothing, and neither does an "any" selection.
        if (!anySelected && (reportedInRelease != null && reportedInRelease.length > 0)) {
            filters.add(reportedOrCombiner);
        }

        // and the same for the resolved-in-release filter
        FilterOrCombiner resolvedOrCombiner = new FilterOrCombiner();
        // The flag is reset so the reported-in result does not leak into the resolved-in loop.
        anySelected = false;
        for (int i = 0; resolvedInRelease != null && i < resolvedInRelease.length; i++) {
            String releaseId = resolvedInRelease[i];
            if (ANY_VALUE_ID.equals(releaseId)) {
                anySelected = true;
                break;
            }
            else {
                resolvedOrCombiner.add(StringFilter.newEqualsFilter(
                        ArtifactDetailListFilter.RESOLVED_IN_RELEASE_ID, resolvedInRelease[i]));
            }
        }
        if (!anySelected && (resolvedInRelease != null && resolvedInRelease.length > 0)) {
            filters.add(resolvedOrCombiner);
        }
    }

    /**
     * Adds an exact match on artifact id and the text search. Both getters must return non-null
     * strings, because length() is called on them directly.
     */
    private void addFiltersForDefaultFields(SearchTrackerForm form, FilterCombiner filters, ActionErrors errors) {
        // A non-empty id adds an exact-equality filter on the artifact id.
        if (form.getArtifactId().length() > 0) {
            filters.add(StringFilter.newEqualsFilter(ArtifactDetailListFilter.ID, form.getArtifactId()));
        }
        // With inAllTextFields the text is matched against the whole artifact, with true as the
        // last argument. Otherwise title and description filters are ORed, with false. Comment and
        // attachment searching is not added here, because those flags went to the AND combiner's
        // constructor.
        if (form.getSearchText().length() > 0) {

            FilterOrCombiner orCombiner = new FilterOrCombiner();
            if (form.isInAllTextFields()) {
                orCombiner.add(SearchFilter.newSearchFilter(ArtifactDetailListFilter.ARTIFACT, form.getSearchText(),
                        true));
            }
            else {

                boolean inComments = form.isInComments();
                boolean inAttachments = form.isInAttachments();

                if (form.isInTitle()) {
                    orCombiner.add(SearchFilter.newSearchFilter(ArtifactDetailListFilter.TITLE, form.getSearchText(),
                            false));
                }
                if (form.isInDescription()) {
                    orCombiner.add(SearchFilter.newSearchFilter(ArtifactDetailListFilter.DESCRIPTION,
                            form.getSearchText(), false));
                }
            }

            // When no scope is chosen, for example only inComments is ticked, the error is
            // recorded but the empty OR group is still added.
            if (orCombiner.getFilterSet().size() == 0) {
                errors.add("searchTextInclude", new ActionMessage("error.search.tracker.noTextFieldsSelected"));
            }
            filters.add(orCombiner);
        }
    }

    /*
      adds the filters for the submitted and last modified dates
   */
    private void addFiltersForDate(SearchTrackerForm form, FilterCombiner filters, ActionErrors errors,
                                   HttpServletRequest request) {
        // propertyName records which form field is being processed, so the catch blocks can attach
        // their error to it. It is set just before each parse or integer conversion that can
        // throw.
        String propertyName = null;
        // Either option may be null, and a null option adds no filter.
        String submittedDateOption = form.getSubmittedDateOption();
        String lastModifiedDateOption = form.getLastModifiedDateOption();

        try {
            // Do Nothing - If they selected any then don't add any filter
            if (submittedDateOption != null && !submittedDateOption.equals("anyDate")) {
                // Relative dates count N periods back from now. For "3" with a period that maps to
                // Calendar.WEEK_OF_YEAR, from becomes now minus three weeks. beforeTheLast then
                // matches items submitted before that moment, and withinTheLast matches items
                // between it and now.
                if (submittedDateOption.equals("relativeDates")) {
                    String number = form.getSubmittedNumberOfPeriods();

                    if (number == null || number.length() == 0) {
                        errors.add("submittedNumberOfPeriods", new ActionMessage("error.numberOfPeriods.required"));
                        // The early return also skips the whole last-modified block, so a missing
                        // submitted count leaves any last-modified criteria unfiltered for this
                        // attempt.
                        return;
                    }
                    propertyName = "submittedNumberOfPeriods";

                    // A non-numeric count throws NumberFormatException, which is reported as
                    // errors.integer on submittedNumberOfPeriods.
                    int numberOfPeriods = Integer.parseInt(number);

                    Calendar from = Calendar.getInstance();

                    from.add(SearchTrackerUtil.convertPeriodToCalendarField(form.getSubmittedPeriods()),
                            -numberOfPeriods);

                    // The period option must be non-null here. A value other than the two handled
                    // ones adds no filter.
                    if (form.getSubmittedPeriodOption().equals("beforeTheLast")) {
                        filters.add(DateFilter.newBeforeFilter(ArtifactDetailListFilter.SUBMITTED_DATE, from.getTime()));
                    }
                    else if (form.getSubmittedPeriodOption().equals("withinTheLast")) {
                        filters.add(DateFilter.newBetweenFilter(ArtifactDetailListFilter.SUBMITTED_DATE, from.getTime(),
                                Calendar.getInstance().getTime()));
                    }
                }
                else if (submittedDateOption.equals("dateRange")) {
                    Date from = null;
                    Date to = null;

                    // parseDisplayDate only validates the display format and throws ParseException
                    // on failure. The converted date is rounded as a range start, and the before
                    // date below is rounded as a range end.
                    if ((form.getSubmittedAfter() != null) && (form.getSubmittedAfter().length() > 0)) {
                        propertyName = "submittedAfter";
                        DateUtil.parseDisplayDate(form.getSubmittedAfter(), request);
                        from = DateUtil.convertStringToRoundedDate(form.getSubmittedAfter(), false, request, true);
                        filters.add(DateFilter.newAfterFilter(ArtifactDetailListFilter.SUBMITTED_DATE, from));
                    }
                    if ((form.getSubmittedBefore() != null) && (form.getSubmittedBefore().length() > 0)) {
                        propertyName = "submittedBefore";
                        DateUtil.parseDisplayDate(form.getSubmittedBefore(), request);
                        to = DateUtil.convertStringToRoundedDate(form.getSubmittedBefore(), true, request, true);
                        // A before date alone, or an after date alone, gives a one-sided range.
                        filters.add(DateFilter.newBeforeFilter(ArtifactDetailListFilter.SUBMITTED_DATE, to));
                    }
                    // The format error is raised only when both dates are present as empty
                    // strings. Two null dates add neither a filter nor an error.
                    if (form.getSubmittedBefore() != null && form.getSubmittedBefore().isEmpty()
                            && form.getSubmittedAfter() != null && form.getSubmittedAfter().isEmpty()) {
                        errors.add("submittedBefore", new ActionMessage("errors.dateformat"));
                    }
                    // check for submittedBefore less than submittedAfter and return Error Message
                    if (from != null && to != null) {
                        // A reversed range adds an error, but both filters were already added to
                        // the combiner.
                        if (from.getTime() > to.getTime()) {
                            errors.add("submittedBefore", new ActionMessage("error.todatelesserthanfromdate"));
                        }
                    }
                }
            }

            // Do Nothing - If they selected any then don't add any filter
            if (lastModifiedDateOption != null && !lastModifiedDateOption.equals("anyDate")) {
                // Last-modified follows the same rules as submitted, on its own form fields and
                // filterable.
                if (lastModifiedDateOption.equals("relativeDates")) {
                    String number = form.getLastModifiedNumberOfPeriods();
                    if (number == null || number.length() == 0) {
                        errors.add("lastModifiedNumberOfPeriods", new ActionMessage("error.numberOfPeriods.required"));
                        // A missing count returns here. This is the last block, so nothing else is
                        // skipped.
                        return;
                    }
                    propertyName = "lastModifiedNumberOfPeriods";

                    int numberOfPeriods = Integer.parseInt(number);

                    Calendar from = Calendar.getInstance();

                    from.add(SearchTrackerUtil.convertPeriodToCalendarField(form.getLastModifiedPeriods()),
                            -numberOfPeriods);

                    if (form.getLastModifiedPeriodOption().equals("beforeTheLast")) {
                        filters.add(DateFilter.newBeforeFilter(ArtifactDetailListFilter.LAST_MODIFIED_DATE, from
                                .getTime()));
                    }
                    else if (form.getLastModifiedPeriodOption().equals("withinTheLast")) {
                        filters.add(DateFilter.newBetweenFilter(ArtifactDetailListFilter.LAST_MODIFIED_DATE, from
                                .getTime(), Calendar.getInstance().getTime()));
                    }

                }
                else if (lastModifiedDateOption.equals("dateRange")) {
                    Date from = null;
                    Date to = null;
                    if ((form.getLastModifiedAfter() != null) && (form.getLastModifiedAfter().length() > 0)) {
                        propertyName = "lastModifiedAfter";
                        DateUtil.parseDisplayDate(form.getLastModifiedAfter(), request);
                        from = DateUtil.convertStringToRoundedDate(form.getLastModifiedAfter(), false, request, true);
                        filters.add(DateFilter.newAfterFilter(ArtifactDetailListFilter.LAST_MODIFIED_DATE, from));
                    }
                    if ((form.getLastModifiedBefore() != null) && (form.getLastModifiedBefore().length() > 0)) {
                        propertyName = "lastModifiedBefore";
                        DateUtil.parseDisplayDate(form.getLastModifiedBefore(), request);
                        to = DateUtil.convertStringToRoundedDate(form.getLastModifiedBefore(), true, request, true);
                        filters.add(DateFilter.newBeforeFilter(ArtifactDetailListFilter.LAST_MODIFIED_DATE, to));
                    }
                    if (form.getLastModifiedBefore() != null && form.getLastModifiedBefore().isEmpty()
                            && form.getLastModifiedAfter() != null && form.getLastModifiedAfter().isEmpty()) {
                        errors.add("lastModifiedBefore", new ActionMessage("errors.dateformat"));
                    }

                    // check for lastModifiedBefore less than lastModifiedAfter and return Error Message
                    if (from != null && to != null) {
                        if (from.getTime() > to.getTime()) {
                            errors.add("lastModifiedBefore", new ActionMessage("error.todatelesserthanfromdate"));
                        }
                    }
                }
            }
        }
        catch (ParseException e) {
            // Any parse failure stops the rest of the method, so criteria after the failing field
            // are not added.
            errors.add(propertyName, new ActionMessage("errors.dateformat"));
        }
        catch (NumberFormatException e) {
            errors.add(propertyName, new ActionMessage("errors.integer", "The number"));
        }
    }

    /**
     * Adds OR'd filters on the status class for each selected status type.
     *
     * @param statusTypes SearchTrackerForm.getStatusTypes(), list of status type classes, OR'd filters
     * @param filters     the accumulating advanced filter
     */
    private void addFiltersForStatusTypes(String[] statusTypes, FilterCombiner filters) {
        // A null array adds nothing. An empty array still adds an empty OR group, and there is no
        // "any" handling, so every value becomes an equality filter on the status class.
        if (statusTypes == null) {
            return;
        }
        FilterOrCombiner orCombiner = new FilterOrCombiner();

        for (String statusType : statusTypes) {
            orCombiner.add(StringFilter.newEqualsFilter(ArtifactListFilter.STATUS_CLASS, statusType));
        }
        filters.add(orCombiner);
    }

    /**
     * The array must be non-null. Each value other than "any" must parse as an integer, because
     * new Integer throws NumberFormatException otherwise, and addFilters catches no exception of
     * that type.
     */
    private void addFiltersForPriorities(String[] priorities, FilterCombiner filters) {
        FilterOrCombiner orCombiner = new FilterOrCombiner();
        boolean anySelected = false;
        for (int i = 0; i < priorities.length; i++) {
            String priority = priorities[i];
            if (ANY_VALUE_ID.equals(priority)) {
                anySelected = true;
                break;
            }
            else {
                Integer priorityValue = new Integer(priority);
                orCombiner.add(NumericFilter.newEqualFilter(ArtifactDetailListFilter.PRIORITY, priorityValue));
            }
        }
        if (!anySelected) {
            filters.add(orCombiner);
        }
    }

    /**
     * The array must be non-null. "me" adds two filters, one for the current user name and one for
     * the literal "me": ["me","userA"] with current user userB gives userB OR me OR userA. An
     * "any" drops the whole group.
     */
    private void addFiltersForSubmittedBy(String[] submittedByUsernames, FilterCombiner filters, String currentUserName) {
        FilterOrCombiner orCombiner = new FilterOrCombiner();
        boolean anySelected = false;
        for (int i = 0; i < submittedByUsernames.length; i++) {
            String submittedByUsername = submittedByUsernames[i];
            if (ANY_VALUE_ID.equals(submittedByUsername)) {
                anySelected = true;
                break;
            }
            else {
                if ("me".equals(submittedByUsername)) {
                    orCombiner.add(StringFilter.newEqualsFilter(ArtifactDetailListFilter.SUBMITTED_BY_USERNAME,
                            currentUserName));
                }

                orCombiner.add(StringFilter.newEqualsFilter(ArtifactDetailListFilter.SUBMITTED_BY_USERNAME,
                        submittedByUsername));
            }
        }

        if (!anySelected) {
            filters.add(orCombiner);
        }
    }

    /**
     * Adds an OR group of planning folder ids: the selected folder and, when recursion is on,
     * every folder the planning service lists under its path.
     */
    private void addFiltersForPlanningFolder(String planningFolderId, String projectAndPlanningFolderPath,
                                             boolean planningFolderRecursion, FilterCombiner filters) throws SearchQuerySyntaxException,
            RBACPermissionDeniedException {

        // A null or empty id means Any, so no filter is added.
        if (planningFolderId == null || "".equals(planningFolderId)) {
            // no filtering on Any so return
            return;
        }

        // This is the selected planning folder
        FolderPath folderPath;
        try {

            // Descendants are listed from the path string, not the id. A path that cannot be
            // parsed adds no filter at all, even though an id was chosen.
            folderPath = FolderPath.createFolderPathFromString(projectAndPlanningFolderPath);

        }
        catch (IllegalArgumentException e) {
            // invalid path, no filtering
            return;
        }

        // The planning folder service is used only for the recursive listing below.
        PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();


        // With recursion on, for example, folder P with subfolders C1 and C2 gives C1 OR C2 OR P.
        // The selected id is added whether or not recursion is on.
        FilterOrCombiner orCombiner = new FilterOrCombiner();
        // has recursive flag been set?  call core plan service
        if (planningFolderRecursion) {
            // this call recurses planning folders
            FolderList<FolderRow> planningFolderList = planningApp.listPlanningFolders(folderPath, null, true,
                    new UserSessionKey[]{getSessionKey()});
            // loop through the results and add their ids to the 'filter' list
            for (FolderRow pfRow : planningFolderList) {
                orCombiner.add(StringFilter.newEqualsFilter(ArtifactDetailListFilter.PLANNING_FOLDER_ID, pfRow.getId()
                        .getGuid()));
            }
        }
        // always the very top selected folder
        orCombiner.add(StringFilter.newEqualsFilter(ArtifactDetailListFilter.PLANNING_FOLDER_ID, planningFolderId));
        // add the orCombiner into the filter
        filters.add(orCombiner);
    }

    /**
     * Adds an OR group of team ids: the selected team and, when recursion is on, its child teams
     * from the team service.
     */
    private void addFiltersForTeam(String teamId, boolean teamRecursion, FilterCombiner filters)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException {

        // a null value is the same as all. No filtering
        if (teamId == null || "".equals(teamId)) {
            // A null or empty team id means Any, so no filter is added.
            return;
        }

        // get tree from service
        TeamService teamService = ServiceUtil.getTeamService();

        // Both failure cases below are swallowed, so if the child lookup fails the group holds
        // just the selected team.
        FilterOrCombiner orCombiner = new FilterOrCombiner();
        // has recursive flag been set?
        try {
            // Child teams are requested by team id with the session guid, and each child's id
            // joins the OR group.
            if (teamRecursion) {
                // this call recurses teams
                Iterable<Team> teamList = teamService.getChildTeams(teamId, new String[]{getSessionKey().getGuid()});
                for (Team teamObj : teamList) {
                    orCombiner
                            .add(StringFilter.newEqualsFilter(ArtifactDetailListFilter.TEAM_ID, teamObj.getId()));
                }
            }
        }
        catch (NoSuchObjectException e) {
        }
        catch (PermissionDeniedException e) {
        }

        //always the very top selected team
        orCombiner.add(StringFilter.newEqualsFilter(ArtifactDetailListFilter.TEAM_ID, teamId));
        //add the orCombiner into the filter
        filters.add(orCombiner);
    }

    /**
     * Assigned-to follows the same rules as submitted-by. The array must be non-null, "me" adds
     * both the current user name and the literal "me", and "any" drops the group.
     */
    private void addFiltersForAssignedTo(String[] assignedToUsernames, FilterCombiner filters, String currentUserName) {
        FilterOrCombiner orCombiner = new FilterOrCombiner();
        boolean anySelected = false;
        for (int i = 0; i < assignedToUsernames.length; i++) {
            String assignedToUsername = assignedToUsernames[i];
            if (ANY_VALUE_ID.equals(assignedToUsername)) {
                anySelected = true;
                break;
            }
            else {
                if ("me".equals(assignedToUsername)) {
                    orCombiner.add(StringFilter.newEqualsFilter(ArtifactDetailListFilter.ASSIGNED_TO_USERNAME,
                            currentUserName));
                }
                orCombiner.add(StringFilter.newEqualsFilter(ArtifactDetailListFilter.ASSIGNED_TO_USERNAME,
                        assignedToUsername));
            }
        }

        if (!anySelected) {
            filters.add(orCombiner);
        }
    }

    /**
     * Add filters for flexible fields
     *
     * @param form              Search form
     * @param fieldMap          field value map
     * @param fieldDOMap        map of field id to field
     * @param filters           filter combiner
     * @param request           servlet request
     * @param errors            ActionErrors Object
     * @throws FilterException if no valid filterable for a selected field is found
     */
    @SuppressWarnings({"unchecked"})
    private void addFiltersForFlexFields(SearchTrackerForm form, Map fieldMap, Map fieldDOMap, FilterCombiner filters,
                                         HttpServletRequest request, ActionErrors errors) throws FilterException {
        // Selections are keyed by field guid, matching fieldMap and fieldDOMap. Each field is
        // handled by its display type, so different fields are ANDed, while the values of one
        // dropdown are ORed.
        Iterator iterator = form.getFieldSelectionsMap().entrySet().iterator();
        FilterOrCombiner orCombiner;
        while (iterator.hasNext()) {
            orCombiner = new FilterOrCombiner();
            Map.Entry entry = (Map.Entry) iterator.next();
            // valueMap maps this field's value guids to labels. It is needed only for dropdowns
            // without a member name.
            Map valueMap = (Map) fieldMap.get(entry.getKey());

            // get selections for current field
            String[] selections = (String[]) entry.getValue();

            // release fields are handled separately
            FieldDO fieldData = (FieldDO) fieldDOMap.get(entry.getKey());
            // Every selection key must be a field of this folder, because fieldData is
            // dereferenced without a null check. Release fields are left to
            // addFiltersForFileReleaseFields.
            if ("reportedInRelease".equals(fieldData.getName()) || "resolvedInRelease".equals(fieldData.getName())) {
                continue;
            }

            // process selections
            boolean anySelected = false;
            // In a dropdown, "any" stops the loop and drops the group. For fields without a member
            // name, each selected value guid is replaced by its label before filtering, while
            // fields with a member name filter on the raw selection.
            if (fieldData.getFieldDisplayType().getValue().equals(FieldDisplayType.DROPDOWN.getValue())) {
                for (int i = 0; i < selections.length; i++) {
                    String selection = selections[i];
                    if (ANY_VALUE_ID.equals(selection)) {
                        anySelected = true;
                        break;
                    }
                    else if (StringUtil.isEmpty(fieldData.getMemberName())) {
                        selection = (String) valueMap.get(selection);
                    }
                    // The two auto-summing fields filter on a boolean. Boolean.parseBoolean gives
                    // true only for "true" in any letter case, so any other selection matches
                    // false.
                    if ("autosumming".equals(fieldData.getName())) {
                        orCombiner.add(BooleanFilter.newEqualsFilter(ArtifactListFilter.AUTOSUMMING,
                                Boolean.parseBoolean(selection)));
                    }
                    else if ("autoSummingPoints".equals(fieldData.getName())) {
                        orCombiner.add(BooleanFilter.newEqualsFilter(ArtifactListFilter.AUTO_SUMMING_POINTS,
                                Boolean.parseBoolean(selection)));
                    }
                    else {
                        // Other dropdowns resolve their filterable by reflection. A
                        // FilterException from that lookup ends addFilters with the invalid-filter
                        // message.
                        FieldValueFilterable filterable = getFieldValueFilterable(fieldData);
                        orCombiner.add(FieldValueFilter.newEqualsFilter(filterable, selection));
                    }
                }

                if (!anySelected) {
                    filters.add(orCombiner);
                }
            }
            else if (fieldData.getFieldDisplayType().getValue().equals(FieldDisplayType.MULTISELECT.getValue())) {
                // Multi-select field
                // process the "any" case
                for (int i = 0; i < selections.length; i++) {
                    // In a multiselect, "any" drops the field. Otherwise the raw selections, not
                    // labels, go into one IN filter, and no filter is added when the field has no
                    // multiselect filterable.
                    String selection = selections[i];
                    if (ANY_VALUE_ID.equals(selection)) {
                        anySelected = true;
                        break;
                    }
                }
                // .any. cant be selected along with other values
                if (!anySelected) {
                    MultiselectFilterable multiselectFilterable = getMultiselectFilterable(fieldData);
                    if (multiselectFilterable != null) {
                        filters.add(ArtifactMultiselectFilter.newInFilter(multiselectFilterable, selections));
                    }
                }
            }
            // User fields
            else if (fieldData.getFieldDisplayType().getValue().equals(FieldDisplayType.USER.getValue())) {
                // A null selection array, or one holding a single empty string, counts as Any.
                // Only the first element is then read, as a comma-separated list of user ids:
                // "u1,u2" gives ["u1","u2"].
                if (selections != null && (selections.length != 1 || !StringUtil.isEmpty(selections[0]))) {
                    anySelected = false;
                }
                else {
                    anySelected = true;
                }
                if (!anySelected) {
                    // selections are already userIds
                    String[] selectionArray = selections[0].split(",");
                    MultiselectFilterable multiselectFilterable = getMultiselectFilterable(fieldData);
                    if (multiselectFilterable != null) {
                        filters.add(ArtifactMultiselectFilter.getMultiSelectUserFieldFilter(multiselectFilterable,
                                selectionArray, fieldData.getId()));
                    }
                }
            }
            // Date fields
            else if (fieldData.getFieldDisplayType().getValue().equals(FieldDisplayType.DATE.getValue())) {
                // selections[0] is the 'from' date and selections[1] is the 'to' date
                anySelected = false;
                // expect array length 2 whether there's values in there or not
                if (!(selections == null || selections.length != 2)) {
                    // A date field needs exactly two entries, from and to, and other lengths add
                    // nothing. Each end is parsed in its own try, so a bad from date still lets a
                    // valid to date filter. Errors are keyed as DateFieldRangeFrom(id) or
                    // DateFieldRangeTo(id).
                    try {
                        // only worry about from if it is filled
                        if (!StringUtil.isEmpty(selections[0])) {
                            DateFilterable dateFilterable = getDateFilterable(fieldData);
                            // As with the built-in submitted and last-modified ranges, the start
                            // is rounded down and the end up to the end of its day.
                            Date submittedAfterDate = DateUtil.convertStringToRoundedDate(selections[0], false, request,
                                    false);
                            filters.add(DateFilter.newAfterFilter(dateFilterable, submittedAfterDate));
                        }
                    }
                    catch (ParseException e) {
                        errors.add("DateFieldRangeFrom(" + fieldData.getId() + ")", new ActionMessage(
                                "errors.dateformat"));
                    }
                    try {
                        // only worry about to if it is filled
                        if (!StringUtil.isEmpty(selections[1])) {
                            DateFilterable dateFilterable = getDateFilterable(fieldData);
                            Date submittedBeforeDate = DateUtil.convertStringToRoundedDate(selections[1], true,
                                    request, false);
                            filters.add(DateFilter.newBeforeFilter(dateFilterable, submittedBeforeDate));
                        }
                    }
                    catch (ParseException e) {
                        errors.add("DateFieldRangeTo(" + fieldData.getId() + ")", new ActionMessage(
                                "errors.dateformat"));
                    }
                }
            }
        }
    }

    /**
     * Generates a Field Value Map For All Flex Fields in the current Project.
     *
     * @param fields array of all fields for the current project
     * @return fieldValueMap Map of fieldID to field labels
     */
    @SuppressWarnings({"unchecked"})
    private Map getFieldValueMap(FieldDO[] fields) {
        // Builds the outer map keyed by field guid, each holding a map from value guid to label. A
        // field with values v1 labelled "High" and v2 labelled "Low" gives {v1=High, v2=Low} under
        // its guid.
        Map result = new HashMap();
        for (int i = 0; i < fields.length; i++) {
            FieldDO field = fields[i];
            Map fieldValueMap = new HashMap();
            for (int j = 0; j < field.getFieldValues().length; j++) {
                FieldValueDO fieldValueDO = field.getFieldValues()[j];
                fieldValueMap.put(fieldValueDO.getId().getGuid(), fieldValueDO.getValue());
            }
            result.put(field.getId().getGuid(), fieldValueMap);
        }

        return result;
    }

    @SuppressWarnings({"unchecked"})
    private Map getFieldDOMap(FieldDO[] fields) {
        // Maps each field guid to its FieldDO. If a guid appears twice, the later field replaces
        // the earlier one.
        Map result = new HashMap();
        for (int i = 0; i < fields.length; i++) {
            FieldDO field = fields[i];
            result.put(field.getId().getGuid(), field);
        }

        return result;
    }

    /**
     * This method returns the fieldValueFilter that is used by the FieldValueFilter Constructor the check for filters
     * FieldDO getName method returns a attributename that is used to construct fieldValueFilter if memberName is not present
     *
     * @param fieldDO represents the field that has been selected
     * @return returns ArtifactDetailListFilter object
     * @throws FilterException if no valid filterable for the selected field is found
     */
    private FieldValueFilterable getFieldValueFilterable(FieldDO fieldDO) throws FilterException {
        // The member name is preferred, then the field name, and either one is upper-cased and
        // looked up as a public field of ArtifactDetailListFilter. A field named "category" with
        // no member name would look up a field named CATEGORY.
        String filterFieldName = null;
        if (fieldDO.getMemberName() != null) {
            filterFieldName = fieldDO.getMemberName();
        }
        else {
            // the group field maps to the ARTIFACT_GROUP filterable
            if ("group".equals(fieldDO.getName())) {
                // The group field is the one name mapped directly, without reflection.
                return ArtifactDetailListFilter.ARTIFACT_GROUP;
            }
            else {
                filterFieldName = fieldDO.getName();
            }
        }
        // This is reached with a null name only when the member name was null and the field name
        // was null too.
        if (filterFieldName == null) {
            throw new FilterException("fieldName", "invalid field filter name for the selected field: " + fieldDO);
        }

        Class filterClass = ArtifactDetailListFilter.class;
        Field filterableField = null;
        try {
            // Class.getField finds public fields only, including inherited ones. A name with no
            // such field becomes a FilterException, which addFilters reports as an invalid filter.
            filterableField = filterClass.getField(filterFieldName.toUpperCase());
        }
        catch (NoSuchFieldException e) {
            throw new FilterException("fieldName", "Could not find field: " + fieldDO);
        }
        catch (SecurityException e) {
            throw new SfSystemException(e);
        }
        try {
            // Passing null to get reads the field as a static. Reflection access failures become
            // system exceptions.
            return (FieldValueFilterable) filterableField.get(null);
        }
        catch (IllegalArgumentException e) {
            throw new SfSystemException(e);
        }
        catch (IllegalAccessException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Method to get The Multiselect filterables for Multiselect and User Flex-fields
     *
     * @param fieldDO corresponding to the field selected in the form.
     * @return MultiselectFilterable for the field, or null for other field types.
     * @throws SfSystemException if the filterable does not exist.
     */
    private MultiselectFilterable getMultiselectFilterable(FieldDO fieldDO) {
        // Resolves the multiselect filterable by member name for multiselect and user fields, and
        // returns null for other display types. An unknown member name becomes a system exception.
        ArtifactDetailListFilter artifactFilterables = new ArtifactDetailListFilter();
        MultiselectFilterable multiselectFilterable;
        // user fields as well as multiselect fields
        if (fieldDO.getFieldDisplayType().getValue().equals(FieldDisplayType.MULTISELECT.getValue())
                || fieldDO.getFieldDisplayType().getValue().equals(FieldDisplayType.USER.getValue())) {
            try {
                multiselectFilterable = artifactFilterables.getMultiselectFilterable(fieldDO.getMemberName());
                return multiselectFilterable;
            }
            catch (NoSuchFilterException e) {
                throw new SfSystemException(e);
            }
        }
        else {
            return null;
        }
    }

    /**
     * Method to get the DateFilterable for the flex-fields that are dates.
     *
     * @param fieldDO corresponding to the field selected in the form.
     * @return DateFilterable for the field.
     */
    private DateFilterable getDateFilterable(FieldDO fieldDO) {
        // Resolves the date filterable by member name for date fields, and returns null for other
        // types. An unknown member name becomes a system exception.
        ArtifactDetailListFilter artifactFilterables = new ArtifactDetailListFilter();
        DateFilterable dateFilterable;
        if (fieldDO.getFieldDisplayType().getValue().equals(FieldDisplayType.DATE.getValue())) {
            try {
                dateFilterable = artifactFilterables.getDateFilterable(fieldDO.getMemberName());
            }
            catch (NoSuchFilterException e) {
                throw new SfSystemException(e);
            }
            return dateFilterable;
        }
        else {
            return null;
        }
    }

    /**
     * Sets the field lists and the active releases in the request.
     *
     * @param request servlet request we're processing
     * @param fields  array of valid fields
     */
    private void setFieldsListInRequest(HttpServletRequest request, FieldDO[] fields) {
        // Splits the enabled fields into three page lists: built-in fields (no member name), date
        // flex fields, and dropdown, user or multiselect flex fields. Enabled flex fields of any
        // other display type appear in none of the lists.
        List fieldList = new ArrayList();
        List dateList = new ArrayList();
        List builtInList = new ArrayList();
        boolean reportedInReleasePresent = false;
        boolean resolvedInReleasePresent = false;
        for (int i = 0; i < fields.length; i++) {
            FieldDO field = fields[i];
            // enabled flag means it IS present
            if (field.getName().equals("reportedInRelease") && !field.getIsDisabled()) {
                reportedInReleasePresent = true;
            }
            if (field.getName().equals("resolvedInRelease") && !field.getIsDisabled()) {
                resolvedInReleasePresent = true;
            }

            // if this is one of the fields that should not be in the search form then do not add it to the list
            if (this.shouldNotBeIncludedInSearchPage(field)) {
                continue;
            }

            // grab the planning folder help text from its field
            if (field.getName().equals("planningFolder") && !StringUtils.isEmpty(field.getHelpText())) {
                // The planning folder help text is exposed only when that field has non-empty help
                // text.
                request.setAttribute("planningFolderHelpText", field.getHelpText());
            }

            // only add enabled fields
            if (!field.getIsDisabled()) {
                if (field.getMemberName() == null) {
                    builtInList.add(field);
                }
                else if (field.getFieldDisplayType().equals(FieldDisplayType.DATE)) {
                    dateList.add(field);
                }
                else if (field.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN) ||
                        field.getFieldDisplayType().equals(FieldDisplayType.USER) ||
                        field.getFieldDisplayType().equals(FieldDisplayType.MULTISELECT)) {
                    fieldList.add(field);
                }
            }
        }

        request.setAttribute("reportedInReleasePresent", reportedInReleasePresent);
        request.setAttribute("resolvedInReleasePresent", resolvedInReleasePresent);

        request.setAttribute("builtInFields", builtInList);
        request.setAttribute("datefields", dateList);
        request.setAttribute("fields", fieldList);

        // active releases, if the user may view them
        request.setAttribute("frsPermission", Boolean.FALSE);
        // frsPermission was just set to false, so hasFrsPermission always finds a Boolean. It
        // becomes true only after the active releases are listed, and the three swallowed failures
        // leave it false.
        if (AccessControl.hasGeneralPermission(request, ReleaseType.CATEGORY_VIEW.VIEW)) {

            try {
                StringFilterable filterable = ReleaseListFilter.STATUS;
                // Only releases whose status equals "active" are offered in the release lists.
                Filter filter = StringFilter.newEqualsFilter(filterable, "active");
                FrsService frs = ServiceUtil.getFrsService();
                DataList<ReleaseRow> list = frs.listProjectReleases(getProjectPath(), filter, true,
                        new UserSessionKey[]{getSessionKey()});
                request.setAttribute("frsPermission", Boolean.TRUE);
                request.setAttribute("releaseList", list);
            }
            catch (RBACPermissionDeniedException e) {
            }
            catch (PermissionDeniedException e) {
            }
            catch (SearchQuerySyntaxException e) {
            }
        }

    }

    /**
     * Method to return the flag in the request attributes that denotes whether the user has the necessary FRS permission
     * to use the FRS fields in the search tracker form.
     *
     * @param request servlet request we are processing
     * @return boolean flag indicating permission status
     */
    private boolean hasFrsPermission(HttpServletRequest request) {
        // This unboxes the attribute directly. It needs setFieldsListInRequest to have run earlier
        // in the same request, or it throws NullPointerException.
        return ((Boolean) request.getAttribute("frsPermission")).booleanValue();
    }

    private boolean shouldNotBeIncludedInSearchPage(FieldDO field) {
        // The actualEffort, estimatedEffort, remainingEffort and points fields are kept off the
        // search page.
        boolean shouldNot = false;
        if ("actualEffort".equals(field.getName()) ||
                "estimatedEffort".equals(field.getName()) ||
                "remainingEffort".equals(field.getName()) ||
                "points".equals(field.getName())) {
            shouldNot = true;
        }
        return shouldNot;
    }

    private boolean loadSearch(SearchTrackerForm form, HttpServletRequest request, SearchService search, Map fieldDOMap,
                               String searchId, UserList assignedTo, DataList submittedBy) {
        // Fills the form from a stored search and sets searchName, originalFolder and, when
        // needed, hasUnknownReleases. It returns false when no stored criterion matched.
        SearchOrFilterKey savedSearchKey;
        SearchOrFilterDO savedSearchDO;
        FolderDO folderDO;
        // The search is read again here even after the ownership check, and its folder is loaded
        // so the page can name the folder it was saved in.
        savedSearchKey = new SearchOrFilterKey(searchId);

        try {
            savedSearchDO = search.getSearchOrFilterData(savedSearchKey, new UserSessionKey[]{getSessionKey()});

            folderDO = getCoreService().getFolderData(savedSearchDO.getFolderId(), new UserSessionKey[]{getSessionKey()});

            SearchOrFilterFieldMap savedSearchFieldMap = savedSearchDO.getSearchOrFilterFields();

            // populateFormFields resets the form before filling it, so any criteria submitted with
            // this request are discarded.
            boolean matchedFields = populateFormFields(form, request, savedSearchFieldMap, fieldDOMap, assignedTo,
                    submittedBy);
            // Nothing matched, so the caller resets the form and shows it without running the
            // search.
            if (!matchedFields) {
                return false;
            }
            request.setAttribute("searchName", savedSearchDO.getName());
            request.setAttribute("originalFolder", folderDO.getTitle());

            // remember the search id
            if (StringUtil.isEmpty(request.getParameter("fromGo"))) {
                // The search id is kept as a widget parameter unless the request carries fromGo.
                WidgetParams.saveParameter(request, "objid", searchId);
            }

            // flag the search if it contains a release that doesn't exist
            Set<String> formReleases = new HashSet<String>();
            // The reported-in and resolved-in ids are merged into one set, so each release is
            // checked once.
            if (form.getReportedInRelease() != null)
                formReleases.addAll(Arrays.asList(form.getReportedInRelease()));
            if (form.getResolvedInRelease() != null)
                formReleases.addAll(Arrays.asList(form.getResolvedInRelease()));
            if (formReleases.size() > 0) {

                FrsService frs = ServiceUtil.getFrsService();
                UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());

                Map<String, ReleaseRow> releasesMap = new HashMap<String, ReleaseRow>();
                try {
                    // All project releases are listed (null filter), not only active ones. If the
                    // listing is denied, the map stays empty and every saved release is flagged as
                    // unknown.
                    DataList<ReleaseRow> releases =
                            frs.listProjectReleases(RequestUtil.getProjectPath(request), null, true,
                                    new UserSessionKey[]{sessionKey});
                    for (ReleaseRow release : releases) {
                        releasesMap.put(release.getId().getGuid(), release);
                    }
                }
                catch (RBACPermissionDeniedException e) {
                    // ignored
                }
                catch (PermissionDeniedException e) {
                    // ignored
                }

                // now go back and see if we have matches.
                for (String release : formReleases) {
                    // Any saved release id missing from the project's releases sets
                    // hasUnknownReleases for the page.
                    if (!releasesMap.containsKey(release))
                        request.setAttribute("hasUnknownReleases", true);
                }
            }

            return true;
        }
        catch (NoSuchObjectException e) {
            // A missing search, folder or release query problem is treated as a system failure.
            throw new SfSystemException(e);
        }
        catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Populates a <code>SearchOrFilterFieldMap</code> which maps the field name to the field value.
     * Date flex fields are stored with '%fr%' and '%to%' prefixes on the field name.
     *
     * @param form     SearchTrackerForm object
     * @param request  HttpServletRequest object
     * @param fieldMap Map object which maintains the list of field Ids to field values
     * @param fieldDOMap Map object that stores the fields available in project
     */
    private SearchOrFilterFieldMap populateSavedSearchFieldValuesMap(SearchTrackerForm form, HttpServletRequest request,
                                                                     Map fieldMap, Map fieldDOMap) {
        // Turns the form into a stored criteria map. Built-in criteria use fixed keys, and flex
        // fields use their field name.
        SearchOrFilterFieldMap savedSearchFieldMap = new SearchOrFilterFieldMap();

        if (form.getTags() != null && form.getTags().length > 0) {
            // Tag ids are stored under the ctfTagId key, which populateFormFields reads back.
            savedSearchFieldMap.putStringValues("ctfTagId", form.getTags());
        }

        // The artifact id and search text must be non-null strings. Empty values are simply not
        // stored.
        if (!form.getArtifactId().equals("")) {
            savedSearchFieldMap.putStringValues("artifactId", new String[]{form.getArtifactId()});
        }

        if (!form.getSearchText().equals("")) {
            savedSearchFieldMap.putStringValues("searchText", new String[]{form.getSearchText()});
        }

        // add planningfolder stuff

        if (!StringUtil.isEmpty(form.getPlanningFolder())) {
            // The planning folder id and path are stored together, and populateFormFields reads
            // both whenever the id key is present.
            savedSearchFieldMap.putStringValues("planningFolderId", new String[]{form.getPlanningFolder()});
            savedSearchFieldMap.putStringValues("planningFolderPath", new String[]{form.getPlanningFolderPath()});
        }

        // add team stuff

        if (!StringUtil.isEmpty(form.getTeam())) {
            // Only a non-empty team id is stored. Empty means Any, and that is restored by the key
            // being absent.
            savedSearchFieldMap.putStringValues("team", new String[]{form.getTeam()});
        }

        // The seven flags are written on every call, whether true or false. When loading,
        // populateFormFields counts only true flags as matches.
        savedSearchFieldMap.putBooleanValue("teamRecursion", new Boolean(form.getTeamRecursion()));
        savedSearchFieldMap.putBooleanValue("planningFolderRecursion", new Boolean(form.getPlanningFolderRecursion()));
        savedSearchFieldMap.putBooleanValue("inAllTextFields", new Boolean(form.isInAllTextFields()));
        savedSearchFieldMap.putBooleanValue("inAttachments", new Boolean(form.isInAttachments()));
        savedSearchFieldMap.putBooleanValue("inComments", new Boolean(form.isInComments()));
        savedSearchFieldMap.putBooleanValue("inDescription", new Boolean(form.isInDescription()));
        savedSearchFieldMap.putBooleanValue("inTitle", new Boolean(form.isInTitle()));

        try {
            // Each date option is stored with its own details: relative options as raw strings,
            // ranges as Dates rounded as range start and range end.
            String dateOption = form.getSubmittedDateOption();

            if (!StringUtil.isEmpty(dateOption)) {
                savedSearchFieldMap.putStringValues("submittedDateOption", new String[]{dateOption});

                if (dateOption.equals("relativeDates")) {
                    if (!StringUtil.isEmpty(form.getSubmittedPeriodOption())) {
                        savedSearchFieldMap.putStringValues("submittedPeriodOption", new String[]{form
                                .getSubmittedPeriodOption()});
                    }

                    if (!StringUtil.isEmpty(form.getSubmittedNumberOfPeriods())) {
                        savedSearchFieldMap.putStringValues("submittedNumberOfPeriods", new String[]{form
                                .getSubmittedNumberOfPeriods()});
                    }

                    if (!StringUtil.isEmpty(form.getSubmittedPeriods())) {
                        savedSearchFieldMap.putStringValues("submittedPeriods", new String[]{String.valueOf(form
                                .getSubmittedPeriods())});
                    }
                }
                else if (dateOption.equals("dateRange")) {
                    if (!StringUtil.isEmpty(form.getSubmittedAfter())) {
                        savedSearchFieldMap.putDateValue("submittedAfter", DateUtil.convertStringToRoundedDate(form
                                .getSubmittedAfter(), false, request, false));
                    }
                    if (!StringUtil.isEmpty(form.getSubmittedBefore())) {
                        savedSearchFieldMap.putDateValue("submittedBefore", DateUtil.convertStringToRoundedDate(form
                                .getSubmittedBefore(), true, request, false));
                    }
                }
            }

            dateOption = form.getLastModifiedDateOption();

            if (!StringUtil.isEmpty(dateOption)) {
                savedSearchFieldMap.putStringValues("lastModifiedDateOption", new String[]{dateOption});

                if (dateOption.equals("relativeDates")) {
                    if (!StringUtil.isEmpty(form.getLastModifiedPeriodOption())) {
                        savedSearchFieldMap.putStringValues("lastModifiedPeriodOption", new String[]{form
                                .getLastModifiedPeriodOption()});
                    }

                    if (!StringUtil.isEmpty(form.getLastModifiedNumberOfPeriods())) {
                        savedSearchFieldMap.putStringValues("lastModifiedNumberOfPeriods", new String[]{form
                                .getLastModifiedNumberOfPeriods()});
                    }

                    if (!StringUtil.isEmpty(form.getLastModifiedPeriods())) {
                        savedSearchFieldMap.putStringValues("lastModifiedPeriods", new String[]{String.valueOf(form
                                .getLastModifiedPeriods())});
                    }
                }
                else if (dateOption.equals("dateRange")) {
                    if (!StringUtil.isEmpty(form.getLastModifiedAfter())) {
                        savedSearchFieldMap.putDateValue("lastModifiedAfter", DateUtil.convertStringToRoundedDate(form
                                .getLastModifiedAfter(), false, request, false));
                    }
                    if (!StringUtil.isEmpty(form.getLastModifiedBefore())) {
                        savedSearchFieldMap.putDateValue("lastModifiedBefore", DateUtil.convertStringToRoundedDate(form
                                .getLastModifiedBefore(), true, request, false));
                    }
                }
            }
        }
        catch (ParseException e) {
            // A bad date here becomes a system failure rather than a form error. Both callers
            // reach this only after addFilters reported no errors, so the dates have already
            // parsed.
            throw new SfSystemException(e);
        }

        // These six arrays are passed as the form holds them, whatever their contents.
        savedSearchFieldMap.putStringValues("statusTypes", form.getStatusTypes());
        savedSearchFieldMap.putStringValues("priorities", form.getPriorities());
        savedSearchFieldMap.putStringValues("assignedTo", form.getAssignedTo());
        savedSearchFieldMap.putStringValues("submittedBy", form.getSubmittedBy());
        savedSearchFieldMap.putStringValues("reportedInRelease", form.getReportedInRelease());
        savedSearchFieldMap.putStringValues("resolvedInRelease", form.getResolvedInRelease());
        // dropdown and multiselect values are saved as labels
        Iterator iterator = form.getFieldSelectionsMap().entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Map valueMap = (Map) fieldMap.get(entry.getKey());

            String[] userSelections = (String[]) entry.getValue();

            FieldDO fieldData = (FieldDO) fieldDOMap.get(entry.getKey());
            // Dropdown and multiselect selections are stored as labels, not value guids, with
            // "any" kept as it is. Selecting v1 labelled "High" stores "High", and a guid missing
            // from the field's values becomes a null entry.
            if (fieldData.getFieldDisplayType().getValue().equals(FieldDisplayType.DROPDOWN.getValue())
                    || fieldData.getFieldDisplayType().getValue().equals(FieldDisplayType.MULTISELECT.getValue())) {
                String[] fieldValueSelections = new String[userSelections.length];
                for (int i = 0; i < userSelections.length; i++) {
                    String selection = userSelections[i];
                    if (ANY_VALUE_ID.equals(selection)) {
                        // keep the 'any' id as it is
                        fieldValueSelections[i] = userSelections[i];
                    }
                    else {
                        fieldValueSelections[i] = (String) valueMap.get(selection);
                    }
                }
                savedSearchFieldMap.putStringValues(fieldData.getName(), fieldValueSelections);
            }
            else if (fieldData.getFieldDisplayType().getValue().equals(FieldDisplayType.USER.getValue())) {

                // selections are already userids
                String[] selectionArray = userSelections[0].split(",");

                // String.split returns at least one element, so this holds even for an empty
                // selection, which is stored as [""]. Empty ids are skipped again when the search
                // is loaded.
                if (selectionArray.length > 0) {
                    savedSearchFieldMap.putStringValues(fieldData.getName(), selectionArray);
                }
            }
            else if (fieldData.getFieldDisplayType().getValue().equals(FieldDisplayType.DATE.getValue())) {

                try {
                    // A date flex field is stored under two prefixed keys, %fr% and %to% plus its
                    // name. An end that does not parse is left out silently.
                    if (!StringUtil.isEmpty(userSelections[0])) {
                        savedSearchFieldMap.putDateValue("%fr%" + fieldData.getName(), DateUtil
                                .convertStringToRoundedDate(userSelections[0], false, request, false));
                    }
                }
                catch (ParseException e) {
                    // nothing to do here, we just don't put anything in
                }
                try {
                    if (!StringUtil.isEmpty(userSelections[1])) {
                        savedSearchFieldMap.putDateValue("%to%" + fieldData.getName(), DateUtil
                                .convertStringToRoundedDate(userSelections[1], false, request, false));
                    }
                }
                catch (ParseException e) {
                    // nothing to do here, we just don't put anything in
                }
            }

        }

        return savedSearchFieldMap;
    }

    /**
     * Returns an array aligned with the input. The any, nobody and me placeholders keep a null
     * entry at their index, and other names are replaced by the user's full name.
     */
    private String[] convertUserNamesToFullNames(String[] userNames) {
        String[] userFullNames;
        userFullNames = new String[userNames.length];
        try {
            for (int i = 0; i < userNames.length; i++) {
                if (!userNames[i].equals(ANY_VALUE_ID) && !userNames[i].equals("nobody") &&
                        !userNames[i].equals("me")) {

                    // An unknown username makes the whole conversion fail as a system exception.
                    userFullNames[i] = getUserService().getUserData(userNames[i], new UserSessionKey[]{getSessionKey()})
                            .getFullName();
                }

            }
        }
        catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
        return userFullNames;
    }

    /**
     * Method to display the Search criteria values in the form elements.
     *
     * @param form           SearchTrackerForm object
     * @param searchFieldMap Map containing the saved search values.
     * @param fieldDOMap    Map that stores FieldDos that are available in project
     * @return Boolean that informs the action of any matched fields at all.
     */
    private boolean populateFormFields(SearchTrackerForm form, HttpServletRequest request,
                                       SearchOrFilterFieldMap searchFieldMap, Map fieldDOMap, UserList assignedTo, DataList submittedBy) {
        // The reset means every criterion missing from the map keeps the form's default. The
        // result is true once at least one stored criterion, or a valid flex value, has been
        // restored.
        form.reset(null, request);
        boolean matchedFields = false;
        Map unMatchedFieldsAndValues = new HashMap();

        // Fill values for default fields: artifactId, searchText.
        if (searchFieldMap.containsKey("artifactId")) {
            // Single-valued criteria are stored as one-element arrays, so only index 0 is read.
            form.setArtifactId(((String[]) searchFieldMap.get("artifactId"))[0]);
            matchedFields = true;
        }

        if (searchFieldMap.containsKey("searchText")) {
            form.setSearchText(((String[]) searchFieldMap.get("searchText"))[0]);
            matchedFields = true;
        }

        // add planningfolder stuff

        if (searchFieldMap.containsKey("planningFolderId")) {

            // populate the form
            String planningFolderId = ((String[]) searchFieldMap.get("planningFolderId"))[0];
            // The path is read whenever the id is present, and save writes both together. A folder
            // that no longer exists is not set but still counts as a match.
            String planningFolderPath = ((String[]) searchFieldMap.get("planningFolderPath"))[0];

            // don't set a planning folder that doesn't exist
            if (isValidPlanningFolder(planningFolderId, planningFolderPath)) {
                form.setPlanningFolder(planningFolderId);
                form.setPlanningFolderPath(planningFolderPath);
            }
            matchedFields = true;
        }

        // The recursion helpers return the updated flag, and set the form only when the stored
        // flag is true.
        matchedFields = populatePlanningFolderRecursionValue(form, searchFieldMap, matchedFields);

        // team

        if (searchFieldMap.containsKey("team")) {
            // The team id is restored without checking that it exists, and loadTeamData later
            // resolves it for display.
            String teamId = ((String[]) searchFieldMap.get("team"))[0];
            // populate the form
            form.setTeam(teamId);
            matchedFields = true;
        }

        matchedFields = populateTeamRecursionValue(form, searchFieldMap, matchedFields);

        // status, priority

        if (searchFieldMap.containsKey("statusTypes")) {
            form.setStatusTypes(((String[]) searchFieldMap.get("statusTypes")));
            matchedFields = true;
        }
        if (searchFieldMap.containsKey("priorities")) {
            form.setPriorities(((String[]) searchFieldMap.get("priorities")));
            matchedFields = true;
        }

        // Fill values for fields:- assignedTo, submittedBy, inAllTextFields, inDescription, inComments, inAttachments.
        if (searchFieldMap.containsKey("assignedTo")) {
            // Saved users are kept only when their full names are among the current choices, or
            // when they are placeholders. The others are recorded for a warning, and an empty
            // result leaves the form with an empty array.
            String[] validSavedAssignedTo = getValidSavedUsers("assignedTo", assignedTo, searchFieldMap,
                    unMatchedFieldsAndValues);
            if (validSavedAssignedTo.length > 0) {
                form.setAssignedTo(validSavedAssignedTo);
                matchedFields = true;
            }
            else {
                form.setAssignedTo(new String[]{});
            }
        }

        if (searchFieldMap.containsKey("submittedBy")) {
            String[] validSavedSubmittedBy = getValidSavedUsers("submittedBy", submittedBy, searchFieldMap,
                    unMatchedFieldsAndValues);
            if (validSavedSubmittedBy.length > 0) {
                form.setSubmittedBy(validSavedSubmittedBy);
                matchedFields = true;
            }
            else {
                form.setSubmittedBy(new String[]{});
            }
        }

        if (searchFieldMap.containsKey("inAllTextFields")) {
            // Stored flags unbox as Boolean. A false flag leaves the reset default in place and
            // does not count as a match.
            boolean inAllTextFields = (Boolean) searchFieldMap.get("inAllTextFields");
            if (inAllTextFields) {
                form.setInAllTextFields(inAllTextFields);
                matchedFields = true;
            }
        }

        if (searchFieldMap.containsKey("inDescription")) {
            boolean inDescription = (Boolean) searchFieldMap.get("inDescription");
            if (inDescription) {
                form.setInDescription(inDescription);
                matchedFields = true;
            }
        }

        if (searchFieldMap.containsKey("inTitle")) {
            boolean inTitle = (Boolean) searchFieldMap.get("inTitle");
            if (inTitle) {
                form.setInTitle(inTitle);
                matchedFields = true;
            }
        }

        if (searchFieldMap.containsKey("inAttachments")) {
            boolean includeAttachments = (Boolean) searchFieldMap.get("inAttachments");
            if (includeAttachments) {
                form.setInAttachments(includeAttachments);
                matchedFields = true;
            }
        }

        if (searchFieldMap.containsKey("inComments")) {
            boolean includeComments = (Boolean) searchFieldMap.get("inComments");
            if (includeComments) {
                form.setInComments(includeComments);
                matchedFields = true;
            }
        }

        // release fields (release id actually)
        if (searchFieldMap.containsKey("reportedInRelease")) {
            // Release ids are restored unfiltered. loadSearch flags the unknown ones afterwards.
            form.setReportedInRelease(((String[]) searchFieldMap.get("reportedInRelease")));
            matchedFields = true;
        }

        if (searchFieldMap.containsKey("resolvedInRelease")) {
            form.setResolvedInRelease(((String[]) searchFieldMap.get("resolvedInRelease")));
            matchedFields = true;
        }

        // Fill values for date fields submitted and last modified
        if (searchFieldMap.containsKey("submittedDateOption")) {
            String dateOption = ((String[]) searchFieldMap.get("submittedDateOption"))[0];
            form.setSubmittedDateOption(dateOption);
            matchedFields = true;
            // The submitted date details are restored by setDateCriteria. The last-modified block
            // below applies the same rules inline.
            setDateCriteria(form, request, searchFieldMap, dateOption);
        }

        if (searchFieldMap.containsKey("lastModifiedDateOption")) {
            String dateOption = ((String[]) searchFieldMap.get("lastModifiedDateOption"))[0];
            form.setLastModifiedDateOption(dateOption);
            matchedFields = true;

            if (dateOption.equals("relativeDates")) {
                if (searchFieldMap.containsKey("lastModifiedPeriodOption")) {
                    form.setLastModifiedPeriodOption(((String[]) searchFieldMap.get("lastModifiedPeriodOption"))[0]);
                }

                if (searchFieldMap.containsKey("lastModifiedNumberOfPeriods")) {
                    form.setLastModifiedNumberOfPeriods(((String[]) searchFieldMap.get("lastModifiedNumberOfPeriods"))[0]);
                }

                if (searchFieldMap.containsKey("lastModifiedPeriods")) {
                    form.setLastModifiedPeriods(((String[]) searchFieldMap.get("lastModifiedPeriods"))[0]);
                }
            }
            else if (dateOption.equals("dateRange")) {
                if (searchFieldMap.containsKey("lastModifiedAfter")) {
                    form.setLastModifiedAfter(DateUtil.formatDisplayDate(((Date) searchFieldMap
                            .get("lastModifiedAfter")), request));
                }
                if (searchFieldMap.containsKey("lastModifiedBefore")) {
                    form.setLastModifiedBefore(DateUtil.formatDisplayDate(((Date) searchFieldMap
                            .get("lastModifiedBefore")), request));
                }
            }
        }

        // tags
        if (searchFieldMap.containsKey("ctfTagId")) {
            String[] tagIdArr = (String[]) searchFieldMap.get("ctfTagId");
            if (tagIdArr != null && tagIdArr.length > 0) {
                // Tag ids are resolved again, and ones the tag service no longer returns are
                // dropped from the form. The key alone counts as a match even when no tag
                // survives.
                this.saveTagDataFromTagIds(tagIdArr, request, form);
            }
            matchedFields = true;

        }

        // Flex fields are handled last, with the flag accumulated so far. Their result becomes the
        // final answer, and it also decides which warnings are shown.
        return populateFormFieldsFromSavedFlexFields(form, request, searchFieldMap, fieldDOMap,
                unMatchedFieldsAndValues, matchedFields);
    }

    private void setDateCriteria(SearchTrackerForm form, HttpServletRequest request,
                                 SearchOrFilterFieldMap searchFieldMap, String dateOption) {
        // Relative options restore the stored strings. Range options format the stored Dates back
        // into display strings for this request.
        if (dateOption.equals("relativeDates")) {
            if (searchFieldMap.containsKey("submittedPeriodOption")) {
                form.setSubmittedPeriodOption(((String[]) searchFieldMap.get("submittedPeriodOption"))[0]);
            }

            if (searchFieldMap.containsKey("submittedNumberOfPeriods")) {
                form.setSubmittedNumberOfPeriods(((String[]) searchFieldMap.get("submittedNumberOfPeriods"))[0]);
            }

            if (searchFieldMap.containsKey("submittedPeriods")) {
                form.setSubmittedPeriods((((String[]) searchFieldMap.get("submittedPeriods"))[0]));
            }
        }
        else if (dateOption.equals("dateRange")) {
            if (searchFieldMap.containsKey("submittedAfter")) {
                form.setSubmittedAfter(DateUtil.formatDisplayDate(((Date) searchFieldMap.get("submittedAfter")),
                        request));
            }
            if (searchFieldMap.containsKey("submittedBefore")) {
                form.setSubmittedBefore(DateUtil.formatDisplayDate(((Date) searchFieldMap.get("submittedBefore")),
                        request));
            }
        }
    }

    private boolean populatePlanningFolderRecursionValue(SearchTrackerForm form,
                                                         SearchOrFilterFieldMap searchFieldMap, boolean matchedFields) {
        // same for planning folder recursion
        if (searchFieldMap.containsKey("planningFolderRecursion")) {
            // Only a stored true sets the form and counts as a match. Otherwise the incoming flag
            // is returned unchanged.
            boolean planningFolderRecursion = (Boolean) searchFieldMap.get("planningFolderRecursion");
            if (planningFolderRecursion) {
                // populate the form
                form.setPlanningFolderRecursion(planningFolderRecursion);
                matchedFields = true;
            }
        }
        return matchedFields;
    }

    private boolean populateTeamRecursionValue(SearchTrackerForm form, SearchOrFilterFieldMap searchFieldMap,
                                               boolean matchedFields) {
        // same for team recursion
        if (searchFieldMap.containsKey("teamRecursion")) {
            // Same rule as the planning folder flag: only a stored true sets the form and counts
            // as a match.
            boolean teamRecursion = (Boolean) searchFieldMap.get("teamRecursion");
            if (teamRecursion) {
                // populate the form
                form.setTeamRecursion(teamRecursion);
                matchedFields = true;
            }
        }
        return matchedFields;
    }

    private boolean isValidPlanningFolder(String planningFolderId, String planningFolderPath) {
        // A planning folder counts as valid only when the core service can load its data by id
        // with the current session.
        try {
            getCoreService().getFolderData(new PlanningFolderKey(planningFolderId),
                    new UserSessionKey[]{getSessionKey()});
            return true;
        }
        catch (NoSuchObjectException e) {
            return false;
        }

    }

    private boolean populateFormFieldsFromSavedFlexFields(SearchTrackerForm form, HttpServletRequest request,
                                                          SearchOrFilterFieldMap searchFieldMap, Map fieldDOMap, Map unMatchedFieldsAndValues,
                                                          boolean matchedFields) {
        // Warnings collect under the "criteriaMessages" property and are saved whether or not any
        // were added.
        ActionMessages actionMessages = new ActionMessages();
        // Fill values for flex fields

        // this is used to store value keys for user searches
        Map userFieldValueMap = new HashMap();
        // User ids from every user field are gathered here so that all full names are fetched in
        // one call at the end.
        Set userIdSet = new HashSet();

        // this is only needed to figure out if a field from the saved search is not in the form, so we can alert the user.
        HashSet currentFieldNames = new HashSet();
        // Walks the current fields. Enabled ones are recorded in currentFieldNames (a date field
        // as its %to% and %fr% keys), and any field present in the stored map is restored.
        Iterator iterator = fieldDOMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            FieldDO fieldData = (FieldDO) entry.getValue();

            String fieldName = fieldData.getName();

            // don't store release in here, they have their own special handling
            if (fieldName.equals("reportedInRelease") || fieldName.equals("resolvedInRelease")) {
                // Release and assignedTo fields are skipped because they were restored earlier.
                // Their names are also in isNotFlexField, so they raise no missing-field warning.
                continue;
            }
            // assigned to has built-in selection
            else if (fieldData.getName().equals("assignedTo")) {
                continue;
            }

            // only enabled fields count as current fields
            if (!fieldData.getIsDisabled()) {
                // Date fields are the only ones with 2 values.
                if (fieldData.getFieldDisplayType().getValue().equals(FieldDisplayType.DATE.toString())) {
                    currentFieldNames.add("%to%" + fieldData.getName());
                    currentFieldNames.add("%fr%" + fieldData.getName());
                }
                else {
                    currentFieldNames.add(fieldData.getName());
                }
            }

            // only fields contained in the saved search are populated
            if (searchFieldMap.containsKey(fieldData.getName())
                    || searchFieldMap.containsKey("%to%" + fieldData.getName())
                    || searchFieldMap.containsKey("%fr%" + fieldData.getName())) {

                // Disabled fields are still restored when the stored map holds them. Only the
                // missing-field check depends on a field being enabled.
                FieldValueDO[] currentFieldValueDOs = fieldData.getFieldValues();

                if (fieldData.getFieldDisplayType().getValue().equals(FieldDisplayType.DROPDOWN.getValue())
                        || fieldData.getFieldDisplayType().getValue().equals(FieldDisplayType.MULTISELECT.getValue())) {
                    // we need to remove values that should not be added because they are either inactive or non-existent
                    // and store those remaining in a list
                    HashSet savedSearchFieldValueSet = new HashSet(Arrays
                            .asList(((String[]) searchFieldMap.get(fieldData.getName()))));
                    ArrayList validSavedSearchFieldValues = new ArrayList();

                    // search for "Any" string
                    if (savedSearchFieldValueSet.remove(ANY_VALUE_ID)) {
                        // A stored "any" is kept first, ahead of the matched value ids.
                        validSavedSearchFieldValues.add(ANY_VALUE_ID);
                    }

                    for (int i = 0; i < currentFieldValueDOs.length; i++) {
                        FieldValueDO fieldValueDO = currentFieldValueDOs[i];
                        if (savedSearchFieldValueSet.remove(fieldValueDO.getValue())) {
                            validSavedSearchFieldValues.add(fieldValueDO.getId().getGuid());
                        }
                    }
                    // everything left in savedSearchValue set is either a non-active selection
                    // or a non-selection value
                    // we will tell the user this
                    if (savedSearchFieldValueSet.size() > 0) {
                        // Only labels left unmatched are recorded, keyed by field name, for the
                        // value warning.
                        unMatchedFieldsAndValues.put(fieldData.getName(), savedSearchFieldValueSet);
                    }

                    // The selection is set even when nothing matched, so the field shows no
                    // choice.
                    form.setFieldSelections((fieldData.getId()).toString(),
                            (String[]) validSavedSearchFieldValues.toArray(new String[0]));

                    if (validSavedSearchFieldValues.size() > 0) {
                        matchedFields = true;
                    }

                }
                else if (fieldData.getFieldDisplayType().getValue().equals(FieldDisplayType.USER.getValue())) {

                    // The stored user ids are joined back with commas, including empty entries.
                    // Only non-empty ids become UserKeys and are added to the shared id set.
                    String[] savedSearchUserValues = ((String[]) searchFieldMap.get(fieldData.getName()));
                    ArrayList userKeyArray = new ArrayList();
                    StringBuilder userIds = new StringBuilder();
                    StringBuffer validSavedSearchUserValues = new StringBuffer();

                    // loop over the array of saved userIds
                    for (int i = 0; i < savedSearchUserValues.length; i++) {
                        // build up a string of all of them in case they'll go to the form that way
                        validSavedSearchUserValues.append(savedSearchUserValues[i]);

                        // only append a comma if it isn't the last one
                        if (i != savedSearchUserValues.length - 1)
                            validSavedSearchUserValues.append(",");

                        if(!StringUtil.isEmpty(savedSearchUserValues[i])) {
                            userKeyArray.add(new UserKey(savedSearchUserValues[i]));
                            userIdSet.add(savedSearchUserValues[i]);
                            userIds.append(savedSearchUserValues[i]);
                            userIds.append(",");
                        }
                    }

                    // The UserKeys are stored per field id and exposed later as userFieldValueMap.
                    userFieldValueMap.put(fieldData.getId().toString(), userKeyArray.toArray(new UserKey[]{}));

                    //joining as comma separated values.
                    String searchUserIds = (userIds.length() > 0)
                            ? userIds.substring(0, userIds.length() - 1) : "";

                    // store the comma separated userIds
                    request.setAttribute("searchTrackerUserIDs", searchUserIds);

                    // this string is a comma separated list of strings
                    form.setFieldSelections(fieldData.getId().toString(), new String[]{validSavedSearchUserValues.toString()});

                    // Any non-empty joined text counts as a match: [""] gives "" with no match,
                    // while ["u1",""] gives "u1," and matches.
                    if(!"".equals(validSavedSearchUserValues.toString())) {
                        matchedFields = true;
                    }

                }
                else if (fieldData.getFieldDisplayType().equals(FieldDisplayType.DATE)) {
                    // date field has two values
                    if (searchFieldMap.containsKey("%to%" + fieldData.getName())) {
                        // Each stored end is formatted back to a display date, and either end
                        // alone counts as a match.
                        form.setDateFieldRangeTo((fieldData.getId()).toString(), DateUtil
                                .formatDisplayDate(((Date) searchFieldMap.get("%to%" + fieldData.getName())), request));
                        matchedFields = true;
                    }
                    if (searchFieldMap.containsKey("%fr%" + fieldData.getName())) {
                        form.setDateFieldRangeFrom((fieldData.getId()).toString(), DateUtil.formatDisplayDate(
                                ((Date) searchFieldMap.get("%fr%" + fieldData.getName())), request));
                        matchedFields = true;
                    }
                }
            }
        }

        if (!matchedFields) {
            // When nothing at all matched, an error message is queued instead of the warning
            // header.
            SessionMessages.addSessionMessage(request, "error.search.tracker.no_matched_saved_search_fields_or_values");
        }

        // A removed date field is reported once through its %fr% key, and those reports come after
        // the other missing fields. For example, stored %fr%dueDate and %to%dueDate with dueDate
        // gone give one warning for "dueDate".
        ArrayList fromDateField = new ArrayList();

        // loop through the searchFieldMap (which contains the saved search) and see if anything in there
        // is NOT inside the list of current field names.
        iterator = searchFieldMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            // ignore built-in parameters and fields that are in currentFieldNames
            if (isNotFlexField((String) entry.getKey()) || currentFieldNames.contains(entry.getKey())) {
                continue;
            }

            // if we are here then the saved search contains a field that is not in the current field names list
            String fieldName = entry.getKey().toString();

            // The %fr% prefix is stripped so the warning names the field itself.
            if (fieldName.startsWith("%fr%")) {
                fromDateField.add(fieldName.replaceFirst("%fr%", ""));
                continue;
            }

            // '%to%' date keys and the recursion flags get no message of their own
            else if (fieldName.startsWith("%to%") || fieldName.equals("planningFolderRecursion") || fieldName.equals("teamRecursion")) {
                continue;
            }

            // Any other stored key without a matching enabled field gets a missing-field warning.
            addMessageForMismatchFieldCriteria(actionMessages, fieldName);
        }

        // The deferred date fields are reported here, after the loop.
        for (int i = 0; i < fromDateField.size(); i++) {
            addMessageForMismatchFieldCriteria(actionMessages, (String) fromDateField.get(i));
        }

        // this code effectively prints out the set of any values missing when it's a dropdown or multiselect-type field.
        iterator = unMatchedFieldsAndValues.entrySet().iterator();
        // The unmatched values are a set whose toString is "[a, b]", and the outer brackets are
        // cut off to give "a, b".
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String values = entry.getValue().toString();
            addMessageForMismatchFieldValueCriteria(actionMessages, entry.getKey().toString(),
                    values.substring(1, values.length() - 1));
        }

        // Full names for all collected user ids are fetched in one call.
        Map userIdToFullNameMap = getUserService().getUserIdToFullnameMap((String[]) userIdSet.toArray(new String[]{}),
                new UserSessionKey[]{getSessionKey()});

        request.setAttribute("userIdToFullNameMap", userIdToFullNameMap);
        request.setAttribute("userFieldValueMap", userFieldValueMap);

        //set a warning in session scope when some fields or values of the saved search did not match
        if (matchedFields && !actionMessages.isEmpty()) {
            SessionMessages.addSessionMessage(request, "warning.search.tracker.unmatched_field_or_values.top");
        }
        // The warnings are saved even when empty.
        saveMessages(request, actionMessages);
        return matchedFields;
    }

    private boolean isNotFlexField(String fieldName) {
        // Matches the fixed keys that populateSavedSearchFieldValuesMap writes for built-in
        // criteria. The recursion flags are not listed, and the caller skips them separately.
        if (fieldName.equals("artifactId") || fieldName.equals("assignedTo") || fieldName.equals("inAllTextFields") ||
                fieldName.equals("planningFolderId") || fieldName.equals("team") || fieldName.equals("planningFolderPath") ||
                fieldName.equals("inDescription") || fieldName.equals("inTitle") || fieldName.equals("inAttachments") ||
                fieldName.equals("inComments") || fieldName.equals("lastModifiedAfter") ||
                fieldName.equals("lastModifiedBefore") || fieldName.equals("searchText") ||
                fieldName.equals("submittedBy") || fieldName.equals("submittedAfter") ||
                fieldName.equals("submittedBefore") || fieldName.equals("priorities") ||
                fieldName.equals("statusTypes") || fieldName.equals("submittedPeriodOption") ||
                fieldName.equals("lastModifiedPeriodOption") || fieldName.equals("submittedPeriods") ||
                fieldName.equals("lastModifiedPeriods") || fieldName.equals("submittedNumberOfPeriods") ||
                fieldName.equals("lastModifiedNumberOfPeriods") || fieldName.equals("submittedDateOption") ||
                fieldName.equals("lastModifiedDateOption") || fieldName.equals("reportedInRelease") ||
                fieldName.equals("resolvedInRelease") || fieldName.equals("ctfTagId")) {
            return true;
        }
        return false;
    }

    // for each value in the list from the saved search, check if it is in allowed list or not
    // if it is, add it to validSavedUsers.  If not, add it to the other list
    private String[] getValidSavedUsers(String fieldName, DataList validUserList,
                                        SearchOrFilterFieldMap searchFieldMap, Map unMatchedFieldsAndValues) {
        // Saved names are compared by full name against the allowed list, not by username.
        // Placeholders any, me and nobody are kept without lookup. A username whose user's full
        // name matches any allowed member counts as valid.
        String[] allSavedUsers = (String[]) searchFieldMap.get(fieldName);
        // The full names line up by index with the saved names, and placeholders have null
        // entries.
        String[] allSavedUsersFullNames = convertUserNamesToFullNames(allSavedUsers);
        // go from array of UserRow to array of fullnames
        HashSet allowedUserFullNameList = new HashSet();

        // Each entry of the list must be a UserRow.
        for (int i = 0; i < validUserList.size(); i++) {
            allowedUserFullNameList.add(((UserRow) validUserList.get(i)).getFullName());
        }

        ArrayList validSavedUsers = new ArrayList();
        HashSet inValidSavedUsers = new HashSet();

        for (int i = 0; i < allSavedUsers.length; i++) {
            // A saved name passes through its full name or by being a placeholder, and the others
            // are collected as unmatched.
            if (allowedUserFullNameList.contains(allSavedUsersFullNames[i]) || allSavedUsers[i].equals(ANY_VALUE_ID) ||
                    allSavedUsers[i].equals("me") || allSavedUsers[i].equals("nobody")) {
                validSavedUsers.add(allSavedUsers[i]);
            }
            else {
                inValidSavedUsers.add(allSavedUsers[i]);
            }
        }

        // Unmatched names are recorded only when there are some, under the criterion's key.
        if (inValidSavedUsers.size() > 0) {
            unMatchedFieldsAndValues.put(fieldName, inValidSavedUsers);
        }
        return (String[]) validSavedUsers.toArray(new String[0]);
    }

    @Override
    protected boolean isHistoryEnabledAction() {
        // Answers true to the base class's history hook.
        return true;
    }

    private Set getDefaultColumnsSet() {
        // Returns a new set on each call, so performSearch can add tag and release columns to it.
        Set columns = new HashSet();
        columns.add("priority");
        columns.add("id");
        columns.add("assignedToFullname");
        // set team titles as well
        columns.add("teamTitle");
        columns.add("submittedByFullname");
        columns.add("status");
        columns.add("category");
        columns.add("monitoringUserId");
        columns.add("projectTitle");
        columns.add("projectId");
        columns.add("folderId");
        columns.add("folderTitle");
        columns.add("projectPathString");

        return columns;
    }

    private Set getPreferredColumnsSet(HttpServletRequest request) {
        // retains the order provided by the collection
        Set columns = new LinkedHashSet();
        Collection preferredColumns = (Collection) request.getAttribute("preferredColumns");
        if (preferredColumns != null) {
            for (Object column : preferredColumns)
                columns.add(column);
        }
        return columns;
    }

    private boolean hasSearchId(HttpServletRequest request) {
        // Either parameter being non-empty counts as a saved search id.
        return !StringUtil.isEmpty(request.getParameter("objid"))
                || !StringUtil.isEmpty(request.getParameter("selectedSearchId"));
    }

    private String getSearchId(HttpServletRequest request) {
        // If the request is from routing service, objid parameter is used. Otherwise, if from selection list in the jsp page, then 'selectedSearchId' is used for identify the search id
        String searchId = request.getParameter("objid");
        if (searchId == null) {
            // fall back to the selection list parameter
            searchId = request.getParameter("selectedSearchId");
        }

        return searchId;
    }

    private void addMessageForMismatchFieldCriteria(ActionMessages actionMessages, String fieldName) {
        // The field name is the message argument, under the "criteriaMessages" property.
        actionMessages.add("criteriaMessages", new ActionMessage(
                "warning.search.tracker.unmatched_field.search_criteria", fieldName));
    }

    private void addMessageForMismatchFieldValueCriteria(ActionMessages actionMessages, String fieldName,
                                                         String fieldValues) {
        // The field name and the comma-joined unmatched values are the two message arguments.
        actionMessages.add("criteriaMessages", new ActionMessage(
                "warning.search.tracker.unmatched_values.search_criteria", new Object[]{fieldName, fieldValues}));
    }

    private SearchOrFilterFieldMap storeSearchFieldsFromForm(HttpServletRequest request, SearchTrackerForm form,
                                                             Map fieldMap, Map fieldDOMap) {
        // Stores the form's criteria in a session map under a new random id. The id is exposed as
        // requestId so a later request can find the criteria.
        HttpSession session = request.getSession();
        // The key is a 50-character random string generated fresh on each call.
        String requestId = SfRequestUtils.generateRandomString(50);
        Map searchFieldsMap = new HashMap();
        // One map per session is created on first use and reused after that. Each call adds an
        // entry, and none is removed here.
        if (session.getAttribute("searchFieldValueMap") != null) {
            searchFieldsMap = (Map) session.getAttribute("searchFieldValueMap");
        }

        SearchOrFilterFieldMap searchOrFilterFieldMap = populateSavedSearchFieldValuesMap(form, request, fieldMap,
                fieldDOMap);

        // The map is set on the session again after the entry is added.
        searchFieldsMap.put(requestId, searchOrFilterFieldMap);
        session.setAttribute("searchFieldValueMap", searchFieldsMap);
        // put key in request scope, the map itself stays in the session
        request.setAttribute("requestId", requestId);

        return searchOrFilterFieldMap;
    }

    private void saveTagDataFromTagIds(String[] tagIdArr, HttpServletRequest request, SearchTrackerForm form) {
        // Duplicate ids collapse in the set before the lookup.
        Set<String> tagIdSet = new HashSet<String>(Arrays.asList(tagIdArr));
        TagService tagService = ServiceUtil.getTagService();

        // The tag service returns only tags it knows for this project. If none are known, tagData
        // and the form's tags are left unchanged.
        Map<String, Tag> tagIdObjectMap = tagService.getTagIdObjectMap(tagIdSet, this.getProjectKey().getGuid(),
                new String[]{this.getSessionKey().getGuid()});
        if (tagIdObjectMap.size() > 0) {
            // then there are tags left, let javascript load them.
            List<String> validTagIds = new ArrayList<String>();
            JSONArray tagsArray = new JSONArray();

            // Each tag becomes an id and name JSON object, in the order the service's map yields
            // them.
            for (Tag tag : tagIdObjectMap.values()) {
                JSONObject tagJson = new JSONObject();
                tagJson.put("id", tag.getId());
                tagJson.put("name", tag.getName());
                tagsArray.add(tagJson);

                // The valid ids replace the form's tags after the loop, so unknown ids drop out of
                // later filtering and saving.
                validTagIds.add(tag.getId());
            }

            // now make this string -- need to set it on form too
            String tagsJson = tagsArray.toJSONString();

            // The JSON text is HTML-escaped before being exposed as tagData.
            request.setAttribute("tagData", StringEscapeUtils.escapeHtml(tagsJson));
            // set the valid tag ids on the form too
            form.setTags(validTagIds.toArray(new String[validTagIds.size()]));
        }
    }

}
