package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.field.model.Field;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.field.DisabledAndRequiredException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FieldValueRequiredException;
import com.jalvinex.sf.server.services.field.FolderLayoutDO;
import com.jalvinex.sf.server.services.field.HiddenAndRequiredException;
import com.jalvinex.sf.server.services.field.InvalidDefaultFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFieldPatternException;
import com.jalvinex.sf.server.services.field.InvalidFieldUserFilterException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFlagFieldHierarchyException;
import com.jalvinex.sf.server.services.field.InvalidParentFieldException;
import com.jalvinex.sf.server.services.frs.ReleaseRow;
import com.jalvinex.sf.server.services.tracker.AutoAssignDO;
import com.jalvinex.sf.server.services.tracker.AutoAssignField;
import com.jalvinex.sf.server.services.tracker.CannotDeleteFieldException;
import com.jalvinex.sf.server.services.tracker.CannotDisableFieldException;
import com.jalvinex.sf.server.services.tracker.DependencyViolationException;
import com.jalvinex.sf.server.services.tracker.FieldValueInUseException;
import com.jalvinex.sf.server.services.tracker.PlanningToolFieldMissingException;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FolderLayoutKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * This class is the Struts Action for Admin: Tracker page.  It handles the
 * field, auto assignment and layout separator actions of the page.
 * <p>
 * Supports the following forward types:
 * <ul>
 * <li> success - standard handler
 * <li> editField - edit page should be redirected to
 * <li> editTransition - edit transition page should be redirected to
 * <li> locked - the tracker is locked
 * <li> separatorPopup - popup for adding or editing a separator
 * <li> adminTracker - the admin tracker page
 * </ul>
 */
public class AdminTrackerAction extends AbstractAction {

    /**
     * Values of the submit button that select the branch in protectedExecute.
     */
    public static final String FORM_OPTION_SAVE = "Save";

    public static final String FORM_OPTION_CANCEL = "Cancel";

    public static final String FORM_OPTION_EDIT_TRANSITION = "EditTransition";

    public static final String AUTO_ASSIGN_FIELD = "autoAssignField";

    public static final String FORM_APPLY_CHANGES = "ApplyChanges";
    
    public static final String FORM_ADD_SEPARATOR = "AddSeparator";

    public static final String TAB_TRACKER_FIELDS = "admin";

    public static final String TAB_AUTOASSIGN = "autoAssign";

    public static final String TAB_PLANNING_TOOL = "planningTool";
    
    /**
     * Session attribute holding the separator type last chosen in the add-label popup.
     */
    public static final String SESSION_DEFAULT_SEPARATOR = "defaultSeparator";

    /**
     * Process a request.
     *
     * @param actionMapping  the action mapping for finding results
     * @param form           the action form
     * @param request        the servlet request
     * @param httpServletResponse the servlet response
     * @return the action forward for the results
     */
    public ActionForward protectedExecute(
        ActionMapping actionMapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse httpServletResponse)

