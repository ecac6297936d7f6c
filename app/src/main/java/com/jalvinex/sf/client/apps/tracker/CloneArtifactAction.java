/*
 * Builds the "create artifact" page prefilled from an existing artifact, so a user can submit a
 * copy into the current tracker. protectedExecute checks permission and returns the "locked"
 * forward if the tracker is locked. It then sets the page's request attributes, loads the source
 * artifact and copies its title, description, priority, assignee, tags, releases and planning
 * folder into the form. populateFormdata walks every field of the target tracker and copies
 * built-in and flex values when they fit the target field, otherwise applying the field's default.
 * The private helpers check dropdown and multiselect values against the target's allowed values
 * and format user and date values for the form.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.FieldUtil;
import com.jalvinex.sf.client.util.TagUtil;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;
import com.jalvinex.sf.common.team.TeamUtil;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.common.wiki.parser.TextParserUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.frs.ReleaseListFilter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for creating a new artifact as a clone of an existing one.
 */

public class CloneArtifactAction
	extends CreateArtifactAction
{
	protected static final Logger smLogger = Logger.getLogger(CloneArtifactAction.class);

	/**
	 * Execute the action following successful authentication.
	 *
	 * @param mapping The mapping
	 * @param form The form
	 * @param request The request
	 * @param response The response
	 * @return The action forward for the flow
	 * @exception RBACPermissionDeniedException User does not have permission carry out this operation.
	 * @exception NoSuchObjectException Could not find object by key.
	 * @throws PermissionDeniedException Permission check failed.
	 */
	@Override
	public ActionForward protectedExecute(
		ActionMapping mapping,
		ActionForm	form,
		HttpServletRequest	request,
		HttpServletResponse response
		) throws RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException
	{

		// Both checks must fail to deny access: EDIT permission on artifacts, or CREATE_ARTIFACT
		// on the current folder path, is enough to continue.
		if (!AccessControl.hasPermission(
				request,
				ArtifactType.CATEGORY_EDIT.EDIT)
			 && !AccessControl.hasPermission(
				 request,
				 TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT,
				 RequestUtil.getFolderPath(request)))
		{
			throw new RBACPermissionDeniedException();
		}

		final UserSessionKey sessionKey = getSessionKey();

		final TrackerService tracker = ServiceUtil.getTrackerService();
		final ActionErrors errors = new ActionErrors();
		final CreateArtifactForm artifactForm = (CreateArtifactForm) form;

		// get all the fields of this tracker.
		final FieldDO[] allFields = ServiceUtil.getFieldService().getAllFieldsWithNulls(getFolderKey(), new UserSessionKey[]{sessionKey});

		final FrsService frs = ServiceUtil.getFrsService();

		ConfigurationDO configDO = SfConfiguration.getConfiguration();

		// Set the description editor attribute from the configuration on the request.
		request.setAttribute("description_editor", configDO.getArtifactDescEditor());

		String url =
			UiUtil.generateUrlForJavascript("/sf", "/sfmain", "/do/addAttachment", this.getFolderPath(), null);
		request.setAttribute("attachmentIdString", url);

		// Set the suppress warning flag correctly based on whether we were just submitted
		request.setAttribute("suppressWarning", !isSubmitted());

		TrackerKey trackerKey = (TrackerKey) getFolderKey();
		// A non-null lock makes the action return the "locked" forward with the tracker guid and
		// lock details, before the source artifact is read or the form is touched.
		LockInfo lockInfo = tracker.getTrackerLockInfo(trackerKey, new UserSessionKey[]{sessionKey});

		if (lockInfo != null)
		{
			request.setAttribute("guid", trackerKey.getGuid());
			request.setAttribute("lockInfo", lockInfo);
			return findForward(mapping, "locked");
		}

		checkWorkflowTransitions(request);
		
		String returnUrl = request.getParameter("returnUrlKey");

		String artifactId;
		// The source artifact id comes from the action's item key when one is set, otherwise from
		// the artifactId request parameter.
		if(this.getItemKey()== null)
			artifactId = request.getParameter("artifactId");
		else
			artifactId = this.getItemKey().getGuid();
		
		// Absent parameter gives false; a present one is true only when Boolean.valueOf parses it
		// as "true", ignoring case, so "yes" gives false.
		Boolean createAssociation = request.getParameter("createAssociation") != null 
			? Boolean.valueOf(request.getParameter("createAssociation")).booleanValue()
			: false;

		request.setAttribute("cancelPathString", getFolderPath().getPathString());
		request.setAttribute("cancelPage", "/do/listArtifacts");
		request.setAttribute("cancelModule", "tracker");
		request.setAttribute("sourceArtfKey", artifactId);
		request.setAttribute("createAssociation", createAssociation);
		// With a return key "abc" the cancel query string becomes "followUrlKey=abc" and the key
		// is passed on; without one the query string is empty and returnUrlKey is not set.
		if (StringUtil.isEmpty(returnUrl))
		{
			request.setAttribute("cancelQuerystring", "");
		}
		else
		{
			request.setAttribute("cancelQuerystring","followUrlKey=" +returnUrl);
			request.setAttribute("returnUrlKey",returnUrl);
		}
		request.setAttribute("cancelPathString", getFolderPath().getPathString());

		// store this tracker in the session as the default tracker for creating artifacts
		if (!StringUtil.isEmpty(request.getParameter("setDefaultTracker")))
		{
			HttpSession session = request.getSession();
			session.setAttribute("createInTracker", trackerKey);
		}

		// report units will default to the tracker unit
		TrackerDO tracker_data = tracker.getTrackerData(trackerKey, false, new UserSessionKey[]{getSessionKey()});
		// Both effort units start as the tracker's unit, whatever unit the source artifact used.
		artifactForm.setEstimatedEffortUnit(tracker_data.getTrackerUnitId().getGuid());
		artifactForm.setRemainingEffortUnit(tracker_data.getTrackerUnitId().getGuid());

		// set the defaults from DB.
		setFieldsMap(request, errors, false, allFields, null);

		// Read after the tracker defaults are set, so the values copied below overwrite those
		// defaults on the form.
		ArtifactDO artifact_data =tracker.getArtifactData(new ArtifactKey(artifactId), new UserSessionKey[]{getSessionKey()});
		
		artifactForm.setTitle(artifact_data.getTitle());
		artifactForm.setDescription(artifact_data.getDescription());
		artifactForm.setAutosumming(artifact_data.getAutosumming());
		artifactForm.setAutoSummingPoints(artifact_data.getAutoSummingPoints());
		artifactForm.setPriority(artifact_data.getPriority());
		// The page gets an XML-escaped copy of the description, while the form keeps the raw text.
		request.setAttribute("description", TextParserUtil.escapeXml(artifact_data.getDescription()));
		
		try
		{
			// Tests whether the source artifact's assignee has EDIT permission on that artifact;
			// the assignee is carried over only if this holds.
			final boolean hasProperPermission =
				getAccessControlService().hasPermission(
					artifact_data.getAssignedTo(),
					getProjectPath(),
					ArtifactType.CATEGORY_EDIT.EDIT,
					artifact_data.key(),
					new UserSessionKey[]{sessionKey});
			
			UserDO user_data;
			// A "nobody" assignee, or one lacking permission, is shown as "None" and backed by the
			// nobody user's data.
			if ("nobody".equals(artifact_data.getAssignedTo()) || !hasProperPermission)
			{
				user_data = getUserService().getNobodyUserData(new UserSessionKey[]{sessionKey});
				request.setAttribute("assignedToUserName", "None");
			}
			else
			{
				user_data = getUserService().getUserData(artifact_data.getAssignedTo(), new UserSessionKey[]{sessionKey});
				request.setAttribute("assignedToUserName", user_data.getFullName());
			}
			
			request.setAttribute("assignedToUserId", user_data.getId().getGuid());
			// The form's assigned user key is looked up from the source assignee name when
			// permitted, else from "nobody".
			artifactForm.setAssignedUser(getUserService().getUserKey(hasProperPermission ? artifact_data.getAssignedTo() : "nobody", new UserSessionKey[]{getSessionKey()}).toString());
		}
		catch (InvalidUsernameException e)
		{
			// An unknown assignee name aborts the action, wrapped in SfSystemException.
			throw new SfSystemException(e);
		}

		// Set the tags and tag details, if any
		TagUtil.filterValidTagIdsAndSetTagDetails(request, tracker_data.getProjectId().getGuid(), artifact_data.getTagIds(), getSessionKey());

		request.setAttribute("editArtifactOperation", ArtifactType.CATEGORY_EDIT.EDIT);

		// Give the page its form action.
		request.setAttribute("formAction", getFormAction());

		// Only active releases of the current project are listed; frsPermission tells the page
		// whether a release list was set.
		try
		{
			//get active releases.
			final StringFilterable rpField = ReleaseListFilter.STATUS;
			final Filter rpFilter = StringFilter.newEqualsFilter(rpField, "active");

			final DataList releases = frs.listProjectReleases(getProjectPath(), rpFilter, true, new UserSessionKey[]{getSessionKey()});

			request.setAttribute("releaseList", releases);
			request.setAttribute("frsPermission",Boolean.TRUE);
		}
		catch (RBACPermissionDeniedException e)
		{
			//Without FRS access no release list is set.
			request.setAttribute("frsPermission",Boolean.FALSE);
		}
		catch (PermissionDeniedException e)
		{
			//Without FRS access no release list is set.
			request.setAttribute("frsPermission",Boolean.FALSE);
		}
		catch (SearchQuerySyntaxException e)
		{
			// A malformed release filter aborts the action, wrapped in SfSystemException.
			throw new SfSystemException(e);
		}

		PlanningFolderKey planningFolderKey = null;

		// The planning folder is kept only when the source artifact is in the current project;
		// otherwise no folder is preselected.
		if(getProjectKey()!=null && getProjectKey().equals(artifact_data.getProjectId()))
		{
			planningFolderKey = artifact_data.getPlanningFolderId() != null ? new PlanningFolderKey(artifact_data.getPlanningFolderId()) : null;
		}
		populatePlanningFolderDisplay(request, artifactForm, sessionKey, planningFolderKey);
		populateFormdata(request, artifactForm, artifact_data, allFields);

		// Setting a servlet request attribute to null removes it, so no item path reaches the
		// page.
		request.setAttribute("itemPath",null);
		
		return mapping.findForward("success");
	}


	/**
 	 * Fills the form and the request with the field values of the source artifact.
 	 */
	private void populateFormdata(HttpServletRequest request, CreateArtifactForm artifactForm, ArtifactDO artifact_data,
			FieldDO[] allFields)
	{
		// Guids of user-type flex fields, used at the end to look up display names for their
		// values.
		ArrayList<String> userFieldsList = new ArrayList<String>();
		// Flex fields shown on the create page, sorted and exposed as userDefinedFields once the
		// loop ends.
		ArrayList<FieldDO> editedFieldList = new ArrayList<FieldDO>();
		
		Locale locale = getLocale(request);
		
		Map srcFlexFieldMap = null;
		try
		{
			// Source tracker's flex fields keyed by name; target fields are matched to them by
			// name and display type.
			srcFlexFieldMap = ServiceUtil.getTrackerService().getFlexFieldMap((TrackerKey)artifact_data.getFolderId(), new UserSessionKey[]{getSessionKey()});
		}
		catch (NoSuchObjectException e1)
		{
			// without the source fields no flex values are copied
		}
		
		ValueMap flexfields = artifact_data.getFlexFields();
		
		// Each built-in field is matched by exact name; anything not named below is treated as a
		// flex field.
		for (int curField = 0; curField < allFields.length; curField++)
		{
			FieldDO fieldDO = allFields[curField];

			String fieldName = fieldDO.getName();

			// Status is never copied; the target field's default is applied only on the first
			// display.
			if (fieldName.equals("status"))
			{
				request.setAttribute("statusField", fieldDO);
				if (!isSubmitted())
					artifactForm.setStatus(TrackerFieldsUtil.getDefaultFieldValue(fieldDO));
			}
			else
			{
				if (fieldName.equals("category"))
				{
					request.setAttribute("categoryField", fieldDO);
					FieldUtil.FieldValueDisplay[] fvDisplay = FieldUtil.getFieldValueDisplayStrings(fieldDO.getFieldValues(), fieldDO.getIsRequired(), locale);
					request.setAttribute("categoryFieldValues", fvDisplay);
					// An allowed source category is copied; the next check falls back to the field
					// default when the form's category is still empty.
					if(!StringUtil.isEmptyContents(artifact_data.getCategory()))
						artifactForm.setCategory(getSelectedFieldValue(fieldDO.getFieldValues(), artifact_data.getCategory()));
					if(StringUtil.isEmpty(artifactForm.getCategory()))
						artifactForm.setCategory(TrackerFieldsUtil.getDefaultFieldValue(fieldDO));
				}
				else
				{
					if (fieldName.equals("team"))
					{
						TeamKey teamKey =null;
						
						// The source team is preselected only when the artifact belongs to the
						// current project; teams are always listed for the request's project.
						if(getProjectKey()!=null && getProjectKey().equals(artifact_data.getProjectId()))
						{
							teamKey = artifact_data.getTeamId();
						}
						TeamService team = ServiceUtil.getTeamService();
						Iterable<Team> teamList = null;
						try {
							teamList = team.getTeams(RequestUtil.getProjectKey(request).getGuid(), new String[]{getSessionKey().getGuid()});
						} catch (InvalidProjectException e) {
							// the team list stays empty
						} catch (PermissionDeniedException e) {
							// the team list stays empty
						}

						TeamUtil.populateTeamDataFromDB(
								request, 
								teamKey, 
								getProjectPath().getProjectPathString(), 
								teamList,
								getSessionKey().getGuid());
						// The form's team is read from the selectedTeamId request attribute after
						// the team data is populated.
						artifactForm.setTeam((String) request.getAttribute("selectedTeamId"));
					}
					else
					{
						if (fieldName.equals("group"))
						{
								request.setAttribute("groupField", fieldDO);
								FieldUtil.FieldValueDisplay[] fvDisplay = FieldUtil.getFieldValueDisplayStrings(fieldDO.getFieldValues(), fieldDO.getIsRequired(), locale);
								request.setAttribute("groupFieldValues", fvDisplay);
								if(!StringUtil.isEmptyContents(artifact_data.getGroup()))
									artifactForm.setGroup(getSelectedFieldValue(fieldDO.getFieldValues(), artifact_data.getGroup()));
								if(StringUtil.isEmpty(artifactForm.getGroup()))
									artifactForm.setGroup(TrackerFieldsUtil.getDefaultFieldValue(fieldDO));
						}
						else
						{
							if (fieldName.equals("customer"))
							{
									request.setAttribute("customerField", fieldDO);
									FieldUtil.FieldValueDisplay[] fvDisplay = FieldUtil.getFieldValueDisplayStrings(fieldDO.getFieldValues(), fieldDO.getIsRequired(), locale);
									request.setAttribute("customerFieldValues", fvDisplay);
									if(!StringUtil.isEmptyContents(artifact_data.getCustomer()))
										artifactForm.setCustomer(getSelectedFieldValue(fieldDO.getFieldValues(), artifact_data.getCustomer()));
									if(StringUtil.isEmpty(artifactForm.getCustomer()))
										artifactForm.setCustomer(TrackerFieldsUtil.getDefaultFieldValue(fieldDO));
							}
							else
							{
							  if (fieldName.equals("estimatedEffort"))
							  {
								request.setAttribute("estimatedEffortField", fieldDO);
								// Estimated and remaining effort are copied, actual effort is not,
								// and resolvedInRelease below is only exposed, never copied.
								artifactForm.setEstimatedEffort(artifact_data.getEstimatedEffort());
							  }
							  else
							  {
								if (fieldName.equals("actualEffort"))
								{
								  request.setAttribute("actualEffortField", fieldDO);
								}
								else
								{
								  if (fieldName.equals("remainingEffort"))
								  {
									request.setAttribute("remainingEffortField", fieldDO);
										artifactForm.setRemainingEffort(artifact_data.getRemainingEffort());
								  }
								  else
								  {
									if (fieldName.equals("reportedInRelease"))
									{
									  request.setAttribute("reportedInReleaseField", fieldDO);

										// The reported release path is copied only when present
										// and the source artifact is in the current project.
										if (artifact_data.getReleasePath() != null && getProjectKey() != null && getProjectKey().equals(artifact_data.getProjectId()))
									  
									  	artifactForm.setReleasePath(artifact_data.getReleasePath().getPathString());
									}
									else
									{
									  if (fieldName.equals("resolvedInRelease"))
									  {
										request.setAttribute("resolvedInReleaseField", fieldDO);
									  }
									  else
									  {
										if (fieldName.equals("points"))
										{
										  request.setAttribute("pointsField", fieldDO);
                                          artifactForm.setPoints(artifact_data.getPoints());
										}
										else
										{
											//all the other fields are flex fields.
										  
										  	if (!fieldDO.getIsHiddenOnCreate() && !fieldDO.getIsDisabled())
										  	{
											  	editedFieldList.add(fieldDO);

											    if(FieldDisplayType.USER.equals(fieldDO.getFieldDisplayType()))
											    {
											    	userFieldsList.add(fieldDO.getId().getGuid());
											    }
											    
											    // Values are copied only on the first display, so a
											    // redisplayed form keeps what the user submitted.
											    if (!isSubmitted())
											    {
											    	FieldDO srcField = srcFlexFieldMap != null ? (FieldDO) srcFlexFieldMap.get(fieldName) : null;
											    	// Source ["A","B"] against allowed {"B","C"}: "B"
											    	// matches, so isValueSelected is true and both "A"
											    	// and "B" are set; with no match the field's default
											    	// selection is used.
											    	if(FieldDisplayType.MULTISELECT.equals(fieldDO.getFieldDisplayType()))
											    	{
											    		Object[] values = flexfields.get(fieldName);
											    		boolean isValuePresent = false;
											    		// The source field must also be a multiselect with
											    		// at least one value; otherwise the default is
											    		// applied.
											    		if (srcField != null && FieldDisplayType.MULTISELECT.equals(srcField.getFieldDisplayType()) &&
											    			values != null &&
											    			values.length > 0 )
											    		{
											    			isValuePresent = isValueSelected((String[])values, fieldDO.getFieldValues());
											    		}
											    		if (isValuePresent)
											    		{
											    			artifactForm.setFlexFields(fieldDO.getId().getGuid(), (String [])values);
											    		}
											    		else
											    		{
											    			artifactForm.setFlexFields(
											    					fieldDO.getId().getGuid(),
											    					TrackerFieldsUtil.getDefaultMultiselectFieldValue(fieldDO));
											    		}
											    	}
											    	else
											    	{
											    		if (FieldDisplayType.USER.equals(fieldDO.getFieldDisplayType()))
											    		{
											    			setUserFlexField(fieldName, srcField, flexfields,
													 				artifactForm, fieldDO);
											    		}
											    		else if (FieldDisplayType.DROPDOWN.equals(fieldDO.getFieldDisplayType()))
										    			{
											    			Object[] values = flexfields.get(fieldName);
												    		boolean isValuePresent = false;
												    		// The dropdown value is copied only when the source
												    		// field is a dropdown with a first value that is an
												    		// allowed target value.
												    		if (srcField != null && FieldDisplayType.DROPDOWN.equals(srcField.getFieldDisplayType()) &&
												    			values != null &&
												    			values[0] != null )
												    		{
												    			isValuePresent = isValueSelected((String[])values, fieldDO.getFieldValues());
												    		}
												    		if (isValuePresent)
												    		{
												    			artifactForm.setFlexFieldValue(fieldDO.getId().getGuid(), (String)values[0]);
												    		}
												    		else
												    		{
												    			// With no usable source value the default is set
												    			// only when non-empty, leaving the form value unset
												    			// otherwise.
												    			String defaultVal = TrackerFieldsUtil.getDefaultFieldValue(fieldDO);
												    			if (!"".equals(defaultVal) )
												    				artifactForm.setFlexFieldValue(fieldDO.getId().getGuid(), defaultVal);
												    		}
										    			} 
											    		else if (FieldDisplayType.TEXT.equals(fieldDO.getFieldDisplayType()))
										    			{
											    			Object[] values = flexfields.get(fieldName);
											    			// A text value is copied as-is, with no check
											    			// against allowed values, when the source field is
											    			// also text.
											    			if (srcField != null && FieldDisplayType.TEXT.equals(srcField.getFieldDisplayType()) &&
											    				values != null &&
											    				values[0] != null)
												    		{
												    				artifactForm.setFlexFieldValue(fieldDO.getId().getGuid(), (String)values[0]);
												    		}
												    		else
												    		{
												    			//use the default text value of the field.
												    			String defaultVal = fieldDO.getDefaultTextValue();
												    			// An empty default text leaves the field unset on
												    			// the form.
												    			if (!"".equals(defaultVal) )
												    				artifactForm.setFlexFieldValue(fieldDO.getId().getGuid(), defaultVal);
												    		}
										    			} 
											    		else if (FieldDisplayType.DATE.equals(fieldDO.getFieldDisplayType()))
										    			{
											    			// Only a date copied from a date-type source field
											    			// is set; no default applies.
											    			setDateFlexField(fieldName, srcField, flexfields,
													 				artifactForm, fieldDO, request);
										    			}
											    	}
											    }
											}
										}
									  }
									}
								  }
								}
							  }
							}
						}
					}
				}
			}
		}
		// Exposes the flex values gathered above, including defaults, to the page.
		request.setAttribute("flexfieldsMap", artifactForm.getFlexFieldsMap());
		
		// User ids held in the user fields' form values are resolved to full names so the page can
		// display them.
		String[] userids = getUserFieldValues(userFieldsList, artifactForm.getFlexFieldsMap());
		Map userIdToFullNameMap = getUserService().getUserIdToFullnameMap(userids, new UserSessionKey[]{getSessionKey()});
		request.setAttribute("userIdToFullNameMap", userIdToFullNameMap);
		
		// Sorted with the request's locale so the field order on the page follows its comparator.
		Collections.sort(editedFieldList, new FieldDOComparator(getLocale(request)));
		request.setAttribute("userDefinedFields", editedFieldList);
	}

	/**
	 * return selected field value
	 */
	private String getSelectedFieldValue(FieldValueDO[] fieldValues, String fieldValue)
	{
		// Exact, case-sensitive match that returns the allowed list's own string, or null when the
		// source value is not allowed in the target field.
		for (FieldValueDO fv : fieldValues)
		{
			if (fv.getValue().equals(fieldValue))
			{
				return fv.getValue();
			}
		}
		return null;
	}
	
	/**
	 * Checks whether src values are present in allowed destination field values or not.
	 */
	private boolean isValueSelected(String[] srcFieldValues, FieldValueDO[] destFieldValues)
	{
		// True as soon as any one source value is allowed: ["X","High"] against {"Low","High"} is
		// true on "High"; a null target list gives false.
		boolean isValuePresent = false;
		if (destFieldValues != null)
		{
			for (String value : srcFieldValues)
			{
				for (FieldValueDO fieldValue : destFieldValues)
				{
					if (value.equals(fieldValue.getValue()) )
					{
				  		isValuePresent = true;
				  		break;
					}
				}
				// Stops the outer loop once a match is found, since one hit decides the result.
				if (isValuePresent)
				{
					break;
				}
			}
		}
		return isValuePresent;
	}
	
	/**
	 * Copies user flex values when the source field is also user-typed, joining the users' guids
	 * with commas, e.g. keys g1 and g2 become "g1,g2"; otherwise the field's default user
	 * selection is set.
	 */
	private void setUserFlexField(String fieldName, FieldDO srcField, ValueMap flexfields,
			final CreateArtifactForm artifactForm, FieldDO fieldDO) 
	{
			Object[] values = flexfields.get(fieldName);
    		if (srcField != null && FieldDisplayType.USER.equals(srcField.getFieldDisplayType()) &&
    			values != null &&
    			values.length > 0 )
    		{
    			String guid = fieldDO.getId().getGuid();
    			StringBuffer userGuids = new StringBuffer();
    			for (int j=0; j < values.length; j++ ) 
				{
					// A comma goes before every guid except the first, so no separator leads or
					// trails.
					if ( j != 0) {
						userGuids.append(",");
					}
					userGuids.append(((UserKey)values[j]).getGuid());		    					
				}	
    			artifactForm.setFlexFieldValue(
    					guid,
    					userGuids.toString());
    		}
    		else
    		{
    			//use default user values
    			artifactForm.setFlexFieldValue(
    					fieldDO.getId().getGuid(),
    					TrackerFieldsUtil.getDefaultUserselectFieldValue(fieldDO));
    		}
	}
		
	/**
	 * Copies only the first date of a date-typed source field, formatted for display using the
	 * request; with no compatible source date the form value is left unset.
	 */
	private void setDateFlexField(String fieldName, FieldDO srcField, ValueMap flexfields,
			final CreateArtifactForm artifactForm, FieldDO fieldDO, HttpServletRequest request) 
	{
		Object[] dateValues = flexfields.get(fieldName);
		if ( srcField != null && FieldDisplayType.DATE.equals(srcField.getFieldDisplayType()) &&
				dateValues != null && dateValues.length > 0)
		{
			artifactForm.setFlexFieldValue(
					fieldDO.getId().getGuid(),
					DateUtil.formatDisplayDate((Date)dateValues[0], request));
		}
	}

}
