/*
 * Shows one tracker artifact and, when the form is submitted with Save or SaveAndView, checks and
 * stores the user's edits before forwarding or showing the page again. protectedExecute runs in a
 * fixed order: a tracker-lock check, loading the artifact, setting up the status field and
 * required fields, an optional save through saveArtifactData, and then filling request attributes
 * for the "view" forward. The helpers pass data to each other through request attributes such as
 * "reqFieldsMap", "statusFieldValueToClass", "fieldsMap", "artifactDO" and "fromTaskboard", so a
 * helper only works after the step that stores what it reads. A failed save adds messages and
 * returns null, so the same request goes on to show the page again with the submitted values.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.tag.service.TagService;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.Encoder;
import com.jalvinex.sf.client.util.FieldUtil;
import com.jalvinex.sf.client.util.ListNavigation;
import com.jalvinex.sf.client.util.ObjectUtil;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.SmartReturnManager;
import com.jalvinex.sf.client.util.TagUtil;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.configuration.AppConfiguration;
import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;
import com.jalvinex.sf.common.team.TeamUtil;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.common.wiki.parser.TextParserUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FolderLayoutDO;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.frs.PackageDO;
import com.jalvinex.sf.server.services.frs.ReleaseDO;
import com.jalvinex.sf.server.services.frs.ReleaseListFilter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactFieldRequiredException;
import com.jalvinex.sf.server.services.tracker.DependencyViolationException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.services.tracker.TeamAssignmentRuleViolationException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.ReleaseType;
import com.jalvinex.sf.server.types.SfMainApplication;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * UI Action for viewing an artifact
 */