        throws RBACPermissionDeniedException, FieldException, FieldValueAlreadyExistsException,
               FieldValueRequiredException, NoSuchObjectException, VersionMismatchException,
               CannotDeleteFieldException, CannotDisableFieldException, InvalidFieldUserFilterException,
               InvalidFlagFieldHierarchyException, PermissionDeniedException
    {

        // Check that the user has tracker admin permission
        //
        if (isSubmitted()) {
            // If the form was submitted by user in response to clicking a button
            // on the page, then check the user has the tracker admin permission.
            AccessControl.checkPermission(request, TrackerType.CATEGORY_ADMIN.ADMIN);
        } else {
            // If the user is simply viewing the admin page, then the general
            // admin permission in the project is enough.
            //
            // N.B. We ignore the fact that the user may not actually have
            // a valid license to edit admin, in order to allow them to view
            // the page even though they will not be able to modify it.
            //
            if (!AccessControl.hasGeneralPermissionIgnoringLicense(
                request, TrackerType.CATEGORY_ADMIN.ADMIN, getProjectPath()))
            {
                throw new RBACPermissionDeniedException(TrackerType.CATEGORY_ADMIN.ADMIN);
            }
        }

        // Prepare for processing
        //
        ActionErrors errors = new ActionErrors();
        TrackerService tracker = ServiceUtil.getTrackerService();
        FrsService frs = ServiceUtil.getFrsService();
        UserSessionKey sessionKey = getSessionKey();
        TrackerKey trackerKey = (TrackerKey)getFolderKey();
        AdminTrackerForm atForm = (AdminTrackerForm)form;

        // Get the field and auto assign data
        //
        TrackerDO trackerDO = tracker.getTrackerData(trackerKey,
            new UserSessionKey[] { sessionKey });
        FieldService fieldService = ServiceUtil.getFieldService();
        FieldDO categoryField = fieldService.getFieldData(trackerKey,
            "category", new UserSessionKey[] { sessionKey });
        FieldDO assignedToField = fieldService.getFieldData(trackerKey,
            "assignedTo",
            new UserSessionKey[] { sessionKey });
        AutoAssignDO currentAssignDO = trackerDO.getAutoAssignments();

        // Get the release data
        //
        DataList releaseList = null;
        // Lack of release permission is not an error here. The page renders without a release
        // list, and putInfoIntoRequest skips the per-release rows.
        try {
            releaseList = frs.listProjectReleases(getProjectPath(),
                new UserSessionKey[] {sessionKey});
        } catch (PermissionDeniedException e) {
            // the release list stays null if the user cannot view releases
        }

        // Get other resources
        //
        ArrayList separatorTypes = new ArrayList();
        separatorTypes.add("sectionSeparator");
        separatorTypes.add("columnSeparator");
        separatorTypes.add("rowSeparator");
        HttpSession session = request.getSession();
        request.setAttribute("separatorTypes", separatorTypes);

        // Set project and tracker data
        //
        setRequestAttributes(request, trackerDO, categoryField, releaseList);
        
        // Load field properties map in request
        //
        TrackerUtil.loadFieldsMapInRequest(request, sessionKey);

        // find the name of the tracker's unit system
        List<TrackerUnitDO> units = tracker.getUnitSystem(getProjectKey (), new UserSessionKey[]{sessionKey});
        // unitName is set only when a unit's guid matches the tracker's unit id. Otherwise the
        // attribute is left unset.
        for (TrackerUnitDO u : units)
            if (u.getId().getGuid().equals(trackerDO.getTrackerUnitId().getGuid()))
                request.setAttribute("unitName", u.getName());

        // Handle submit action
        //
        if (isSubmitted()) {
            String sfsubmit = getSubmittedValue();
            // The separator type is resolved from the session on every submit, before the branch
            // on the button, so each result page shows it.
            setSeparatorTypeInRequest(request, session, atForm);

            if (sfsubmit != null) {
                // Save the auto assignment settings
                //
                if (sfsubmit.equals(FORM_OPTION_SAVE)) {
                    doSave(atForm, currentAssignDO, tracker, request);

                }
                else if (sfsubmit.equals(FORM_OPTION_CANCEL)) {
                    // Cancel only reselects the auto-assign tab. The page is rebuilt from the
                    // stored settings, not from the form.
                    request.setAttribute("selectedTab", TAB_AUTOASSIGN);
                }
                else if (sfsubmit.equals(FORM_OPTION_EDIT_TRANSITION)) {
                    // Forward to the edit transition page
                    //
                    String selectedStatusId = atForm.getSelectedStatus();
                    // Without a selected status nothing is forwarded, and the admin page is
                    // rendered again.
                    if (selectedStatusId != null) {
                        Map paramMap = new HashMap();
                        paramMap.put("fromVal", selectedStatusId);
                        return findForward(actionMapping, "editTransition", paramMap);
                    }
                }
                else if (sfsubmit.equals(FORM_APPLY_CHANGES)) {
                    // Every exception from the reorder, checked or not, reaches the caller as
                    // SfSystemException.
                    try {
						return applyChanges(request, actionMapping, atForm, sessionKey, trackerKey);
					}
                    catch (Exception ex) {
						throw new SfSystemException(ex);
					}
                }
                else {
                    // Actions on selected field
                    //
                    String selectedFieldId = atForm.getSelectedField();
                    // A null selection means no field was chosen. An empty one is still handled
                    // below.
                    if (selectedFieldId != null) {

                        // A delete with an empty selection just reports success,
                        // an edit forwards to the edit field page
                        //
                        if (sfsubmit.equals("Delete") && selectedFieldId.length() == 0) {
                            SessionMessages.addSessionMessage(request, "admin.tracker.fieldDelete.success");
                            return findForward(actionMapping, "success");
                        } else if (sfsubmit.equals("Edit")) {
                            Map paramMap = new HashMap();
                            paramMap.put("fieldid", selectedFieldId);
                            return findForward(actionMapping, "editField", paramMap);
                        }

                        // Delete a layout entry, or disable, enable or delete a field
                        // (this is performed on the server)
                        //
                        boolean fieldActionSucceeded = false;
                        try {
                        	ObjectKey objectKey =
                        		ServiceUtil.getApplicationRegistryService().getObjectKey(selectedFieldId);
                            // The kind of key decides the action. A layout key is deleted whatever
                            // button was pressed, while a field key is disabled, enabled or
                            // deleted according to sfsubmit.
                            if (objectKey instanceof FolderLayoutKey) {
                                fieldActionSucceeded = deleteFolderFieldOrLayoutSeparator((FolderLayoutKey)objectKey);
                            }
                            else if (objectKey instanceof FieldKey) {
                                FieldDO fieldDO = fieldService.getFieldData((FieldKey)objectKey,
                                    new UserSessionKey[] {sessionKey});

                                // Disable the field
                                //
                                if (sfsubmit.equals("Disable")) {
                                	fieldActionSucceeded = handleDisableCommand(fieldDO, trackerDO, sessionKey, errors, request);
                                }

                                // Enable the field
                                //
                                else if (sfsubmit.equals("Enable")) {
                                    fieldDO.setIsDisabled(false);
                                    tracker.setFieldData1(fieldDO, new UserSessionKey[] {sessionKey});
                                    SessionMessages.addSessionMessage(request,
                                        "admin.tracker.fieldEnable.success");
                                    fieldActionSucceeded = true;
                                }

                                // Delete the field
                                //
                                else if (sfsubmit.equals("Delete")) {

                                    // If the tracker is locked return a locked page,
                                    // where the user can unlock the tracker and re-perform
                                    // the delete.
                                    //
                                    LockInfo lockInfo = tracker.getTrackerLockInfo(
                                    	trackerKey, new UserSessionKey[] {sessionKey});
                                    // A field cannot be deleted while the tracker is locked. The
                                    // locked page receives the tracker guid and lock info so the
                                    // user can unlock and try the delete again.
                                    if (lockInfo != null) {
                                        request.setAttribute("guid", trackerKey.getGuid());
                                        request.setAttribute("lockInfo", lockInfo);
                                        return findForward(actionMapping, "locked");
                                    }

                                    // Perform the deletion
                                    //
                                    tracker.deleteField(fieldDO.getId(),
                                        new UserSessionKey[] {sessionKey});
                                    SessionMessages.addSessionMessage(request,
                                        "admin.tracker.fieldDelete.success");
                                    fieldActionSucceeded = true;
                                }
                            }

                            // If the action succeeded, forward to the success
                            // page
                            //
                            if (fieldActionSucceeded) {
                                return findForward(actionMapping, "success");
                            }
                        }
                        catch (InvalidFieldValueException IFVe) {
                            // Checked field exceptions from the server calls are rethrown
                            // unchecked as SfSystemException. Exceptions declared by this method
                            // pass through unchanged.
                            throw new SfSystemException(IFVe);
                        }
                        catch (ObjectAlreadyExistsException OAEe) {
                            throw new SfSystemException(OAEe);
                        }
                        catch (InvalidDefaultFieldValueException IDFVe) {
                            throw new SfSystemException(IDFVe);
                        }
                        catch (InvalidFieldPatternException IFVPe) {
                            throw new SfSystemException(IFVPe);
                        }
                        catch (DisabledAndRequiredException DARe) {
                            throw new SfSystemException(DARe);
                        }
                        catch (HiddenAndRequiredException HARe) {
                            throw new SfSystemException(HARe);
                        }
                        catch (FieldValueInUseException CFDe) {
                            throw new SfSystemException(CFDe);
                        }
                        catch (FieldValueLengthException FVLe) {
                            throw new SfSystemException(FVLe);
                        }
                        catch (DependencyViolationException DVe) {
                            throw new SfSystemException(DVe);
                        }
                        catch (CannotDisableFieldException CDFe) {
                            throw new SfSystemException(CDFe);
                        }
                        catch (InvalidParentFieldException IPFe) {
                            throw new SfSystemException(IPFe);
                        }
                        finally {
                            // This finally also runs on the locked forward and when an exception
                            // propagates, so the fields tab is always the one selected. The page
                            // data is filled only when the action did not succeed.
                            request.setAttribute("selectedTab", TAB_TRACKER_FIELDS);
                            if (!fieldActionSucceeded)
                                putInfoIntoRequest(request, currentAssignDO, categoryField, assignedToField, atForm, releaseList);
                        }
                    } else {
                        // No field was selected
                        errors.add(ActionErrors.GLOBAL_MESSAGE,
                            new ActionMessage("error.noFieldSelected"));
                    }
                }
            }
        }
        else {
        	
        	//Launch popup window for labels
        	if (request.getParameter("labelPopup") != null) {        		
        		// Popups are only opened on a plain view. labelPopup is checked before fldly, so
        		// it wins when both are present.
        		return launchSeparatorPopup(actionMapping, request, trackerKey, session, false);
        	}
        	
        	//Launch popup window for edit labels
        	if (request.getParameter("fldly") != null) {        	
        		return launchSeparatorPopup(actionMapping, request, trackerKey, session, true);
        	}
        	
        	//Set separator type  
        	setSeparatorTypeInRequest(request, session, atForm);
        	
            setplanningToolDatatoForm(atForm, trackerDO);
            // The tab requested in the parameter is kept, and the fields tab is the default.
            String selectedTab = request.getParameter("selectedTab");
            if (StringUtil.isEmpty(selectedTab)) {
                request.setAttribute("selectedTab", TAB_TRACKER_FIELDS);
            } else {
                request.setAttribute("selectedTab", selectedTab);
            }
        }

        // Put the remaining data into the request
        //
        putInfoIntoRequest(request, currentAssignDO, categoryField, assignedToField, atForm, releaseList);

        // Save errors and return forward
        //
        saveErrors(request, errors);
        return findForward(actionMapping, "adminTracker");
    }

    private boolean deleteFolderFieldOrLayoutSeparator(FolderLayoutKey folderLayoutKey) throws NoSuchObjectException {
        UserSessionKey sessionKey = getSessionKey();
        HttpServletRequest request = SfActionServlet.getRequest();
		// The layout is read before deletion because its type and name are needed for the message
		// afterwards.
		FolderLayoutDO folderLayout = ServiceUtil.getFolderLayoutService().getFolderLayoutData(folderLayoutKey,
            new UserSessionKey[] {sessionKey});
		String folderLayoutType = folderLayout.getFieldType();
        ServiceUtil.getFolderLayoutService().deleteFolderLayout(folderLayoutKey, new UserSessionKey[] {sessionKey});
        if ("separator".equals(folderLayoutType)) {
        	String fieldName = folderLayout.getFieldName();
        	SessionMessages.addSessionMessage(request,
                "admin.tracker.delete." + fieldName + ".separator.success");
        }
        else {
        	SessionMessages.addSessionMessage(request,
                "admin.tracker.fieldDelete.success");
        }
        // Always true. Failures surface only as exceptions.
        return true;
    }
    
    /**
     * Process popup for adding or editing label.
     * 
     * @param actionMapping the action mapping for finding results
     * @param request the servlet request
     * @param trackerKey the tracker key
     * @param session the http session
     * @param forEdit if <code>true</code> then the popup is for editing a label
     * @return the separator popup forward
     */
	private ActionForward launchSeparatorPopup(ActionMapping actionMapping, HttpServletRequest request,
			TrackerKey trackerKey, HttpSession session, boolean forEdit) {
		
		//Call for adding label
    	if (!forEdit) {
	    	String separatorType = request.getParameter("labelPopup");
	    	//retrieve layout size
	    	List folderLayoutList = TrackerUtil.getFolderLayoutList(request, getSessionKey());
	    
	    	
	    	request.setAttribute("separatorType", separatorType);
	        request.setAttribute("trackerKey", trackerKey);
	        // layoutSize is the count of current layout entries, made available to the popup.
	        request.setAttribute("layoutSize", folderLayoutList.size());
	        //store value in the session
	        session.setAttribute(SESSION_DEFAULT_SEPARATOR, separatorType);
    	}
    	//Call for editing label
    	else {
    		
    		String folderLayoutId = request.getParameter("fldly");

    		try {
				FolderLayoutDO folderLayout = ServiceUtil.getFolderLayoutService().getFolderLayoutData(new FolderLayoutKey(folderLayoutId),
				    new UserSessionKey[] {getSessionKey()});
				
				request.setAttribute("separatorType", folderLayout.getFieldName());
				request.setAttribute("currentLabel", folderLayout.getFieldLabel());
			} catch (NoSuchObjectException e) {				
				throw new SfSystemException(e);				
			}
    		
			// fldyId carries the edited entry's id into the popup.
			request.setAttribute("fldyId", folderLayoutId);
    	}
    	
    	return findForward(actionMapping, "separatorPopup");
	}