public class ViewArtifactAction extends AbstractAction
{
	/**
	 * Submit-value names for monitoring requests; this class does not read them.
	 */
	public static final String FORM_MONITOR = "Monitor";
	public static final String FORM_UNMONITOR ="Unmonitor";
	/**
	 * Request attribute name under which protectedExecute stores the artifact's dependency
	 * relationship count.
	 */
	public static final String DEPENDENCIES_COUNT = "dependenciesCount";
	/**
	 * Marker value compared with the submitted reported and resolved release paths; when it is
	 * submitted, setFileReleases leaves that release on the artifact unchanged.
	 */
	public static final String UNKNOWN_RELEASE = "--unknown--";
	
	
    /**
     * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(org.apache.struts.action.ActionMapping,
     *      org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping,
                                          ActionForm actionForm,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
            throws VersionMismatchException, NoSuchObjectException, RBACPermissionDeniedException, IOException, PermissionDeniedException, InvalidTagException
    {
    	// Collects field errors from processFieldsMap, checkAllRequiredFields and the save; they
    	// reach the page only where saveErrors is called, in setEditPermissionFlags or the
    	// transition and abort-event handlers.
    	ActionErrors errors = new ActionErrors();    	
    	TrackerService tracker = ServiceUtil.getTrackerService();
    	FieldService fieldService = ServiceUtil.getFieldService();
    	ProjectPath projectPath = getProjectPath();
    	FolderPath appFolder = TrackerApplication.getApplicationFolder(projectPath);    	
    	// The tracker application folder's key only serves as the key for the saved "artfView"
    	// view preference on the next line.
    	FolderKey appFolderKey = getCoreService().getFolderKey(appFolder,new UserSessionKey[] {getSessionKey()});
    	TrackerUtil.saveTrackerViewPreference(request, "artfView",appFolderKey.getGuid());
    	ViewArtifactForm form = (ViewArtifactForm)actionForm;
        UserSessionKey sessionKey = getSessionKey();
        request.setAttribute("prohibitedFileTypes", AppConfiguration.PROHIBITED_FILE_TYPES.getValue());
        // Sets returnUrlKey and cancelQuerystring from request parameters; setBoardAttribute on
        // the next lines may overwrite both, so this call has to come first.
        populateReturnAndCancelURL(request);
        // Only the exact string "true" counts, so any other value of either parameter leaves the
        // board handling off.
        if("true".equals(request.getParameter("fromTaskboard")) || "true".equals(request.getParameter("fromKanbanboard"))) {
        	setBoardAttribute(request);
        }
        populateAttachmentURL(request, (ArtifactKey) getItemKey());
        if ("dependencies".equals(getSelectedTab())) {
          // Only the dependencies tab gets a smart-return key for links that lead away from it and
          // back.
          request.setAttribute("followUrlKey", generateEntryForSmartReturn(request));
        }
      
		TrackerKey trackerKey = (TrackerKey) getFolderKey();
		
        // The lock check comes before the artifact is loaded, so a locked tracker goes straight to
        // the "locked" forward with the tracker guid and lock info, and none of the later
        // attributes are computed.
        LockInfo lockInfo = tracker.getTrackerLockInfo(trackerKey, new UserSessionKey[] {sessionKey});
		if (lockInfo != null) {
			request.setAttribute("guid", trackerKey.getGuid());
		    request.setAttribute("lockInfo", lockInfo);		    
		    return findForward(actionMapping, "locked");
		}        
        ArtifactDO artifactDO = tracker.getArtifactData((ArtifactKey) getItemKey(),new UserSessionKey[] {sessionKey});
        // The status stored on the artifact, kept before any submitted edit, is used to find the
        // current status field value key.
        String originalStatus = artifactDO.getStatus();
        setActionPageTitle(request,artifactDO);
        try
		{
			// An unknown status value is rethrown as NoSuchObjectException, so a status that does
			// not resolve is treated like a missing object.
			FieldValueKey statusValueKey = fieldService.getFieldValueKey(trackerKey, "status", originalStatus, new UserSessionKey[] { getSessionKey() });
			boolean hasEditPermission = AccessControl.hasPermission(request, ArtifactType.CATEGORY_EDIT.EDIT );
			// This sets the status and required-field request attributes that saveArtifactData
			// later reads as "reqFieldsMap" and "statusFieldValueToClass", so it must run before
			// any save.
			setupStatusFieldValueAndRequiredFields(request, trackerKey, statusValueKey, hasEditPermission);
		}
		catch (InvalidFieldValueException e)
		{
			throw new NoSuchObjectException(e.getMessage(), e);
		}
		
		// The full field list of the artifact's folder drives both required-field checks and
		// pattern validation; the same array goes to saveArtifactData and processFieldsMap.
		FieldDO[] fields = fieldService.getAllFieldsWithNulls(artifactDO.getFolderId(), new UserSessionKey[] { getSessionKey() });
		AccessControl.populatePermissionMap(request, ArtifactType.CATEGORY_EDIT.EDIT );		
		setAdditionalNavigationParams(request);
		PlanningFolderKey planningFolderKey = artifactDO.getPlanningFolderId();
		TeamKey teamKey = artifactDO.getTeamId();
		// Filled after a successful save that does not leave the request; nothing later in this
		// method reads it.
		Map userIdToFullNameMap = null;
		boolean isEditOperation = false;
		// Tag details come from the stored tags here; saveArtifactData calls this again on a
		// failed save so the page shows the submitted tags.
		TagUtil.filterValidTagIdsAndSetTagDetails(request, artifactDO.getProjectId().getGuid(), artifactDO.getTagIds(), getSessionKey());
		
		if (isSubmitted())
		{
			// Any other submit value skips saving but still takes the planning folder and team
			// below from the form.
			if(getSubmittedValue().equals("Save") || getSubmittedValue().equals("SaveAndView"))
			{
				requireUserLoggedIn();
				// Saving changes the artifact, so it needs the artifact's edit permission.
				AccessControl.checkPermission(request, ArtifactType.CATEGORY_EDIT.EDIT);
				// Marks that saveArtifactData owns the processFieldsMap call, so the view-only
				// call further down is skipped.
				isEditOperation = true;				
				// A LinkedHashSet keeps the first-seen order and drops repeats; for example
				// "t1,t2,t1" becomes [t1, t2]. A missing or blank parameter leaves the set empty,
				// which clears the artifact's tags.
				Set<String> tagIds = new LinkedHashSet<String>();
				String tagListStr = request.getParameter("selectedTagIds");
				if(tagListStr != null && tagListStr.trim().length() > 0) {
					String[] tagIdArr = tagListStr.split(",");
					if(tagIdArr != null && tagIdArr.length > 0) {
						for (String tagId : tagIdArr) {
							tagIds.add(tagId);
						}
					}
				}
				artifactDO.setTagIds(tagIds);
				ActionForward forward = saveArtifactData(sessionKey,
                actionMapping, request, errors, artifactDO, fields, form, response);
				// A non-null forward means the save finished or a release-path error sent the user
				// on, so the rest of the view setup is skipped.
				if (forward != null) return forward;
				userIdToFullNameMap = tracker.getUserIdToFullnameMap(artifactDO.getFlexFields(), new UserSessionKey[] { getSessionKey() });
			}
			// After a submit the planning folder and team come from the form rather than the
			// stored artifact, so a failed save shows the user's choices again; an empty form
			// value shows none.
			if(!StringUtil.isEmpty(form.getPlanningFolder())){
				planningFolderKey = new PlanningFolderKey(form.getPlanningFolder());
			}else{
				planningFolderKey = null;
			}		
			if(!StringUtil.isEmpty(form.getTeam())){
				teamKey = new TeamKey(form.getTeam());
			}else{
				teamKey = null;
			}			
		}
		else
		{
			// A plain view starts from a reset form, and "checkRequiredEmpty" tells the page to
			// flag required fields that are still empty.
			form.reset(actionMapping, request);     
			request.setAttribute("checkRequiredEmpty",true);
		}
		
		if (!isEditOperation) {
			// View-only pass: validation runs on the stored values with no original map and
			// addFVErrors false, so it only fills "fieldsMap" and the per-field validation flags
			// and adds no errors.
			processFieldsMap(request, errors, sessionKey, fields, null, artifactDO.getFlexFields(), false, true, false);
		}
		
		try {
	        UserDO currentUser = getUserService().getUserData(artifactDO.getAssignedTo(), new UserSessionKey[] {getSessionKey() });
	        UserDO nobodyUserData = getUserService().getNobodyUserData(new UserSessionKey[] {getSessionKey() });
	        // The permission checked is the assignee's edit permission on this artifact, not the
	        // current user's; it decides whether the lost-permission note is added.
	        boolean hasEditPermission = getAccessControlService().hasPermission(currentUser.getUsername(),getProjectPath(), ArtifactType.CATEGORY_EDIT.EDIT,new ArtifactKey(artifactDO.getId() .getGuid()), new UserSessionKey[] {sessionKey });
	        request.setAttribute("assignedToUserId", currentUser.key().getGuid());
	        // The full name is escaped for JavaScript and then HTML-encoded before it is stored.
	        String assignedToUserName = Encoder.encodeHtml(StringEscapeUtils.escapeJavaScript(currentUser.getFullName()));
	        // Compares guids with the nobody user, so an unassigned artifact shows "None" whatever
	        // that user's name is.
	        if (currentUser.key().getGuid().equals(nobodyUserData.getId().getGuid())) {
	        	request.setAttribute("assignedToUserName", "None");
	        }
	        else {
	        	// An assignee who can edit, or whose status is "Disabled", is shown by name only;
	        	// an active assignee without edit permission gets the localized lost-permissions
	        	// text appended.
	        	if (hasEditPermission || "Disabled".equals(currentUser.getStatus().getValue())) {	        		
	        		request.setAttribute("assignedToUserName", assignedToUserName);
	        	}
	            else {	                
	                if(!"Disabled".equals(currentUser.getStatus().getValue())) {
		                String lostPermissionMsg = Localizer.getLocalizedApplicationString("common.lost_permissions", "common", RequestUtil.getUserLocale(request));
		            	request.setAttribute("assignedToUserName", assignedToUserName + " " + lostPermissionMsg);
	                }	                
	            }
	        }
	        String nobodyUserId = nobodyUserData.key().getGuid();
	        request.setAttribute("nobodyUserId", nobodyUserId);
		}
	    catch (InvalidUsernameException e)
	    {
	    	// A stored assignee that no longer resolves is treated as a system error, while the
	    	// same lookup further down falls back to an empty name.
	    	throw new SfSystemException(e);
	    }
        // setEditPermissionFlags, through prepareListsForEdit, reads this attribute back, so it
        // must be set before that call.
        request.setAttribute("artifactDO", artifactDO);		     
        form.setAutosumming(artifactDO.getAutosumming());
        form.setAutoSummingPoints(artifactDO.getAutoSummingPoints());

		FolderPath planningFolderPath = null;
		String selectedPathString;
		// With a planning folder the selected path is its folder path; without one it is the
		// project path, so the picker always has a starting point.
		if (planningFolderKey != null)
		{
			planningFolderPath = getCoreService().getFolderPath(planningFolderKey,new UserSessionKey[] {getSessionKey()});
			selectedPathString = planningFolderPath.getPathString();
		}
		else
		{
			selectedPathString = getProjectPath().getProjectPathString();
		}
		// Gets a null path when no planning folder is chosen.
		String[] planningFolderDisplay = PlanningFolderUtil.generateNewPfPathForDisplay(sessionKey, planningFolderPath);
		request.setAttribute("planningFolderDisplay", planningFolderDisplay);
		request.setAttribute("selectedPathString", selectedPathString);
		request.setAttribute("noneDisplayValue", MessageUtil.renderString(request, SfMainApplication.getName(), "value.none"));
		TeamService teamService = ServiceUtil.getTeamService();
		Iterable<Team> teamList = null;
		try
		{
			// If the project lookup fails or permission is denied, teamList stays null and is
			// passed on as is.
			teamList = teamService.getTeams(RequestUtil.getProjectKey(request).getGuid(), new String[]{sessionKey.getGuid()});
		} 
		catch (InvalidProjectException e)
		{
		} 
		catch (PermissionDeniedException e)
		{
		}
		// teamKey is either the stored team or, after a submit, the form's team, which may be
		// null.
		TeamUtil.populateTeamDataFromDB(request, teamKey, getProjectPath().getProjectPathString(), teamList, sessionKey.getGuid());
		FolderDO trackerDO = getCoreService().getFolderData(trackerKey, new UserSessionKey[] { sessionKey });
		request.setAttribute("trackerData", trackerDO);
        try
        {
            // A creator who can no longer be found is shown with an empty full name instead of
            // failing the page.
            UserDO createdBy =  getUserService().getUserData(artifactDO.getCreatedBy(), new UserSessionKey[] { getSessionKey() });
            request.setAttribute("createdByFullName", createdBy.getFullName());
        }
        catch (InvalidUsernameException e1)
        {
        	request.setAttribute("createdByFullName", "");
		}
        try 
        {
            // Same fallback for the assignee's full name: an empty string when the user cannot be
            // found.
            UserDO assignedTo =  getUserService().getUserData(artifactDO.getAssignedTo(), new UserSessionKey[] { getSessionKey() });
            request.setAttribute("assignedToFullName", assignedTo.getFullName());
        }
        catch (InvalidUsernameException e1)
        {
        	request.setAttribute("assignedToFullName", "");
        }
        // Builds the user details for every user-type flex field of the artifact.
        setSelectedUserFlexValues(artifactDO, request);
        // The layout becomes [fieldName, label] pairs; when the first entry is a section
        // separator, the page is told that the layout opens with a section.
        ArrayList fieldNameList = this.getFieldNameList(ServiceUtil.getFolderLayoutService().getFolderLayout(artifactDO.getFolderId(),new UserSessionKey[] {getSessionKey() }));
        if ("sectionSeparator".equals(((String[]) fieldNameList.get(0))[0]) ){
        	request.setAttribute("hasSectionFirst", true);
        }
        // This map is stored by processFieldsMap, either in the view-only call above or in the
        // save path, and holds FieldDO objects by field name.
        HashMap fieldsMap = (HashMap) request.getAttribute("fieldsMap");
        setFormFlexFields(request, form, artifactDO, fieldsMap);
        
        request.setAttribute("fieldNameList",fieldNameList);
        request.setAttribute("fieldLayout", new FieldLayout(ServiceUtil .getFolderLayoutService() .getFolderLayout(artifactDO .getFolderId(), new UserSessionKey[]{getSessionKey()})));
        ListNavigation.prepareNavigationLinks(request);
        // Chooses the edit or read-only release lists and the edit and comment flags; it also
        // saves the collected errors when the user can edit.
        setEditPermissionFlags(request,errors,artifactDO);
        request.setAttribute("hasCreatePermission", AccessControl.hasPermission(request, TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT));
        ObjectUtil.setAttachmentAndAssociationCounts(request, artifactDO.getId());
        int dependencyCount = 0;
    	// Counts only relationships of type "ArtifactDependency", stored under DEPENDENCIES_COUNT
    	// for the dependencies tab.
    	dependencyCount = ServiceUtil.getRelationshipService().getRelationshipCount(artifactDO.key(),"ArtifactDependency",new UserSessionKey[] { sessionKey });  
    	request.setAttribute(ViewArtifactAction.DEPENDENCIES_COUNT, new Integer(dependencyCount));
        request.setAttribute("fromViewAction", "true");
        request.setAttribute("showPrint", "true");
        request.setAttribute("maxTextSize", ArtifactConstants.MAX_TEXT_SIZE);
        return actionMapping.findForward("view");
    }

	/**
	 * Copies each field's stored value into the form by display type. User fields become
	 * comma-joined guids, for example keys g1 and g2 give "g1,g2". Date fields take the first date
	 * formatted for the user, and multiselect fields copy the whole array. Other types take the
	 * first value only if the form holds nothing yet, so submitted values survive a failed save. A
	 * dropdown submitted empty, or a dependent dropdown with no stored value, has its artifact
	 * value and its parent's blanked through updateFlexFields.
	 */
	private void setFormFlexFields(HttpServletRequest request,ViewArtifactForm form, ArtifactDO artifactDO, HashMap fieldsMap)
	{
		Iterator iterator = fieldsMap.values().iterator();
        
        while(iterator.hasNext()){
        	FieldDO fieldDO = (FieldDO) iterator.next();
        	Object[] values = artifactDO.getFlexFields().get(fieldDO.getName());
        	String guid = fieldDO.getId().getGuid();
        	
        	if(fieldDO.getFieldDisplayType().equals(FieldDisplayType.USER)){
        		if(values != null && values.length > 0 ){
        			StringBuffer userGuids = new StringBuffer();
        			for (int i = 0; i < values.length; i++)
					{
						if(i != 0) userGuids.append(",");
						userGuids.append(((UserKey)values[i]).getGuid());
					}
        			
        			form.setFlexFieldValue(guid, userGuids.toString());
        		}
        		else 
        			form.setFlexFieldValue(guid,null);
        	}else if(fieldDO.getFieldDisplayType().equals(FieldDisplayType.DATE)){
        		// An empty date array leaves the form value as it was.
        		Date[] dateValues = (Date[]) values;
        		if(dateValues != null && dateValues.length > 0 )
        			form.setFlexFieldValue(guid,DateUtil.formatDisplayDate(dateValues[0], request));
        	}else if(!fieldDO.getFieldDisplayType().equals(FieldDisplayType.MULTISELECT)){
        		if(values != null && values.length > 0 ) {        			
        			// Only on a submit, when the first submitted dropdown value is empty: the form
        			// value is cleared and the stored value is blanked so the page does not show
        			// the old choice.
        			if(fieldDO.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN) && isSubmitted() && form.getFlexFields(guid)!= null && form.getFlexFields(guid).length > 0 && form.getFlexFields(guid)[0].isEmpty()){
        				form.setFlexFieldValue(guid,null);
        				artifactDO.setFlexFields(updateFlexFields(artifactDO.getFlexFields(), fieldDO));
        			}else{
        				if (form.getFlexFields(guid) == null)
        					form.setFlexFieldValue(guid,(String)values[0]);
        			}        			
        		}else{
        			// A dropdown with a parent field and no stored value at all gets its value and
        			// its parent's set to an empty string; any other empty field has its form
        			// value cleared.
        			if(values == null && fieldDO.getParentField() != null && fieldDO.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN)) {
        				artifactDO.setFlexFields(updateFlexFields(artifactDO.getFlexFields(), fieldDO));
        			}else{
        				form.setFlexFieldValue(guid, null);
        			}
        		}
        	}else{
       			form.setFlexFields(guid,(String[])values);
        	}
        }
	}
    
    /**
     * Builds a map from each user-type flex field name to the list of its selected users, fetched
     * with one listUsersByIds call per field. A field counts as user-type when its value array is
     * a UserKey[], and other fields are skipped. The map is stored as "selectedUserDetails"; it is
     * empty when no such field exists.
     */
    static void setSelectedUserFlexValues(ArtifactDO artifactDO, HttpServletRequest request)
    {
        ValueMap flexFields = artifactDO.getFlexFields();

        Map<String, UserList> userFlexDetails = new HashMap<String, UserList>();

        for (Iterator iter = flexFields.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iter.next();
            Object[] values = ((Object[])entry.getValue());
            // check whether the flex field is of user flex type
            if (values instanceof UserKey[])
            {
                String userFlexFieldName = entry.getKey().toString();
                String[] userKeys = new String[values.length];
                for (int i=0 ; i< values.length; i++)
                {
                	UserKey userKey = (UserKey)values[i];
                	userKeys[i] = userKey.getGuid();
                }                               
                UserList userList = getUserService().listUsersByIds(userKeys, new UserSessionKey[] { getSessionKey() });
                userFlexDetails.put(userFlexFieldName, userList);
            }
        }
        request.setAttribute("selectedUserDetails", userFlexDetails);
    }

	/**
	 * Sets the field, and its parent field if it has one, to an empty string in the given map and
	 * returns that same map, so changes show directly on the artifact's flex fields.
	 */
	private ValueMap updateFlexFields(ValueMap currentArtifactFlexFieldsMap, FieldDO fieldDO) {
		if (fieldDO.getParentField() != null)
			currentArtifactFlexFieldsMap.put(fieldDO.getParentField().getName(), "");
		currentArtifactFlexFieldsMap.put(fieldDO.getName(), "");
		return currentArtifactFlexFieldsMap;
	}
    
    /**
     * Applies the submitted form to artifactDO and stores it. A non-null return ends
     * protectedExecute with a forward; null means either validation errors or a handled failure,
     * after which the view is shown again with messages. Fields are copied only when the form
     * carries an assigned user, and the service call runs only when no errors were collected.
     * Release-path failures that mention "/frs." go to "saveAndView"; the other handled exceptions
     * each add their own session message.
     */
    private ActionForward saveArtifactData(UserSessionKey sessionKey,
            ActionMapping actionMapping, HttpServletRequest request,
            ActionErrors errors, ArtifactDO artifactDO, FieldDO[] fields,             
            ViewArtifactForm form, HttpServletResponse response) throws NoSuchObjectException, VersionMismatchException, IOException, InvalidTagException, PermissionDeniedException
    {
        //Keep the return URL and the entered comment in the request attributes
		if (request.getParameter("followLink") != null)	{
			// The sanitized follow link becomes the return key, so a failed save still links back
			// to where the user came from.
			request.setAttribute("returnUrlKey", getSanitizedParameter("followLink"));
		}
	    // The comment is XML-escaped before it is stored, so the page can show it again; an empty
	    // comment becomes "".
	    if(!StringUtil.isEmpty(form.getComment()))
		   request.setAttribute("comment", TextParserUtil.escapeXml(form.getComment()) );
	    else
		   request.setAttribute("comment", "" );	    	
        
        //parameters passed on with the forward
        HashedMap map = new HashedMap();
        String attachmentsId = null;
		
		StoredFileDO[] storedFiles = null;
		int storedFilesLength = 0;
		attachmentsId = form.getAttachmentsId();
		if (!StringUtil.isEmpty(attachmentsId))
		{
			// Attachments uploaded earlier wait in the session cache under the form's
			// attachmentsId; their count feeds the transition rule that requires an attachment.
			List<StoredFileDO> storedCacheFiles = (ArrayList<StoredFileDO>) CacheManager.getObject(CacheGroup.ATTACHMENTS, request, attachmentsId);
			if (storedCacheFiles != null)
			{
				storedFiles = storedCacheFiles.toArray(new StoredFileDO[storedCacheFiles.size()]);
				storedFilesLength = storedFiles.length; 
			}
		}
		
		// Every field copy and validation below depends on the assigned-user value being present
		// in the submitted form.
		if(form.getAssignedUser() != null)
        {
            // checks if all required fields are populated and if not, it raises error
			String status = form.getStatus();
			Map reqFieldsMap = (Map)request.getAttribute("reqFieldsMap");
			// The set of field ids that moving to the submitted status requires; it also holds the
			// ids "comment" and "attachment" for those two checks. It is null when that status has
			// no entry.
			Set transitionRequiredFieldIds = (Set)reqFieldsMap.get(status);
            checkAllRequiredFields(fields,transitionRequiredFieldIds,form, errors, request, storedFilesLength);
            String assignedUser = null;
            // An empty assigned user becomes null; the literal "nobody" is kept as it is and not
            // resolved.
            if (form.getAssignedUser().length() > 0)
            {
            	assignedUser = form.getAssignedUser();
            }

            try {
            	setFileReleases(request, artifactDO, fields, form);
    		} catch (InvalidPathException ipe) {
    			// Only a path error whose message contains "/frs." is reported; any other
    			// InvalidPathException from setFileReleases is ignored and the save continues.
    			if(ipe.getMessage().contains("/frs.")) {
    				SessionMessages.addSessionMessage(request, "view.artifact.release.error");
    				return findForward(actionMapping,"saveAndView", new HashMap());
    			}
    		}
                        
            setArtifactPlanningFolder(artifactDO, form);
            setArtifactTeamInfo(artifactDO, form);
            artifactDO.setCategory(form.getCategory());
            artifactDO.setGroup(form.getGroup());
            // Sets the status together with its display class, taken from the request attribute
            // map built during status setup.
            setStatusAndStatusClass(request, artifactDO, status);
            artifactDO.setCustomer(form.getCustomer());
            artifactDO.setPriority(form.getPriority());
            artifactDO.setAutosumming(form.getAutosumming());
            artifactDO.setAutoSummingPoints(form.getAutoSummingPoints());
            
            String assignedUsername = assignedUser;
            if(!"nobody".equals(assignedUser)) {
            	// Any value other than "nobody" is resolved to a username through the user service
            	// before it is set as the assignee.
            	assignedUsername = getUserService().getUsername(assignedUser, new UserSessionKey[] {getSessionKey() });            
            }
            artifactDO.setAssignedTo(assignedUsername);
            setAutoSummingFieldValue(fields, form, artifactDO);
            
            // The stored flex values are kept so processFieldsMap can skip pattern errors for
            // values the user did not change.
            ValueMap origFlexFields = artifactDO.getFlexFields();
            artifactDO.setFlexFields(TrackerFieldsUtil .getNameMapFromIdMap(getSessionKey(), errors, form.getFlexFieldsMap(), fields, request));
			// The artifact carries the version the form was built from, not the one just loaded,
			// so the save is checked against what the user actually edited.
			artifactDO.setVersion(form.getVersion());
            
            // Edit-mode validation: a pattern error is added only when the new text differs from
            // the stored text, so an unchanged value that fails the pattern does not block the
            // save.
            processFieldsMap(request, errors, sessionKey, fields, origFlexFields, artifactDO.getFlexFields(), true, true, true);
        }

        if(errors.isEmpty())
        {
        	try
        	{	
		        TrackerService tracker = ServiceUtil.getTrackerService();
		        // The comment is trimmed before saving, and the cached attachments, possibly null,
		        // go along with the artifact.
		        tracker.setArtifactData(artifactDO, form.getComment().trim(), storedFiles, false, false, false, new UserSessionKey[] { getSessionKey()});
		        SessionMessages.addSessionMessage(request, "tracker", "view.artifact.save.message.success");
		        //gets the value of _pagenum request parameter
		        String pageNum = request.getParameter("_pagenum"); 
		        // The page number and follow link ride along on the forward so the next page keeps
		        // its list position and return target.
		        if (pageNum != null && !"".equals(pageNum)) {
		            map.put("_pagenum", pageNum);
		        }
		        if (form.getFollowLink() != null) {
		        	map.put("returnUrlKey", form.getFollowLink());
		        }
		        // Clearing the submitted state and resetting the form after a save stops a later
		        // view in this request from treating the submit as pending.
		        clearSubmitted();
		        // The cache entry is removed only when files were actually taken from it; in
		        // either case the local id is dropped.
		        if (!StringUtil.isEmpty(attachmentsId) && storedFiles != null)
		        {
		            CacheManager.remove(CacheGroup.ATTACHMENTS, request, attachmentsId);
		            attachmentsId = null;
		        }
		        else if (!StringUtil.isEmpty(attachmentsId))
		        {
		        	attachmentsId = null;
		        }
		        form.reset(actionMapping, request);       
		        // These are request attributes set by setBoardAttribute, not parameters, so the
		        // board redirect happens only when the board's return entry was found.
		        String fromTaskboard = (String)request.getAttribute("fromTaskboard");
		        String fromKanbanboard = (String)request.getAttribute("fromKanbanboard");
				if("SaveAndView".equals(getSubmittedValue()))
				{
					String nav = request.getParameter("nav");
					if(nav != null && !"".equals(nav)) {
						// Any non-empty nav parameter is passed on as nav=1.
						map.put("nav","1");
					}
					request.setAttribute("showPrint", "true");
					return findForward(actionMapping, "saveAndView",map);
				}
				else if(!StringUtil.isEmpty(fromTaskboard)) {
					// Board saves redirect to the board's message page and return null, because
					// the response has already been sent.
					response.sendRedirect("/ctf/tracker/getTaskBoardMessage/" + getProjectPath() + "/" + "tracker");	
					return null;
				}
				else if(!StringUtil.isEmpty(fromKanbanboard)) {
					response.sendRedirect("/ctf/tracker/getKanbanBoardMessage/" + getProjectPath() + "/" + "tracker");	
					return null;
				}
				else {
					return findForward(actionMapping,getFolderPath(), "success",map);
				}
        	} catch (InvalidPathException ipe) {
        		if(ipe.getMessage().contains("/frs.")) {
        			SessionMessages.addSessionMessage(request, "view.artifact.release.error");
        			return findForward(actionMapping,"saveAndView",map);
        		} else {
        			// A path error without "/frs." in its message returns null with no message
        			// added.
        			return null;
        		}
        	}catch (ArtifactFieldRequiredException e)
			{
        		// The field name is localized when a "tracker" bundle entry exists for it;
        		// otherwise the raw name is shown.
        		String fieldName = MessageUtil.renderStringIfExists(request, "tracker", "artifact." + e.getFieldName() + ".fieldname");
                  if (fieldName == null) fieldName = e.getFieldName();
                  SessionMessages.addSessionMessage(request, "edit.artifact.field.required.error",new Object[] { fieldName });
                  return null;
                }
			catch (InvalidUsernameException e)
			{
				throw new SfSystemException(e);
			}
        	catch (FieldValueLengthException e) {
                SessionMessages.addSessionMessage(request, "error.invalid_field_length",new Object[] { e.getErrorMessage() });   
                return null;
            }
			catch (InvalidFieldValueException e)
			{
				String fieldName = MessageUtil.renderStringIfExists(request, "tracker", "artifact." + e.getFieldName() + ".fieldname");
		        if (fieldName == null) fieldName = e.getFieldName();
                // Field-hierarchy, disabled-assignee and assignee-permission failures each get
                // their own message; anything else reports the rejected value and the field name.
                if(e.isIsFieldHierarchyType()){
                    SessionMessages.addSessionMessage(request, "view.artifact.field-hierarchy.error");                        
                }else if(e.isAssignedUserDisabledType()){
                    SessionMessages.addSessionMessage(request, "update.artifact.assignedTo.disabled.message.error");                    
                }else if(e.isPermissionAssignedToType()){
                    SessionMessages.addSessionMessage(request, "view.artifact.assignedTo.permission.error");
                }else {
                    SessionMessages.addSessionMessage(request, "error.invalid-field-value",new Object[] { e.getFieldValue(), fieldName });    
                }
				return null;
			}	        
        	catch (DependencyViolationException e)		            	
		    {		            		
		        // Only the three known violation types add a message; an unknown type returns null
		        // silently.
		        if("type_closed_parent".equals(e.getViolationType())){
		        	SessionMessages.addSessionMessage(request, "error.dependency.violation.closedParent");
		        }else {
		        	if("type_open_child".equals(e.getViolationType())) {
		        		SessionMessages.addSessionMessage(request, "error.dependency.violation.openChild");
		        	}else {
		        		if("type_item_locked".equals(e.getViolationType())){
		        			SessionMessages.addSessionMessage(request, "error.artifact.edit_status.locked");
		        		}
		        	}
		        }
		        return null;
		    }
        	catch (PlanningFolderRuleViolationException e)
        	{		        
		        if("type_lack_perm".equals(e.getViolationType())){                
		        	SessionMessages.addSessionMessage(request, "planning", "error.planning_folder_rule.insufficient_perm");		            
		        }else {		    
		        	SessionMessages.addSessionMessage(request, "planning", "error.planning_folder_rule.artifact_edit");	
		        }
		        return null;
	        }
        	catch (TeamAssignmentRuleViolationException e)
        	{                
                SessionMessages.addSessionMessage(request, "planning", "error.team_rule.artifact_edit");	                    		   
                return null;
            }	
        	catch(TransitionViolationException e) {
        	    // With autosumming on, an effort-field transition failure becomes a "nonzero"
        	    // error on that field, since those values are computed and cannot be typed in;
        	    // other violations get a general message.
        	    if (artifactDO.getAutosumming() && ("estimatedEffort".equals(e.getFieldName()) ||
        	    								"actualEffort".equals(e.getFieldName()) ||
								    	  		"remainingEffort".equals(e.getFieldName()))) {
        	        errors.add(e.getFieldName(), new ActionError("error.field.nonzero", new Object[] {}));   
        	    } else {
        	        SessionMessages.addSessionMessage(request, "error.transition_violation");
        	    }        	        
			    saveErrors(request, errors);
			    return null;
			} 
        	catch (AbortEventException e) {
		    	String errorString = UiUtil.getErrorStringFromEventException(e);
		    	SessionMessages.addSessionMessage(request, "common", "error.abort-event", errorString);
		    	saveErrors(request, errors); 
		    	return null;
		    }
        } 
        // Reached only when errors were collected or the assigned user was missing, so the tag
        // details are rebuilt from the submitted tag ids.
        TagUtil.filterValidTagIdsAndSetTagDetails(request, artifactDO.getProjectId().getGuid(), artifactDO.getTagIds(), getSessionKey());
        return null;
    }

	/**
	 * Copies the effort and point numbers from the form, clamping negative numbers to 0, so -5 is
	 * stored as 0. Effort fields are written only when the field is enabled and autosumming is
	 * off, and points only when enabled and point autosumming is off. A field missing from the
	 * array is never written.
	 */
	private void setAutoSummingFieldValue(FieldDO[] fields,ViewArtifactForm form,ArtifactDO artifactDO) 
	{
		boolean autosumming = form.getAutosumming();
		boolean autoSummingPoints = form.getAutoSummingPoints();
		int actualEffort = form.getActualEffort() >= 0 ? form.getActualEffort():0;
		int remainingEffort = form.getRemainingEffort() >= 0 ? form.getRemainingEffort() : 0;
		int estimatedEffort = form.getEstimatedEffort() >= 0 ? form.getEstimatedEffort() : 0;
		int points = form.getPoints() >= 0 ? form.getPoints() : 0;

		for(int i=0;i<fields.length;i++) {
			FieldDO field = fields[i];
			if(field.getName().equals("actualEffort")){
				if(!field.getIsDisabled() && !autosumming) { 
					artifactDO.setActualEffort(actualEffort);
				}
			}else if(field.getName().equals("estimatedEffort")){
				if(!field.getIsDisabled() && !autosumming) { 
						artifactDO.setEstimatedEffort(estimatedEffort);
				}
			}else if(field.getName().equals("remainingEffort")){
				if(!field.getIsDisabled() && !autosumming) { 
					artifactDO.setRemainingEffort(remainingEffort);
				}
			}else if(field.getName().equals("points")){
				if(!field.getIsDisabled() && !autoSummingPoints) { 
					artifactDO.setPoints(points);
				}
			}
		}
	}

	

	/**
	 * Sets the reported and resolved releases from the form when the field is enabled, the user
	 * has general release view permission and the submitted path is not UNKNOWN_RELEASE. An empty
	 * path clears both the release id and path; otherwise the id is looked up from the path. A
	 * path that cannot be resolved raises InvalidPathException to the caller.
	 */
	private void setFileReleases(HttpServletRequest request,ArtifactDO artifactDO, FieldDO[] fields, ViewArtifactForm form) throws InvalidPathException
	{
		boolean setReportedInRelease = false;
		boolean setResolvedInRelease = false;
		boolean hasFRSPermission = AccessControl.hasGeneralPermission(request, ReleaseType.CATEGORY_VIEW.VIEW);
		
		for(int i = 0; i<fields.length; i++) {
			FieldDO field = fields[i];
			if(field.getName().equals("reportedInRelease")) {
				if (!field.getIsDisabled() && hasFRSPermission && !UNKNOWN_RELEASE.equals(form.getReleasePath())){
		        		setReportedInRelease = true;
			        }
			}else if(field.getName().equals("resolvedInRelease")) {
				if (!field.getIsDisabled() && hasFRSPermission && !UNKNOWN_RELEASE.equals(form.getResolvedReleasePath())){
		        		setResolvedInRelease = true;
			        }
			}
		}
		
		if(setReportedInRelease)
	    {
        	FolderPath releasePath = null;         
            if(!StringUtil.isEmpty(form.getReleasePath()) && !UNKNOWN_RELEASE.equals(form.getReleasePath())) {
	        	releasePath = FolderPath.createFolderPathFromString(form.getReleasePath());
		    }
            // The id is cleared before the path is set, so an empty submission leaves neither a
            // stale id nor a stale path.
            artifactDO.setReleaseId(null);
            artifactDO.setReleasePath(releasePath);
            if (releasePath != null) { 
                // The lookup passes an empty session key array.
                ReleaseKey newReleaseKey = (ReleaseKey)getCoreService().getFolderKey(releasePath, new UserSessionKey[] {});
                artifactDO.setReleaseId(newReleaseKey);
            }
	    }

		if(setResolvedInRelease)
	    {
        	FolderPath resolvedReleasePath = null;
            if(!StringUtil.isEmpty(form.getResolvedReleasePath()) && !UNKNOWN_RELEASE.equals(form.getResolvedReleasePath())) {
            	resolvedReleasePath = FolderPath.createFolderPathFromString(form.getResolvedReleasePath());            
		    }
            artifactDO.setResolvedReleaseId(null);
            artifactDO.setResolvedReleasePath(resolvedReleasePath);
            if (resolvedReleasePath != null) {              	
                ReleaseKey newReleaseKey = (ReleaseKey)getCoreService().getFolderKey(resolvedReleasePath, new UserSessionKey[] {});
                artifactDO.setResolvedReleaseId(newReleaseKey);
            } 
	    }
	}

	/**
	 * A chosen planning folder must still exist; a missing one is reported as a
	 * VersionMismatchException carrying its guid, as if the page were out of date. An empty choice
	 * removes the planning folder.
	 */
	private void setArtifactPlanningFolder(ArtifactDO artifactDO, ViewArtifactForm form) throws VersionMismatchException
	{
		if(!StringUtil.isEmpty(form.getPlanningFolder()))
        {
        	PlanningFolderKey pfKey = new PlanningFolderKey(form.getPlanningFolder());
            try
			{
				PlanningFolderUtil.assertPlanningFolderExists(getSessionKey(), pfKey);
			}
			catch (NoSuchObjectException e)
			{
				throw new VersionMismatchException(pfKey.getGuid());
			}
            artifactDO.setPlanningFolderId(pfKey);
        }else{
        	artifactDO.setPlanningFolderId(null);
        }
	}

	
	/**
	 * Sets the team from the form guid without checking it, or clears it when the form value is
	 * empty.
	 */
	private void setArtifactTeamInfo(ArtifactDO artifactDO, ViewArtifactForm form) throws VersionMismatchException
	{
		if(!StringUtil.isEmpty(form.getTeam()))
        {
			TeamKey teamKey = new TeamKey(form.getTeam());
			artifactDO.setTeamId(teamKey);
        }else{
        	artifactDO.setTeamId(null);
        }
	}

	/**
	 * The status class comes from the "statusFieldValueToClass" request attribute; a status with
	 * no entry gets a null class.
	 */
	private void setStatusAndStatusClass(HttpServletRequest request, ArtifactDO artifactDO, String status)
	{
		artifactDO.setStatus(status);
		Map map = (Map)request.getAttribute("statusFieldValueToClass");
		artifactDO.setStatusClass((String)map.get(status));
	}

    /**
     * Read-only release display: each release is shown as "Package > Release", found through the
     * release's parent folder. A release the user cannot view, or one that fails with a permission
     * error, shows the localized unknown-release text, and no release shows "". Without general
     * release view permission only frsPermission=false is set.
     */
    private void prepareListsNoEdit(HttpServletRequest httpServletRequest, ArtifactDO artifactDO)
	{
    	FrsService frs = ServiceUtil.getFrsService();
		if (AccessControl.hasGeneralPermission(httpServletRequest, ReleaseType.CATEGORY_VIEW.VIEW))
		{
			String releaseTitle = null;
			String resolvedReleaseTitle = null;			
			try
			{
				FolderPath releasePath;
				releasePath = artifactDO.getReleasePath();
				releaseTitle = "";
				if(releasePath != null){
					if(AccessControl.hasPermission(httpServletRequest, ReleaseType.CATEGORY_VIEW.VIEW, releasePath)) {
						try {
							ReleaseDO releaseDO = frs.getReleaseData(releasePath, new UserSessionKey[] { getSessionKey() });
			            	PackageDO packageDO = frs.getPackageData(releasePath.getParentFolderPath(), new UserSessionKey[] { getSessionKey() });
			            	releaseTitle = packageDO.getTitle() + " > " + releaseDO.getTitle();
						} catch (PermissionDeniedException pde) {
							releaseTitle = MessageUtil.renderString(httpServletRequest, "tracker", "artifact.release.unknown");
						}
					} else {
						releaseTitle = MessageUtil.renderString(httpServletRequest, "tracker", "artifact.release.unknown");
					}
				}

				FolderPath resolvedReleasePath;
				resolvedReleasePath = artifactDO.getResolvedReleasePath();
				resolvedReleaseTitle = "";
				if(resolvedReleasePath != null) {
					if(AccessControl.hasPermission(httpServletRequest, ReleaseType.CATEGORY_VIEW.VIEW, resolvedReleasePath)) {
						try {
							ReleaseDO releaseDO = frs.getReleaseData(resolvedReleasePath, new UserSessionKey[] { getSessionKey() });
			            	PackageDO packageDO = frs.getPackageData(resolvedReleasePath.getParentFolderPath(), new UserSessionKey[] { getSessionKey() });
			            	resolvedReleaseTitle = packageDO.getTitle() + " > " + releaseDO.getTitle();
						} catch (PermissionDeniedException pde) {
							resolvedReleaseTitle = MessageUtil.renderString(httpServletRequest, "tracker", "artifact.release.unknown");
						}
					} else {
						resolvedReleaseTitle = MessageUtil.renderString(httpServletRequest, "tracker", "artifact.release.unknown");
					}
				}
			}
			catch (NoSuchObjectException e)
			{
				// A release path that no longer exists is treated as a system error rather than
				// shown as unknown.
				throw new SfSystemException(e);
			}
            httpServletRequest.setAttribute("releaseTitle", releaseTitle);
            httpServletRequest.setAttribute("resolvedReleaseTitle", resolvedReleaseTitle); 
            httpServletRequest.setAttribute("frsPermission", Boolean.TRUE);
		}
		else
		{
			httpServletRequest.setAttribute("frsPermission", Boolean.FALSE);
		}
	}

    /**
     * Prepares the releaseList DataList which is used to populate the reported and resolved release SELECT
     * controls.
     */
    private void prepareListsForEdit(HttpServletRequest httpServletRequest)
            throws SearchQuerySyntaxException
    {
        // Reads the artifact from the "artifactDO" request attribute, so protectedExecute must
        // store it before setEditPermissionFlags runs.
        FrsService frs = ServiceUtil.getFrsService();
        ArtifactDO artifactData = (ArtifactDO)httpServletRequest.getAttribute("artifactDO");
        if (AccessControl.hasGeneralPermission(httpServletRequest, ReleaseType.CATEGORY_VIEW.VIEW))
        {
            try
            {
            	StringFilterable filterable = ReleaseListFilter.STATUS;
            	// The OR filter lists all active releases plus the artifact's current reported and
            	// resolved releases, so an inactive release that is already selected still appears
            	// in the lists.
            	FilterOrCombiner orCombiner = new FilterOrCombiner();
            	orCombiner.add(StringFilter.newEqualsFilter(filterable, "active"));             	                	
            	if (artifactData.getResolvedReleaseId() != null) {
            		orCombiner.add(StringFilter.newEqualsFilter(ReleaseListFilter.ID, artifactData.getResolvedReleaseId().getGuid()));                		
            	}
            	if (artifactData.getReleaseId() != null) {
            		orCombiner.add(StringFilter.newEqualsFilter(ReleaseListFilter.ID, artifactData.getReleaseId().getGuid()));                		
            	}
            	DataList releaseList = frs.listProjectReleases(getProjectPath(), orCombiner, true, new UserSessionKey[]{getSessionKey()});             	                
                httpServletRequest.setAttribute("releaseList", releaseList);
                httpServletRequest.setAttribute("frsPermission", true);
                httpServletRequest.setAttribute("RELEASE_STATUS_ACTIVE", "active");         
                FolderPath releasePath;
				releasePath = artifactData.getReleasePath();
				// The unknown flags mark a current release the user may not view, so the page can
				// show it as unknown instead of by name.
				if(releasePath != null && !AccessControl.hasPermission(httpServletRequest, ReleaseType.CATEGORY_VIEW.VIEW, releasePath)) {
					httpServletRequest.setAttribute("unknownRelease", true);
				} else {
					httpServletRequest.setAttribute("unknownRelease", false);
				}
				FolderPath resolvedPath;
				resolvedPath = artifactData.getResolvedReleasePath();
				if(resolvedPath != null && !AccessControl.hasPermission(httpServletRequest, ReleaseType.CATEGORY_VIEW.VIEW, resolvedPath)) {
					httpServletRequest.setAttribute("unknownResolved", true);
				} else {
					httpServletRequest.setAttribute("unknownResolved", false);
				}
            }
            catch (RBACPermissionDeniedException pde)
            {
                // A permission failure while listing only turns the release controls off; the page
                // still renders.
                httpServletRequest.setAttribute("frsPermission", false);
            }
            catch (PermissionDeniedException e)
            {
            	httpServletRequest.setAttribute("frsPermission", false);
			}
        }
        else
        {
            httpServletRequest.setAttribute("frsPermission", false);
        }
    }

    /**
     * Sets up request attributes to support the tracker status field.
     *
     * @param request               The current http request being serviced.
     * @param trackerKey            Defines the tracker of interest
     * @param currentValueKey       Defines the current field value
     * @param hasSpecificPermission <code>true</code> if the user has permission to edit the artifact
     * @throws NoSuchObjectException The <code>trackerKey</code> value is invalid
     */
    public static void setupStatusFieldValueAndRequiredFields(HttpServletRequest request,
                                                              FolderKey trackerKey,
                                                              FieldValueKey currentValueKey,
                                                              boolean hasSpecificPermission)
            throws NoSuchObjectException
    {
        // The field utility sets the status attributes first; the planning folder field guid is
        // then added for the page.
        FieldUtil.setupStatusFieldValueAndRequiredFields(request, trackerKey, currentValueKey, hasSpecificPermission);

        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request);
        FieldDO planningFolderFieldDO = ServiceUtil.getFieldService().getFieldData(trackerKey, "planningFolder", new UserSessionKey[] { userSessionKey });
        request.setAttribute("planningFolderFieldId", planningFolderFieldDO.getId().getGuid());
    }

    /**
     * Stores a name-to-FieldDO map as "fieldsMap" and a field-guid-to-validity map as
     * "fieldIdToValidationMap". When performValidation is set, only TEXT fields with a pattern and
     * a non-empty new value are checked with the tracker service. An error is added only when
     * addFVErrors is set, errors is non-null and the value is invalid. In edit mode a value equal
     * to the stored one is not reported, so a stored "abc" that fails the pattern can be saved
     * again.
     */
    public static void processFieldsMap(HttpServletRequest request, ActionErrors errors, 
            UserSessionKey sessionKey, FieldDO[] fields, ValueMap origFlexFieldValues, 
            ValueMap newFlexFieldValues, boolean isEditOp, boolean performValidation,
            boolean addFVErrors) {
        TrackerService tracker = ServiceUtil.getTrackerService();
        Map<String, Boolean> textFieldValidationMap = new HashMap<String, Boolean>();
        
        HashMap<String, FieldDO> fieldsMap = new HashMap<String, FieldDO>();
        for (int i=0; i<fields.length; i++) {
            FieldDO field = fields[i];
            fieldsMap.put(field.getName(), field);
            
            if (performValidation && FieldDisplayType.TEXT.equals(field.getFieldDisplayType()) && !StringUtil.isEmpty(field.getPattern())) {
                String origFieldValue = getStringFieldValue(origFlexFieldValues, field.getName());
                String newFieldValue = getStringFieldValue(newFlexFieldValues, field.getName());
                
                if (!StringUtil.isEmpty(newFieldValue)) {
                    boolean isValid = tracker.isValidText(field.getPattern(), newFieldValue, new UserSessionKey[] { sessionKey });
                    textFieldValidationMap.put(field.getId().getGuid(), isValid);
                    
                    if (addFVErrors && errors != null && !isValid) {
                        boolean addError = true;
                        if (isEditOp && newFieldValue.equals(origFieldValue)) {
                            addError = false;
                        }
                        
                        if (addError) {
                            errors.add(field.getName(),
                                    new ActionError("view.artifact.field-validation.error", new Object[] {
                                            field.getName(), newFieldValue }));
                        }
                    }
                }
            }
        }
        
        request.setAttribute("fieldsMap", fieldsMap);
        request.setAttribute("fieldIdToValidationMap", textFieldValidationMap);
    }
    
    /**
     * Returns the first element of a String[] value, "" for an empty array, and null when the map
     * is null or the value is not a String[]; the caller only validates non-empty results.
     */
    private static String getStringFieldValue(ValueMap flexFieldValues, String fieldName) {
        String fieldValue = "";
        
        if (flexFieldValues != null && flexFieldValues.get(fieldName) instanceof String[]) {
            String[] fieldValues = (String[])flexFieldValues.get(fieldName);
            fieldValue = (fieldValues != null && fieldValues.length > 0) ? fieldValues[0] : "";
            return fieldValue;
        }
        
        return null;
    }

    /**
     * Turns each layout entry into a two-element array of field name and label, with a null label
     * stored as "", keeping the layout order.
     */
    private ArrayList getFieldNameList(List folderLayoutDOList)
	{
    	ArrayList fieldNameList = new ArrayList();
		
    	Iterator iter = folderLayoutDOList.iterator();
    	while(iter.hasNext()){
    		FolderLayoutDO folderLayoutDO = (FolderLayoutDO)iter.next();
    		String fieldLabel = folderLayoutDO.getFieldLabel() == null ? "" : folderLayoutDO.getFieldLabel();
    		fieldNameList.add(new String[]{folderLayoutDO.getFieldName(), fieldLabel});
    	}
    	
		return fieldNameList;
	}

	/**
     * Adds errors for required fields that are left empty.
     */
    private void checkAllRequiredFields(FieldDO[] fields, Set transitionRequiredFieldIds,
    					ViewArtifactForm form, ActionErrors errors, HttpServletRequest request, int attachmentsCount) throws NoSuchObjectException
    {
        ValueMap flexFields = form.getFlexFieldsMap();
        ArrayList invisibleFields = new ArrayList();
        for(int i=0; i < fields.length; i++)
        {
        	FieldDO field = fields[i];
            String fieldName = field.getName();
            String fieldId = field.getId().getGuid();
            if (field.getIsRequired() || (transitionRequiredFieldIds != null && transitionRequiredFieldIds.contains(fieldId))){
            	if(fieldName.equals("status")) {
            		checkIfEmpty(fieldName,form.getStatus(),errors);
            	}else if(fieldName.equals("category")){
            		checkIfEmpty(fieldName,form.getCategory(),errors);
            	}else if(fieldName.equals("group")){
            		checkIfEmpty(fieldName,form.getGroup(),errors);
            	}else if(fieldName.equals("customer")){
            		checkIfEmpty(fieldName,form.getCustomer(),errors);
            	}else if(fieldName.equals("planningFolder")){
            		checkIfEmpty(fieldName,form.getPlanningFolder(),errors);
            	}else if(fieldName.equals("team")){
            		checkIfEmpty(fieldName,form.getTeam(),errors);
            	}else if(fieldName.equals("estimatedEffort")){
            		// When autosumming is on, the effort numbers are computed, so they are not
            		// checked as required.
            		if(!form.getAutosumming()) {
            			checkIfEmpty(fieldName,form.getEstimatedEffort(),errors);
            		}
            	}else if(fieldName.equals("actualEffort")){
            		if(!form.getAutosumming()) {
            			checkIfEmpty(fieldName,form.getActualEffort(),errors);
            		}
            	}else if(fieldName.equals("remainingEffort")){
            		if(!form.getAutosumming()) {
            			checkIfEmpty(fieldName,form.getRemainingEffort(),errors);
            		}
            	}else if(fieldName.equals("points")){
            		checkIfEmpty(fieldName,form.getPoints(),errors);
            	}else if(fieldName.equals("reportedInRelease")){
            		checkIfEmpty(fieldName,form.getReleasePath(),errors);
            		// An empty release field while the request's frsPermission parameter is not
            		// "true" means the user could not see the control, so its label goes into the
            		// invisible-fields message as well as the field error.
            		if(StringUtil.isEmpty(form.getReleasePath()) && !Boolean.parseBoolean(request.getParameter("frsPermission"))) {
            			invisibleFields.add(MessageUtil.renderString(request, "tracker", "Artifact.reportedInRelease"));
            		}
            	}else if(fieldName.equals("resolvedInRelease")){
            		checkIfEmpty(fieldName,form.getResolvedReleasePath(),errors);
            		if(StringUtil.isEmpty(form.getResolvedReleasePath()) && !Boolean.parseBoolean(request.getParameter("frsPermission"))) {
            			invisibleFields.add(MessageUtil.renderString(request, "tracker", "Artifact.resolvedInRelease"));
            		}
            	}else if("priority".equals(fieldName)) {
                    // A priority of 0 counts as unset.
                    if (form.getPriority() == 0) {
                        errors.add(fieldName, new ActionError("error.field.required", new Object[] {}));
                    }
                } else if("assignedTo".equals(fieldName)) {
                    // An assignee that is empty or resolves to the username "nobody" fails the
                    // required check.
                    if (StringUtil.isEmpty(form.getAssignedUser()) || "nobody"
                            .equals(getUserService().getUsername(form.getAssignedUser(), new UserSessionKey[] {getSessionKey()}))) {
                        errors.add("assignedTo", new ActionError("error.field.required", new Object[] {}));
                    }
                } else {
            		String[] fieldValues = (String[])flexFields.get(fieldId);
            		String fieldValue = null;
            		if(fieldValues != null && fieldValues.length > 0){
                        fieldValue = fieldValues[0];
            		}
            		if(field.getParentField() == null){
                        // An always-required flex field that is empty gets the field-validation
                        // required message; otherwise checkIfEmpty adds the generic required error
                        // only when the value is empty, for the transition-required case.
                        if (field.getIsRequired() && 
                                ((fieldValue != null && fieldValue.isEmpty()) || fieldValue == null)) {
                            errors.add(fieldName, new ActionError("view.artifact.field-validation.required.error"));
                        } else {
                            checkIfEmpty(fieldName,fieldValue,errors);
                        }
            		}
            	}
            }            
        }
        if(invisibleFields.size() > 0) {
        	// All labels go into one message, joined with ", ", for example "Reported In, Resolved
        	// In".
        	SessionMessages.addSessionMessage(request, "tracker", "error.transition_requires_invisible_fields",StringUtil.join((String[])invisibleFields.toArray(new String[0]),", "));
        }
        
        if(transitionRequiredFieldIds != null){
        	// Both transition checks read the transition set directly, so they only run when the
        	// new status has an entry.
        	String comment = form.getComment().trim();
	        if(transitionRequiredFieldIds.contains("comment") && StringUtil.isEmpty(comment)){
	        	errors.add("comment", new ActionError("error.field.required", new Object[] {}));
	        }
	        // The attachment rule counts only files waiting in the upload cache for this save.
	        if(transitionRequiredFieldIds.contains("attachment") && attachmentsCount < 1){	        	
	        	errors.add("attachment", new ActionError("error.field.required", new Object[] {}));	        	
	        }
        }
    }
    
	/**
	 * Adds a "required" error when the string is null or empty, which StringUtil.isEmpty decides.
	 */
	private void checkIfEmpty(String fieldName,String value,ActionErrors errors) {
     	if(StringUtil.isEmpty(value)) 
     		errors.add(fieldName, new ActionError("error.field.required", new Object[] {}));
	}
     
    /**
     * For numeric fields, 0 counts as empty and gets the "nonzero" error.
     */
    private void checkIfEmpty(String fieldName,int value,ActionErrors errors) {
     	if(value == 0) 
     		errors.add(fieldName, new ActionError("error.field.nonzero", new Object[] {}));
    }
	
	/**
	 * Copies the nav and _pagenum parameters into request attributes only when they are present
	 * and non-empty, for the list navigation links.
	 */
	private void setAdditionalNavigationParams(HttpServletRequest request) 
	{
		if(request.getParameter("nav") != null && !"".equals(request.getParameter("nav"))) 
			request.setAttribute("navValue",request.getParameter("nav"));
		if(request.getParameter("_pagenum") != null && !"".equals(request.getParameter("_pagenum"))) 
			request.setAttribute("_pagenum",request.getParameter("_pagenum"));							
	}
		
    @Override
    protected boolean isHistoryEnabledAction() {
    	// Always true, so the base class treats this view as history-enabled.
    	return true;
    }
        
    @Override
    protected boolean isTrackableAction()
    {
    	// Always true, so the base class treats this action as trackable.
    	return true;
    }

    /**
     * Editors get the editable release lists, the saved errors and both edit and comment flags.
     * Other users get tag names, read-only release titles and false flags. A logged-in user who
     * created the artifact and has create permission on this tracker may still comment.
     */
    private void setEditPermissionFlags(HttpServletRequest request,ActionErrors errors,ArtifactDO artifactDO)
	{
		if (AccessControl.hasPermission(request, ArtifactType.CATEGORY_EDIT.EDIT))
		{
			try
			{
				prepareListsForEdit(request);
			}
			catch (SearchQuerySyntaxException e)
			{
				throw new SfSystemException(e);
			}
			// Errors are saved only in the edit branch.
			saveErrors(request, errors);
			request.setAttribute("hasEditPermission", Boolean.TRUE);
			request.setAttribute("hasCommentPermission", Boolean.TRUE);
		}
		else
		{
			setTagNames(request, artifactDO);
			prepareListsNoEdit(request, artifactDO);
			request.setAttribute("hasEditPermission", Boolean.FALSE);
			request.setAttribute("hasCommentPermission", Boolean.FALSE);
			
			// Check if the user has create permission and is the creator of the artifact
			// if the user does not have edit permission
			if (SessionManager.isLoggedIn(request.getSession()) && artifactDO.getCreatedBy().equals(SessionManager.getUserData(request).getUsername()) 
					&& AccessControl.hasPermission(request, TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT, getFolderPath()))
			{
				request.setAttribute("hasCommentPermission", Boolean.TRUE);
			}			

		}
	}
    
    /**
     * Stores a JavaScript-ready add-attachment URL whose only query value is objid set to the
     * artifact guid.
     */
    private void populateAttachmentURL(HttpServletRequest request, ArtifactKey artfifactId)
	{
    	TreeMap<String, String> treeMap = new TreeMap<String, String>();
    	treeMap.put("objid", artfifactId.getGuid());
		String url = UiUtil.generateUrlForJavascript("/sf","/tracker","/do/addAttachment",null,treeMap); 
		request.setAttribute("objIDString",url);
	}
    
    /**
     * Sets returnUrlKey from the sanitized parameter and builds the cancel query string. With
     * followUrlKey F and returnUrlKey R it is "followUrlKey=F&returnUrlKey=R"; without F it is
     * "followUrlKey=" followed by R.
     */
    private void populateReturnAndCancelURL(HttpServletRequest request)
	{

		String returnUrlKey = getSanitizedParameter("returnUrlKey");
		if (!StringUtil.isEmpty(returnUrlKey))
		{
			request.setAttribute("returnUrlKey", returnUrlKey);
		}
		String followUrlKey = getSanitizedParameter("followUrlKey");
		if (!StringUtil.isEmpty(followUrlKey))
		{
			request.setAttribute("cancelQuerystring", "followUrlKey=" + followUrlKey + "&returnUrlKey=" + returnUrlKey);
		}
		else
		{
			request.setAttribute("cancelQuerystring", "followUrlKey=" + returnUrlKey);
		}
	}
    
    @SuppressWarnings("unchecked")
	private void setBoardAttribute(HttpServletRequest request) {
    	// The current page's smart-return key is the entry whose URL gets rewritten so that
    	// returning leads back to the board.
    	String followUrl = generateEntryForSmartReturn(request);
    	Map allObjects= getSmartReturnMapFromSession(request);
    	// Only when the session already holds that entry are the board attribute set and the
    	// return URL rewritten; saveArtifactData uses the attribute to pick the board redirect.
    	if(allObjects.containsKey(followUrl)){
    		SmartReturnManager manager = (SmartReturnManager)allObjects.get(followUrl);
    		if("true".equals(request.getParameter("fromTaskboard"))) {
    			request.setAttribute("fromTaskboard", request.getParameter("fromTaskboard"));
    			manager.setUrl("/ctf/tracker/getTaskBoard/" + getProjectPath() + "/" + "tracker");	
    		}
    		else if("true".equals(request.getParameter("fromKanbanboard"))) {
    			request.setAttribute("fromKanbanboard", request.getParameter("fromKanbanboard"));
    			manager.setUrl("/ctf/tracker/getKanbanBoard/" + getProjectPath() + "/" + "tracker");	
    		}
    	}               
		// Both values are always replaced with the current page's key, overriding those set by
		// populateReturnAndCancelURL.
		request.setAttribute("cancelQuerystring", "followUrlKey=" + followUrl);
		request.setAttribute("returnUrlKey", followUrl);
	}
	
	/**
	 * Read-only users get a tag-id-to-name map for the artifact's tags, looked up in one service
	 * call, instead of the editable tag details.
	 */
	private void setTagNames(HttpServletRequest request, ArtifactDO artifactDO) {
		TagService tagService = ServiceUtil.getTagService();
		
		Set<String> tagIds = artifactDO.getTagIds();
		Map<String, String> tagNames = tagService.getTagIdNameMap(tagIds, new String[]{getSessionKey().getGuid()});
		
		request.setAttribute("tagNames", tagNames);
	}	
}