	/**
	 * Sets request attribute named separatorTypeDisplay and the separator type of the form.
	 * The separator type is taken from the session if it was stored there by the
	 * "labelPopup" call, otherwise the section separator is used.
	 * 
	 * @param request the servlet request
	 * @param session the http session
	 * @param atForm the admin tracker form
	 */
	private void setSeparatorTypeInRequest(HttpServletRequest request, HttpSession session, AdminTrackerForm atForm) {
		// An empty or missing session value falls back to the section separator.
		if (!StringUtil.isEmpty((String) session.getAttribute(SESSION_DEFAULT_SEPARATOR))) {
			
                	String separatorType = (String) session.getAttribute(SESSION_DEFAULT_SEPARATOR);
                	
                	atForm.setSeparatorType(separatorType);
                    request.setAttribute("separatorTypeDisplay", MessageUtil.renderStringIfExists(request,
                            "tracker", "admin.tracker.separator_type.value." + separatorType));
		}
        else {
                	request.setAttribute("separatorTypeDisplay", MessageUtil.renderStringIfExists(request,
                            "tracker", "admin.tracker.separator_type.value.sectionSeparator"));
                    
                    atForm.setSeparatorType("sectionSeparator");
        }                                
	}

	/**
     * Change the order of visibility for the fields and save it.
     * 
     * @param request the servlet request
     * @param atForm the admin tracker form
     * @return the success forward
     */
    @SuppressWarnings("unchecked")
	private ActionForward applyChanges(HttpServletRequest request, ActionMapping actionMapping,
			AdminTrackerForm atForm, UserSessionKey sessionKey, TrackerKey trackerKey) throws Exception {
		
		List folderLayoutList = TrackerUtil.getFolderLayoutList(request, getSessionKey());
		Map idFolderLayoutDOMap = new HashMap(folderLayoutList.size());
		Iterator itr = folderLayoutList.iterator();
		
		while (itr.hasNext()) {
			FolderLayoutDO folderLayoutDO = (FolderLayoutDO) itr.next();
			
			idFolderLayoutDOMap.put(folderLayoutDO.getKey().getGuid(), folderLayoutDO);
		}
		
		String folderLayoutIds =  atForm.getFolderLayoutIds();
		// An empty string splits to a single "" element, which matches no entry. A null value
		// throws NullPointerException, which the caller wraps in SfSystemException.
		String[] ids = folderLayoutIds.split(",");
		
		// The display order is the position in the comma list. For example, "g3,g1" gives g3 order
		// 0 and g1 order 1. Ids with no matching layout entry are skipped, and entries missing
		// from the list keep their old order.
		for (int i = 0; i < ids.length; i++) {
			String id = ids[i];
			
			FolderLayoutDO folderLayoutDO = (FolderLayoutDO) idFolderLayoutDOMap.get(id);

			if (folderLayoutDO != null) {
				folderLayoutDO.setDisplayOrder(i);				
			}		
		}
		
		// The whole list is sent back, including entries whose order was not touched.
		ServiceUtil.getFolderLayoutService().setFolderLayout(trackerKey, folderLayoutList, new UserSessionKey[]{sessionKey});
		
		SessionMessages.addSessionMessage(request, "admin.tracker.changeSaved.success");
		return findForward(actionMapping, "success");
	}

	/**
     * Saves the data in the form into the tracker data object, and also
     * sets a success message and selects the auto assign tab.  This encapsulates
     * the saving behavior for the post-submit collecting stage.
     *
     * @param atForm               form containing the necessary data for tracker updating
     * @param currentAssignDO      object containing the data needed to do auto assignment
     * @param tracker              tracker service
     * @param request              the servlet request
     * @exception VersionMismatchException if the tracker has been updated
     *   on the server since it was retrieved for this client.
     * @exception NoSuchObjectException if tracker data does not exist
     */
    private void doSave(
        AdminTrackerForm atForm,
        AutoAssignDO currentAssignDO,
        TrackerService tracker,
        HttpServletRequest request)

        throws VersionMismatchException, NoSuchObjectException
    {
        // Save the information into the trackerDO
        //
        UserSessionKey sessionKey = getSessionKey();
        TrackerKey trackerKey = (TrackerKey)getFolderKey();

        // Get the relavant data
        //
        TrackerDO trackerDO = tracker.getTrackerData(trackerKey,
            new UserSessionKey[] { sessionKey });

        String selectedFieldValue = atForm.getSelectedFieldValue();
        // Only the first character of the selected value picks the auto-assign field. An empty
        // string throws StringIndexOutOfBoundsException and a null value throws
        // NullPointerException.
        char selectedFieldValueAsChar = selectedFieldValue.charAt(0);
        AutoAssignField newAutoAssignField = AutoAssignField.getAutoAssignField(selectedFieldValueAsChar);
        currentAssignDO.setAutoAssignField(newAutoAssignField);

        // Save the mapping of category or release to user
        //
        if (newAutoAssignField.equals(AutoAssignField.CATEGORY)) {
            currentAssignDO.setAssignments(convertUserIdsToUsernames(atForm.getCategoryAssignmentMap()));
        } else if (newAutoAssignField.equals(AutoAssignField.RELEASE)) {
            currentAssignDO.setAssignments(convertUserIdsToUsernames(atForm.getReleaseAssignmentMap()));
        } else {
            // Clear any assignments because they weren't selected.
            currentAssignDO.setAssignments(new NamedValues());
        }

        // Perform the save on the service objects
        //
        try {
        	// currentAssignDO was read with the first tracker fetch and has been changed in place.
        	// Because of that, the putInfoIntoRequest call after doSave shows the settings just
        	// saved, not the old ones.
        	trackerDO.setAutoAssignments(currentAssignDO);
            tracker.setTrackerData(trackerDO, new UserSessionKey[] { sessionKey });
        } catch(InvalidUsernameException e) {
            throw new SfSystemException(e);
        } catch(PlanningToolFieldMissingException ptfme) {
        	throw new SfSystemException(ptfme);
        }

        // Build success message
        //
        SessionMessages.addSessionMessage(request, "edit.autoassign.message.success");

        request.setAttribute("selectedTab", TAB_AUTOASSIGN);
    }

    /**
     * Sets the following passed values in the jsp context:
     * <ul>
     * <li> projectData -> projectData
     * <li> trackerData -> trackerData
     * <li> categoryFieldRequired, categoryFieldValues -> category field data
     * <li> releaseList -> releaseList
     * <li> showPlanningToolTab, showPlanningToolFieldError -> planning tool flags
     * </ul>
     *
     * @param request       the servlet request
     * @param trackerDO     the tracker data object
     * @param categoryField the category field
     * @param releaseList   list of releases
     */
    private void setRequestAttributes(
        HttpServletRequest request,
        TrackerDO trackerDO,
        FieldDO categoryField,
        DataList releaseList)
    {
        request.setAttribute("projectData", getProjectData());
        request.setAttribute("trackerData", trackerDO);

        // Add category field data and the release list
        //
        request.setAttribute("categoryFieldRequired", Boolean.toString(categoryField.getIsRequired()));
        request.setAttribute("categoryFieldValues", categoryField.getFieldValues());
        request.setAttribute("releaseList", releaseList);
        
        ConfigurationDO configDO = SfConfiguration.getConfiguration();
        request.setAttribute("showPlanningToolTab", configDO.getIsPlanningToolEnabled());
        // The field error flag always starts as false here.
        request.setAttribute("showPlanningToolFieldError", Boolean.FALSE);
    }

    /**
     * Gets the tracker message which should be displayed as the result of
     * changing the planning tool settings.  Based on the change, the message
     * may indicate that the planning tool has been enabled/disabled or its field changed.
     *
     * @param form  the new adminTracker form
     * @param trackerDO  the old tracker data
     * @return a string i18n key corresponding to the appropriate message
     */
    protected String getPlanningToolSaveMessage(AdminTrackerForm form, TrackerDO trackerDO) {

        boolean newEnableValue = form.getEnablePlanningTool();
        boolean oldEnableValue = trackerDO.getIsPlanningToolEnabled();

        // Disabling always gives the disabled message. When enabled, the message depends on the
        // old state: already enabled means only the field changed, otherwise the tool was just
        // enabled.
        if (!newEnableValue) {
            return "admin.tracker.planningTool.success.disabled";
        } else if (oldEnableValue == true) {
            return "admin.tracker.planningTool.success.field.changed";
        } else {
            return "admin.tracker.planningTool.success.enabled";
        }
    }

    /**
     * Puts the necessary info in the request, which includes the members that
     * can be assigned, the current auto assignments and the fields usable by
     * the planning tool.
     *
     * @param request          the servlet request
     * @param currentAssignDO  object containing the data needed to do auto assignment
     * @param categoryField    field for category
     * @param assignedToField  field for assigned to
     * @param atForm           the admin tracker form
     * @param releaseList      list of releases
     */
    private void putInfoIntoRequest(
        HttpServletRequest request,
        AutoAssignDO currentAssignDO,
        FieldDO categoryField,
        FieldDO assignedToField,
        AdminTrackerForm atForm,
        DataList releaseList)

        throws NoSuchObjectException
    {
    	TrackerUtil.getFolderLayoutList(request, getSessionKey());
        request.setAttribute("textDisplayType", FieldDisplayType.TEXT.toString());
        
        TrackerKey trackerKey = (TrackerKey)getFolderKey();

        // Set up the hash form of the admin list of members
        //
        UserList memberList = null;
        try {
        	// The assignedTo field's user filter decides the candidate list.
        	// "user_edit_permission" lists users with edit permission on the tracker, and any
        	// other filter lists users by the field's role filters.
        	if ("user_edit_permission".equals(assignedToField.getUserFilter())) {
            	memberList = getAccessControlService ().
            		listUsersWithPermissionOnObject (trackerKey, ArtifactType.CATEGORY_EDIT.EDIT,
		                    false, false, true, true, true, false, new UserSessionKey [] { getSessionKey () } );
            }
            else {
                FolderPath folderPath = getCoreService().getFolderPath(trackerKey,
                    new UserSessionKey[] { getSessionKey() });
            	memberList = ServiceUtil.getUserService().listUsersByRoles(
            		folderPath.getFolderPathString (), assignedToField.getFolderPath().getProjectPathString(),
                assignedToField.getFieldRoleFilters(), null, new UserSessionKey[] { getSessionKey() });
            }

            request.setAttribute("memberList", memberList);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        // memberList is expected to be non-null here. Names are extracted only for the category
        // and release modes, and getAssigneeNotInList uses them to skip current members.
        Set memberNames = new HashSet(memberList.size());

        // Get the mapping to the currently selected persons.
        //
        AutoAssignField currentAssignField = currentAssignDO.getAutoAssignField();

        if (currentAssignField.equals(AutoAssignField.CATEGORY)) {
            extractNamesFromList(memberList, memberNames);

            // Collect the keys of the current assignments.
            Set assignmentKeySet = new HashSet();
            for (Iterator it = currentAssignDO.getAssignments().keySet().iterator(); it.hasNext();) {
                String assignKey = (String)it.next();
                assignmentKeySet.add(assignKey);
            }

            // Go through all of the fields and put an autoassign for it if there is one
            //
            FieldValueDO[] valueDOs = categoryField.getFieldValues();
            UserRow assigneeForCategory = new UserRow();
            for (int i = 0; i < valueDOs.length; i++) {
                FieldValueDO valueDO = valueDOs[i];

                String valueId = valueDO.getId().getGuid();
                // Removing each current category value's id leaves in this set only assignment
                // keys that match no category value. Those leftovers are handled after the loop as
                // the "None" assignment.
                assignmentKeySet.remove(valueId);
                String currentAssignedUsername = currentAssignDO.getAssignments().get(valueId);
                if (currentAssignedUsername != null) {
                    atForm.setCategoryAutoAssignUser(valueId, getUserId(currentAssignedUsername));
                    assigneeForCategory = getAssigneeNotInList(request, memberNames, currentAssignedUsername);
                }
                request.setAttribute("assignee_Cat_" + valueId, assigneeForCategory);
                // Resetting to null after each value means a later value with no assignment gets
                // null as its assignee attribute, not the row of the value before it.
                assigneeForCategory = null;
            }

            // Take care of the remaining assignments, which match no category value
            //
            if (!assignmentKeySet.isEmpty()) {
                // Every leftover key writes to the same form entry ("") and the same
                // assignee_Cat_None attribute, so only the last key iterated survives. HashSet
                // iteration order is not defined, so which one that is is not fixed.
                for (Iterator it = assignmentKeySet.iterator(); it.hasNext();) {
                    String noneFieldValueId = (String)it.next();
                    String currentAssignedUsername = currentAssignDO.getAssignments().get(noneFieldValueId);
                    atForm.setCategoryAutoAssignUser("", getUserId(currentAssignedUsername));
                    assigneeForCategory = getAssigneeNotInList(request, memberNames, currentAssignedUsername);
                    request.setAttribute("assignee_Cat_None", assigneeForCategory);
                    assigneeForCategory = null;
                }
            }

            // Reset the release auto assign settings.
            atForm.emptyAllReleaseAutoAssignment();
        } else if (currentAssignField.equals(AutoAssignField.RELEASE)) {
            extractNamesFromList(memberList, memberNames);

            // Iterate all the release mappings.
            //
            UserRow assigneeForRelease = new UserRow();
            // releaseList is null when the user may not view releases. In that case only the
            // nullRelease assignment is set up.
            if (releaseList != null) {
                for (Iterator iterator = releaseList.iterator(); iterator.hasNext();) {
                    ReleaseRow releaseRow = (ReleaseRow)iterator.next();
                    String releaseId = releaseRow.getId().getGuid();
                    String currentAssignedUsername = currentAssignDO.getAssignments().get(releaseId);
                    if (currentAssignedUsername != null) {
                        atForm.setReleaseAutoAssignUser(releaseId, getUserId(currentAssignedUsername));
                        assigneeForRelease = getAssigneeNotInList(request, memberNames, currentAssignedUsername);
                    }
                    request.setAttribute("assignee_Rel_" + releaseId, assigneeForRelease);
                    assigneeForRelease = null;
                }
            }

            // Set up the assignment for the fake id of null release, and pass
            // along the assignment to the form.
            String currentAssignedUsername = currentAssignDO.getAssignments().get("nullRelease");
            atForm.setReleaseAutoAssignUser("nullRelease", getUserId(currentAssignedUsername));
            assigneeForRelease = getAssigneeNotInList(request, memberNames, currentAssignedUsername);
            request.setAttribute("assignee_Rel_None", assigneeForRelease);

            // Reset the category auto assign settings.
            atForm.emptyAllCategoryAutoAssignment();
        } else {
            // With neither category nor release selected, both maps on the form are cleared so no
            // stale assignments are shown.
            atForm.emptyAllReleaseAutoAssignment();
            atForm.emptyAllCategoryAutoAssignment();
        }

        // Set up the selected autoAssignField
        //
        atForm.setSelectedFieldValue(currentAssignField.getValueAsString());
        request.setAttribute("autoAssignField", currentAssignField);

        // Put all available fields in the list that are of type DROPDOWN.
        //
        FieldService fieldService = ServiceUtil.getFieldService();
        List planningToolFieldList = new ArrayList();
        List<Field> fieldList = fieldService.getFieldList(getFolderKey(),
            new UserSessionKey[] { getSessionKey() });
        // Only dropdown fields are offered to the planning tool.
        String dropDowntype = FieldDisplayType.DROPDOWN.getValue();
        for (Iterator it = fieldList.iterator(); it.hasNext();) {
            Field fieldRow = (Field)it.next();
            if (dropDowntype.equals(fieldRow.getDisplayType())) {
                planningToolFieldList.add(fieldRow);
            }
        }
        request.setAttribute("planningToolFieldList", planningToolFieldList);
    }

    /**
     * Convert the supplied userIds to usernames.  If we fail to find an assignment
     * for a category, we just return an empty string for that category.
     *
     * @param assignmentMap  the Map of catid to userid
     * @return a NamedValues object with key being the catid and the value being
     *         the username.
     */
    private NamedValues convertUserIdsToUsernames(NamedValues assignmentMap) {

        NamedValues result = new NamedValues();
        for (Iterator iterator = assignmentMap.keySet().iterator(); iterator.hasNext();) {
            String key = (String)iterator.next();
            String userId = assignmentMap.get(key);
            // Keys are always kept. An empty user id, or one the service cannot find, is stored as
            // "" for that key.
            if (!StringUtil.isEmpty(userId)) {
                try {
                    result.put(key, getUserService().getUsername(userId,
                        new UserSessionKey[] { getSessionKey() }));
                } catch (NoSuchObjectException e) {
                    result.put(key, "");
                }
            }
            else {
                result.put(key, "");
            }
        }
        return result;
    }

    /**
     * Returns the id of the assignee of the category or the empty
     * string if the user does not exist.
     *
     * <P>An empty username is mapped to the nobody user without a service lookup
     *
     * @param username  the name of the user for which we want the id
     * @return  the String representation of the GUID of the users
     */
    private String getUserId(String username) {

    	// Shortcut for an empty username
    	//
    	if (StringUtil.isEmpty(username))
    		return getNobodyUserId();

        String userid;
        try {
            userid = getUserService().getUserKey(username, new UserSessionKey[] {getSessionKey() }).getGuid();
        } catch (InvalidUsernameException e) {
            return "";
        }
        if (!StringUtil.isEmpty(userid)) {
            return userid;
        }
        return "";
    }

    /**
     * Set the {@link AdminTrackerForm} with the needed data for the planning tool.
     *
     * @param atForm       The {@link AdminTrackerForm} that you edit here
     * @param trackerData  The complete tracker object that was read from the database.
     */
    private void setplanningToolDatatoForm(AdminTrackerForm atForm, TrackerDO trackerData) {
        atForm.setEnablePlanningTool(trackerData.getIsPlanningToolEnabled());
        // The form holds the planning tool field's guid, or null when the tracker has none.
        if (trackerData.getPlanningToolField() != null) {
            atForm.setPlanningToolField(trackerData.getPlanningToolField().key().getGuid());
        } else {
            atForm.setPlanningToolField(null);
        }
    }

    /**
     * Handles a request to disable the specified field.
     *
     * @param fieldDO     the object holding the data for the field to disable
     * @param trackerDO   the object holding the data for the tracker
     * @param sessionKey  the user session key
     * @param errors      the object holding any errors found
     * @param request     the servlet request
     *
     * @return  true if the field was disabled, false otherwise
     *
     * @throws VersionMismatchException
     * @throws FieldException
     * @throws FieldValueAlreadyExistsException
     * @throws FieldValueRequiredException
     * @throws NoSuchObjectException
     * @throws InvalidFieldValueException
     * @throws ObjectAlreadyExistsException
     * @throws FieldValueLengthException
     * @throws FieldValueInUseException
     * @throws InvalidFieldUserFilterException
     * @throws DependencyViolationException
     * @throws InvalidDefaultFieldValueException
     * @throws CannotDisableFieldException
     * @throws DisabledAndRequiredException
     * @throws InvalidFieldPatternException
     * @throws InvalidParentFieldException
     * @throws InvalidFlagFieldHierarchyException
     * @throws HiddenAndRequiredException
     */
	private boolean handleDisableCommand(FieldDO fieldDO, final TrackerDO trackerDO,
		final UserSessionKey sessionKey, final ActionErrors errors, final HttpServletRequest request)
		throws VersionMismatchException, FieldException, FieldValueAlreadyExistsException,
            FieldValueRequiredException, NoSuchObjectException, InvalidFieldValueException,
            ObjectAlreadyExistsException, FieldValueLengthException, FieldValueInUseException,
            InvalidFieldUserFilterException, DependencyViolationException, InvalidDefaultFieldValueException,
            CannotDisableFieldException, DisabledAndRequiredException, InvalidFieldPatternException,
            InvalidParentFieldException, InvalidFlagFieldHierarchyException, HiddenAndRequiredException
	{
		FieldService fieldService = ServiceUtil.getFieldService();
		TrackerService tracker = ServiceUtil.getTrackerService();
		boolean disableField = false;
		
		// Check if it's possible to disable field based on it's name
		//
		if (fieldDO.getName().equals("status") || fieldDO.getName().equals("priority")) {
			errors.add(ActionErrors.GLOBAL_MESSAGE,
					new ActionMessage("errors.cannot-disable-field"));
		}
		else if (fieldDO.getIsRequired()) {
			errors.add(ActionErrors.GLOBAL_MESSAGE,
				new ActionMessage("error.invalid.requiredAndDisabled"));
	    } 

		// If the field is required in any transitions, you cannot
		// disable it either
		//
	    else if (fieldService.isFieldRequiredInAnyTransitions(fieldDO.key(), trackerDO.key(),
	    	new UserSessionKey[] { sessionKey }))
	    {
	        errors.add(ActionErrors.GLOBAL_MESSAGE,
				new ActionMessage("error.invalid.requiredInTransitionAndDisabled"));
	    } 

	    // Cannot disable the autosumming field if it has values
	    // in artifacts.
	    //
		else if ("autosumming".equals(fieldDO.getName())) {
	    	// The autosumming field can be disabled only when no artifact has autosumming on.
	    	List artifactList = tracker.listArtifactsWithAutosummingOn(trackerDO.key(),
	    		new UserSessionKey[] { sessionKey });
	    	if (!artifactList.isEmpty()) {
	    		errors.add(ActionErrors.GLOBAL_MESSAGE,
	    			new ActionMessage("errors.cannot-disable-autosumming-field"));
	    	}
	    	else {
	    		disableField = true;
	    	}
	    }
	    
	    // Cannot disable the autoSummingPoints field if it has values
	    // in artifacts.
	    //
		else if ("autoSummingPoints".equals(fieldDO.getName())) {
	    	// The same rule applies to autoSummingPoints: it can be disabled only when no artifact
	    	// uses it.
	    	List artifactList = tracker.listArtifactsWithAutoSummingPointsOn(trackerDO.key(),
	    		new UserSessionKey[] { sessionKey });
	    	if (!artifactList.isEmpty()) {
	    		errors.add(ActionErrors.GLOBAL_MESSAGE,
	    			new ActionMessage("errors.cannot-disable-autosumming-points-field"));
	    	}
	    	else {
	    		disableField = true;
	    	}
	    }
		
		// Everything seems okay
		//
	    else {
	    	disableField = true;
	    }
	    if (disableField) {
	    	fieldDO.setIsDisabled(true);
	        tracker.setFieldData1(fieldDO, new UserSessionKey[] { sessionKey });
	        SessionMessages.addSessionMessage(request, "admin.tracker.fieldDisable.success");
	    }
	    // When this returns false, errors holds the reason, and the caller stays on the admin page
	    // with that error.
	    return disableField;
	}


    /**
     * Return the UserRow for the specified user or null if it is in the list.  Note that
     * the only elements populated in the row are the fullname and ID.  No other information (like
     * email) is populated even if it is available.
     *
     * @param request        The servlet container request.
     * @param memberNames    the member names
     * @param currentAssignedUsername   the name of the user
     *
     * @return the user data
     */
    private UserRow getAssigneeNotInList(HttpServletRequest request, Set memberNames,
        String currentAssignedUsername)
    {
        // Empty, whitespace-only and "nobody" names give null, and so do names already in the
        // member list. A row is built only for assignees who are not current members, so the page
        // can still show them.
        if (StringUtil.isEmptyContents(currentAssignedUsername) || "nobody".equals(currentAssignedUsername)) {
            return null;
        }
        if (memberNames.contains(currentAssignedUsername)) {
            return null;
        }
        TrackerKey trackerKey = (TrackerKey)getFolderKey();
        try {
            // Get the user they were auto assigned to
            //
            UserDO currentAssignee = getUserService().getUserData(
                currentAssignedUsername,  new UserSessionKey[] { getSessionKey() });

            // Check if the user still has permission on the tracker.
            //
            boolean hasPermission = getAccessControlService().hasPermission(
                currentAssignedUsername, ArtifactType.CATEGORY_EDIT.EDIT, trackerKey,
                new UserSessionKey[] { getSessionKey() });

            UserRow currentAssigneeRow = new UserRow();
            currentAssigneeRow.setId(currentAssignee.getId());
            // When the user has lost edit permission on the tracker, the localized
            // lost-permissions text is appended to the full name.
            currentAssigneeRow.setFullName(currentAssignee.getFullName()
                + (hasPermission
                    ? ""
                    : (" " + Localizer.getLocalizedCommonString("common.lost_permissions",
                        RequestUtil.getUserLocale(request)))));
            return currentAssigneeRow;

        } catch (InvalidUsernameException e) {
            // An assigned username that no longer resolves is wrapped as an unchecked
            // SfSystemException.
            throw new SfSystemException(e);
        }
    }

    /**
     * Adds each user's username to the set. Duplicates collapse because it is a set.
     */
    private void extractNamesFromList(UserList userList, Set userNames) {
        for (Iterator iterator = userList.iterator(); iterator.hasNext();) {
            UserRow userRow = (UserRow)iterator.next();
            userNames.add(userRow.getUsername());
        }
    }
}
