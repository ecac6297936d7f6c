/*
 * Shows and saves the edit page for one custom field of a project's document folder, as a Struts
 * action. A request that carries a field id only loads the stored field into the form. A submitted
 * form without one is saved: doAllChecks validates it, the form settings are copied onto the
 * stored FieldDO, processDropdownChanges rebuilds the value list for dropdown and multiselect
 * fields, and DocumentService.setFieldData runs only when no error was collected.
 * fillFormFromFreshFetchedField and putInfoOnForm share the work of filling the FieldForm and the
 * request attributes the page reads.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.field.service.FieldService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.FieldUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.InactiveSessionException;
import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.docman.CannotDisableFieldException;
import com.jalvinex.sf.server.services.docman.DependencyViolationException;
import com.jalvinex.sf.server.services.docman.FieldValueInUseException;
import com.jalvinex.sf.server.services.field.DisabledAndRequiredException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldList;
import com.jalvinex.sf.server.services.field.FieldRow;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueHierarchyHelper;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FieldValueRelationshipDO;
import com.jalvinex.sf.server.services.field.FieldValueRequiredException;
import com.jalvinex.sf.server.services.field.HiddenAndRequiredException;
import com.jalvinex.sf.server.services.field.InvalidDefaultFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFieldPatternException;
import com.jalvinex.sf.server.services.field.InvalidFieldUserFilterException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFlagFieldHierarchyException;
import com.jalvinex.sf.server.services.field.InvalidParentFieldException;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * A request with a "fieldid" is treated as a first display, and a submitted request without one as
 * a save, which finds the field by the form's original name.
 */
public class EditFieldAction extends FieldAction
{
	/**
	 * The only submitted value accepted; any other submitted value makes protectedExecute throw
	 * SfSystemException.
	 */
	public static final String FORM_OPTION_SAVE = "save";
	/**
	 * Marker meaning "no parent field" in the parent select and "no default" in a dropdown's
	 * default value ids; it is never a field or value guid.
	 */
	public static final String DEFAULT_VALUE_NONE = "none";

	/**
	 * Bit flags OR-ed into the result of processDropdownChanges, so a save that removes one value
	 * and adds another yields 3.
	 */
	public static final int VALUE_DELETIONS = 1;
	public static final int VALUE_ADDITIONS = 2;

	/**
	 * Returns the "locked" forward when the folder is locked, "success" after a stored save, and
	 * otherwise the "editField" page with errors and page attributes set.
	 */
	@Override
	public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response)
	throws RBACPermissionDeniedException, FieldException, FieldValueAlreadyExistsException,
	FieldValueRequiredException, NoSuchObjectException, VersionMismatchException,
	InvalidDefaultFieldValueException, InvalidFieldValueException, DisabledAndRequiredException,
	CannotDisableFieldException, FieldValueInUseException, FieldValueLengthException, ObjectAlreadyExistsException,
	InvalidFieldUserFilterException, InvalidFlagFieldHierarchyException, DependencyViolationException,
	InvalidFieldPatternException, InvalidParentFieldException, HiddenAndRequiredException
	{
		DocumentService document = ServiceUtil.getDocumentService();
    	// Throws for users without the category admin permission, so none of the reads or writes
    	// below run for them.
    	AccessControl.checkPermission(request, DocumentFolderType.CATEGORY_ADMIN.ADMIN);

    	ActionErrors errors = new ActionErrors();
		FieldService fieldService = ServiceUtil.getFieldService();
		UserSessionKey sessionKey = getSessionKey();
		DocumentFolderKey dfKey = (DocumentFolderKey) getDocumentRootFolderKey(getProjectPath().getProjectPathString());
		request.setAttribute("folderKey", dfKey);

    	// A non-null lock sends the user to the locked page with the folder guid and lock details
    	// instead of the editor.
    	LockInfo lockInfo = document.getDocumentFolderLockInfo(dfKey, new UserSessionKey[]{sessionKey});
    	if (lockInfo != null) {
    		request.setAttribute("guid", dfKey.getGuid());
    		request.setAttribute("lockInfo", lockInfo);
    		return findForward(actionMapping, "locked");
    	}

		// The id comes from the parameter first, then from a request attribute; whether it is
		// found decides between display and save.
		String fieldid = request.getParameter("fieldid");
		if (fieldid == null) {
			fieldid = (String) request.getAttribute("fieldid");
		}

		FieldForm form = (FieldForm) actionForm;
		FieldDO fieldDO = null;
		if (fieldid == null) {
			// With neither an id nor an original name there is no way to find the field, which is
			// reported as an inactive session.
			if (form.getOriginalName() == null) {
				throw new InactiveSessionException();
			}
			fieldDO = fieldService.getFieldData(dfKey, form.getOriginalName(), new UserSessionKey[] { getSessionKey() });
		} else {
			fieldDO = fieldService.getFieldData(new FieldKey(fieldid), new UserSessionKey[] { getSessionKey() });
		}

		//get list of parent fields excluding self and descendants
		FieldList validParentFields=getValidParentFieldForField(dfKey,fieldDO);

		// The stored parent is recorded here, before a save replaces fieldDO's parent with the one
		// chosen on the form.
		request.setAttribute("savedParentField", fieldDO.getParentField());
		request.setAttribute("validParentFields", validParentFields);

		// A submit that still carries a field id falls to the else branch and only reloads the
		// stored field.
		if (isSubmitted() && fieldid == null) {
			request.setAttribute("fieldDO", fieldDO);
			String sfsubmit = getSubmittedValue();
			// These numbers feed doAllChecks, where a value of zero or less fails
			// checkValueIsPositiveInteger for the types that check it.
			int displayWidth = CreateFieldAction.parseIntOrZero(form.getDisplayWidth());
			int displayLines = CreateFieldAction.parseIntOrZero(form.getDisplayLines());

			if (sfsubmit.equals(FORM_OPTION_SAVE)) {
				FieldDisplayType fieldDisplayType = fieldDO.getFieldDisplayType();
				errors.add(form.validate(actionMapping, request));
				// Validation runs before the form is copied onto fieldDO, but fieldDO is still
				// changed when errors are found, so the page built by putInfoOnForm reflects the
				// submitted settings.
				displayLines=doAllChecks(document, errors, sessionKey, dfKey, form, fieldDO, displayWidth, displayLines,
						fieldDisplayType);
				FieldValueHierarchyHelper fvhh=null;
				// The form holds "display on create" while the field stores the inverse, "hidden
				// on create".
				fieldDO.setIsHiddenOnCreate(!form.isDisplayOnCreate());
				fieldDO.setIsDisabled(form.isDisabled());
				fieldDO.setIsRequired(form.isRequired());
				// The version copied here is the one fillFormFromFreshFetchedField put on the form
				// when the page was loaded.
				fieldDO.setVersion(form.getVersion());

				// Any value other than "none" is a parent field guid, which is fetched again so
				// the field gets a full FieldDO as parent.
				if (DEFAULT_VALUE_NONE.equals(form.getParentField())){
					fieldDO.setParentField(null);
				} else {
					fieldDO.setParentField(fieldService.getFieldData(new FieldKey(form.getParentField()), new UserSessionKey[] { getSessionKey() }));
				}

				// A blank width or line count leaves the stored size untouched.
				if (!StringUtil.isEmpty(form.getDisplayWidth())) {
					fieldDO.setDisplaySize(displayWidth);
				}
				if (!StringUtil.isEmpty(form.getDisplayLines())) {
					fieldDO.setDisplayLines(displayLines);
				}

				int fieldValueUpdateStatus=0;
				// Value lists are edited only for dropdowns whose value type is not Boolean and
				// for multiselects.
				if ((fieldDisplayType.equals(FieldDisplayType.DROPDOWN) && !fieldDO.getValueType().equals("Boolean")) 
						|| fieldDisplayType.equals(FieldDisplayType.MULTISELECT)) {
					// Only with a parent is a hierarchy helper built and filled from the form's
					// mapped values; otherwise fvhh stays null when it is passed to setFieldData.
					if (fieldDO.getParentField() != null) {
						fvhh= new FieldValueHierarchyHelper(fieldDO.getParentField());
						processMappedValues(errors, form, fvhh, fieldDO.getParentField());
					}
					fieldValueUpdateStatus = processDropdownChanges(form, fieldDO, errors);
				} else if (fieldDisplayType.equals(FieldDisplayType.TEXT)) {
					// Default text value is only kept if isRequired = true
					if (fieldDO.getIsRequired()) {
						fieldDO.setDefaultTextValue(form.getDefaultTextValue());
					} else {
						fieldDO.setDefaultTextValue("");
					}
				} else if (fieldDisplayType.equals(FieldDisplayType.USER)) {
					// Default users are only set if isRequired = true
					UserKey[] userKey = null;
					// For a user field that is not required, null default keys are stored, which
					// clears any earlier defaults.
					if (fieldDO.getIsRequired()) {
						validateDefaultUsers(form,errors);
						userKey = CreateFieldAction.assertAndGetUserKeys(sessionKey, form.getDefaultUserValue());
					}
					fieldDO.setDefaultUserKeys(userKey);
					// The user filter is stored whether or not the field is required.
					fieldDO.setUserFilter(form.getUserFilter());
				}

				// The name is changed only when the field's member name is not empty and no check
				// failed (the page of a refused form is the stored field's).
				if (!StringUtil.isEmpty(fieldDO.getMemberName()) && errors.isEmpty()) {
					fieldDO.setName(form.getName());
				}

				fieldDO.setHelpText(form.getHelpText());
				// The pattern survives only for a text field with validation turned on; a dropdown
				// submitted with a pattern, for example, stores null.
				String pattern = form.getPattern();
				if ((!fieldDisplayType.equals(FieldDisplayType.TEXT)) ||
						(fieldDisplayType.equals(FieldDisplayType.TEXT) && !form.isUseFieldValidation())) {
					pattern = null;
				}
				fieldDO.setPattern(pattern);

				// Errors from form validation, doAllChecks, processMappedValues,
				// validateDefaultUsers and processDropdownChanges all block the save.
				if (errors.isEmpty()) {
					boolean updateSucceeded = false;
					boolean eventFailed = false;
					try {
						document.setFieldData(fieldDO,fvhh, new UserSessionKey[] { sessionKey });
						updateSucceeded = true;
					} catch (AbortEventException e) {
						eventFailed = true;
						SessionMessages.addSessionMessage(request, "common", "error.abort-event",
								UiUtil.getErrorStringFromEventException((e)));
					} catch (ObjectAlreadyExistsException e) {
						// The service names the renamed field by its id; the page names the name taken.
						throw new ObjectAlreadyExistsException(fieldDO.getName(), e);
					} finally {
						// Reached with both flags false only when setFieldData threw something
						// other than an aborted event, including the rethrown name clash; the form
						// is refilled from the stored field before the exception propagates.
						if (!updateSucceeded && !eventFailed) {
							fillFormFromFreshFetchedField(request, form, fieldDO.getId().getGuid());
						}
					} 

					// After a stored save the form is reset and the user is sent to the success
					// forward with a success message.
					if(!eventFailed) {
						form.reset(actionMapping, request);
						SessionMessages.addSessionMessage(request, "edit.field.message.success");
						return findForward(actionMapping, "success");
					}
				} else {
					// On validation errors the original name is passed back so the next submit can
					// still find the field by it.
					request.setAttribute("originalFieldName",form.getOriginalName());
				}
				// Reached on validation errors or an aborted event; the page attributes are
				// rebuilt from the form's current values.
				putInfoOnForm(fieldDO, request, form, errors);
			} else {
				throw new SfSystemException();
			}
		} else {
			// First display: the form is filled from the field as stored.
			fillFormFromFreshFetchedField(request, form, fieldDO.getId().getGuid());
		}
		
		// This runs after putInfoOnForm, so a field required in transitions from the New value
		// cannot have its hide-on-create setting changed, even though putInfoOnForm allows it for
		// non-status fields.
		if(fieldService.isFieldRequiredInTransitionsfromValueNew(fieldDO.key(), new UserSessionKey[] {
		        sessionKey
		})){
		    request.setAttribute("canChangeIsHiddenOnCreate", Boolean.FALSE);
		}

		// The errors are saved for Struts tags and also exposed as a map keyed for the DocMan
		// application.
		saveErrors(request, errors);
		request.setAttribute("errors", getErrorMap(request, DocManApplication.getName(), errors));
		request.setAttribute("projectData", getProjectData());
		return actionMapping.findForward("editField");
	}

    /**
     * Keeps each folder parent candidate whose guid is not in the descendant id list; with
     * candidates A, B and C and descendants [B], the result is A and C.
     */
    private FieldList getValidParentFieldForField(DocumentFolderKey dfKey, FieldDO fieldDO) throws NoSuchObjectException {
    	DocumentService docService= ServiceUtil.getDocumentService();
    	FieldService fieldService = ServiceUtil.getFieldService();
    	
    	List<String> hierarchyFieldIds = docService.getFieldDescendants(fieldDO, new UserSessionKey[]{getSessionKey()});
    	
        FieldList allValidParentFields = fieldService.listValidParentFields(dfKey, new UserSessionKey[]{getSessionKey()});

        //prepare list of valid parent fields, leaving out the field's descendants and self
        FieldList validParentFieldsForField=new FieldList();
        Iterator it=allValidParentFields.iterator();
        while(it.hasNext())
        {
        	FieldRow fieldRow=(FieldRow)it.next();
        	// contains is a list scan, so the cost grows with candidates times descendants.
        	if(!hierarchyFieldIds.contains(fieldRow.getId().getGuid()))
        		validParentFieldsForField.add(fieldRow);
        }
    	return validParentFieldsForField;
    }
   
    /**
     * Sets role filters only when at least one role id is selected; a null or empty selection
     * leaves the field's filters as they were.
     */
    private void setAssignedToFilterValues(FieldForm form, FieldDO fieldDO, FieldService fieldService) {
        if(form.getSelectedRoleIds()!=null && form.getSelectedRoleIds().length>0){
            fieldDO.setFieldRoleFilters(Arrays.asList(form.getSelectedRoleIds()));
        }
    }

	/**
	 * Adds errors for the field's display type, then checks the flag combinations for all types,
	 * and returns the line count to store, which for a multiselect is its own line count.
	 */
	private int doAllChecks(DocumentService document, ActionErrors errors,
			UserSessionKey sessionKey, DocumentFolderKey dfKey, FieldForm form,
			FieldDO fieldDO, int displayWidth, int displayLines,
			FieldDisplayType fieldDisplayType) throws NoSuchObjectException {
		if (fieldDisplayType.equals(FieldDisplayType.DROPDOWN)) {
            checkDropdownFieldValueErrors(errors, form, form.getDefaultValueId());
			FieldUtil.checkMapForInvalidValues(form.getValuesMap(), errors);
			// The last argument is false only for the field named "status" and true for other
			// dropdowns; multiselects always pass false.
			FieldUtil.checkMapForEmptyAndDuplicateValues(form.getValuesMap(), errors
					,!"status".equals(fieldDO.getName()));
		} else if (fieldDisplayType.equals(FieldDisplayType.MULTISELECT)) {
			int displayLinesMultiselect = CreateFieldAction.parseIntOrZero(form.getDisplayLinesMultiselect());
			checkValueIsPositiveInteger(displayLinesMultiselect, "displayLinesMultiselect", errors);
			displayLines=displayLinesMultiselect; //overwrite data
			// A required multiselect must keep at least one value.
			if(form.isRequired() && form.getValuesMap().size()==0)
				errors.add("values", new ActionError("errors.field-value-required", new Object[0]));
			FieldUtil.checkMapForEmptyAndDuplicateValues(form.getValuesMap(), errors,false);
			FieldUtil.checkMapForInvalidValues(form.getValuesMap(), errors);
		} else
			if (fieldDisplayType.equals(FieldDisplayType.TEXT)) {
			// Text fields need a positive width and a positive line count.
			checkValueIsPositiveInteger(displayWidth, "displayWidth", errors);
			checkValueIsPositiveInteger(displayLines, "displayLines", errors);
			validateDefaultTextValue(form,errors);
		} else if(fieldDisplayType.equals(FieldDisplayType.USER)){
			checkValueIsPositiveInteger(displayWidth, "displayWidth", errors);
			// A required user field needs a default user.
			if(form.isRequired() && StringUtil.isEmpty(form.getDefaultUserValue())){
				errors.add("defaultValue", new ActionError("errors.invalid-default-field-value", new Object[0]));
			}
			FieldUtil.checkInvalidValue(form.getDefaultUserValue(), "invalidValue",errors);
		}

		checkForIllegalFlags(form, errors, fieldDO);
		return displayLines;
	}

	/**
	 * A field named "status" gets the fixed meta statuses Open and Close and the folder's workflow
	 * flag, and may not change required, hide on create or disabled; any other field may change
	 * all three.
	 */
	private void putInfoOnForm(FieldDO fieldData, HttpServletRequest httpServletRequest, FieldForm form,
			ActionErrors errors) throws NoSuchObjectException {
		String fieldName = fieldData.getName();
		if (fieldName.equals("status")) {
			ArrayList metaStatuses = new ArrayList();
			metaStatuses.add("Open");
			metaStatuses.add("Close");
			httpServletRequest.setAttribute("isStatusField",Boolean.TRUE);
			httpServletRequest.setAttribute("metaStatusValues", metaStatuses);
			httpServletRequest.setAttribute("isWorkflowEnabled",
			        ServiceUtil.getFieldService().isWorkflowEnabled(fieldData.getFolderId(),new UserSessionKey[]{getSessionKey()}));
			httpServletRequest.setAttribute("fieldType","customizable");
			httpServletRequest.setAttribute("canChangeIsRequired", Boolean.FALSE);
			httpServletRequest.setAttribute("canChangeIsHiddenOnCreate", Boolean.FALSE);
			httpServletRequest.setAttribute("canBeDisabled",false);
		}else{
			httpServletRequest.setAttribute("fieldType","userdefined");
				httpServletRequest.setAttribute("canBeDisabled",true);
				httpServletRequest.setAttribute("canChangeIsRequired",true);
				httpServletRequest.setAttribute("canChangeIsHiddenOnCreate", Boolean.TRUE);
		}

		httpServletRequest.setAttribute("textDisplayType", FieldDisplayType.TEXT.toString());
		httpServletRequest.setAttribute("dropdownDisplayType", FieldDisplayType.DROPDOWN.toString());
		httpServletRequest.setAttribute("multiselectDisplayType", FieldDisplayType.MULTISELECT.toString());
		httpServletRequest.setAttribute("textValueType", "String");
		httpServletRequest.setAttribute("dateValueType", "Date");
		httpServletRequest.setAttribute("userValueType", "SfUser");
		httpServletRequest.setAttribute("booleanValueType", "Boolean");
        
		// The form is null only when called from fillFormFromFreshFetchedField, which has already
		// set the entry set from the stored values, so that set is kept.
		if(form!=null){
			Collection existingValueEntrySet = getValueDOCollectionFromForm(form);
			httpServletRequest.setAttribute("existingValueEntrySet", existingValueEntrySet);
		}
	}


    /**
     * Loads the field by guid and copies its stored settings onto the form and the request, so the
     * page always shows the saved state; its version goes onto the form for the next save.
     */
    private FieldDO fillFormFromFreshFetchedField(HttpServletRequest httpServletRequest, FieldForm form, String fieldid)
			throws NoSuchObjectException {
        FieldService fieldService = ServiceUtil.getFieldService();
		FieldDO fieldDO = fieldService.getFieldData(new FieldKey(fieldid), new UserSessionKey[] { getSessionKey() });
		form.setName(fieldDO.getName());
		form.setOriginalName(fieldDO.getName());
		form.setRequired(fieldDO.getIsRequired());
		form.setDisabled(fieldDO.getIsDisabled());
		form.setDisplayOnCreate(!fieldDO.getIsHiddenOnCreate());
		form.setVersion(fieldDO.getVersion());
		form.setDisplayLines(String.valueOf(fieldDO.getDisplayLines()));
		// The stored line count fills both the text and the multiselect inputs, as only one of
		// them is shown for the field's type.
		form.setDisplayLinesMultiselect(String.valueOf(fieldDO.getDisplayLines()));
		form.setUserFilter(fieldDO.getUserFilter());
		form.setHelpText(fieldDO.getHelpText());
		form.setPattern(fieldDO.getPattern());
		// Validation shows as on only when a non-empty pattern is stored, matching the save rule
		// that keeps a pattern only in that case.
		form.setUseFieldValidation(!StringUtil.isEmpty(fieldDO.getPattern()));
		form.setParentField(fieldDO.getParentField()==null?DEFAULT_VALUE_NONE:fieldDO.getParentField().getId().getGuid());
		httpServletRequest.setAttribute("fieldDO", fieldDO);
		httpServletRequest.setAttribute("fieldid", fieldid);
		
		Collection existingValueEntrySet = getEntrySetFromArray(fieldDO.getFieldValues());
		httpServletRequest.setAttribute("existingValueEntrySet", existingValueEntrySet);
		if (FieldDisplayType.TEXT.equals(fieldDO.getFieldDisplayType())) {
			form.setDefaultTextValue(fieldDO.getDefaultTextValue());
		} else if(FieldDisplayType.USER.equals(fieldDO.getFieldDisplayType())){
		    // This loop expects a non-null key array and joins the guids with commas, so keys u1
		    // and u2 become "u1,u2".
		    UserKey[] userKey = fieldDO.getDefaultUserKeys();
		    String[] userIds = new String[userKey.length];
		    for(int i=0; i<userKey.length; i++){
		        userIds[i] = userKey[i].getGuid();
		    }
			httpServletRequest.setAttribute("userKeys",StringUtil.join(userIds,","));			
		}
		
		// Each stored value's class is put on the form, and the guids of default values are
		// collected.
		ArrayList defaultValues = new ArrayList();
		for (int i=0; i< fieldDO.getFieldValues().length; i++) {
			FieldValueDO valueDO = fieldDO.getFieldValues()[i];
			if (valueDO.getIsDefault())
				defaultValues.add(valueDO.getId().getGuid());
			form.setValueClass(valueDO.getId().getGuid(), valueDO.getValueClass());
		}
		
		// A dropdown with no default shows "none"; other types get the collected guids, which may
		// be an empty array.
		if (FieldDisplayType.DROPDOWN.equals(fieldDO.getFieldDisplayType()) && defaultValues.size()==0) {
		    form.setDefaultValueId(new String[]{DEFAULT_VALUE_NONE});
		} else {
			form.setDefaultValueId((String[]) defaultValues.toArray(new String[defaultValues.size()]));			
		}

		//fill parent values selections, if any specified
		if (fieldDO.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN) && fieldDO.getParentField()!=null) {
			// The relationships are grouped by child value guid; pairs (c1,p1), (c1,p2) and
			// (c2,p1) become {c1:[p1,p2], c2:[p1]}.
			Collection<FieldValueRelationshipDO> fvrs = fieldService.getAllFieldRelationshipsByChild(fieldDO.key(), new UserSessionKey[] {getSessionKey()});
			Map<String, List<String>> selectedFvrs = new HashMap<String, List<String>>();
			
			for (FieldValueRelationshipDO relation : fvrs) {				
				List<String> relationships = selectedFvrs.get(relation.getChild().getId().getGuid());
				if (relationships == null) {
					relationships = new ArrayList<String>();
					selectedFvrs.put(relation.getChild().getId().getGuid(), relationships);
				}

				relationships.add(relation.getParent().getId().getGuid());
			}
			
			form.setSelectedFvrs(selectedFvrs);
			form.loadParentValues(selectedFvrs);
		}
		// this is needed to set metastatuses & IsWorkflow enabled for fields like status
		putInfoOnForm(fieldDO, httpServletRequest, null, null);
		return fieldDO;
	}

	/**
	 * Rejects three combinations: required with hidden on create, required with disabled, and
	 * disabled while required in any transition.
	 */
	private void checkForIllegalFlags(FieldForm form, ActionErrors errors, FieldDO fieldDO) {
		if (form.isRequired() && !form.isDisplayOnCreate()) {
			errors.add("displayOnCreate", new ActionMessage("error.invalid.requiredAndHiddenOnCreate"));
		}
		if (form.isRequired() && form.isDisabled()) {
			errors.add("required", new ActionMessage("error.invalid.requiredAndDisabled"));
		}
		
		FieldService fieldService = ServiceUtil.getFieldService();
		// The transition lookup is made only when the form asks for the field to be disabled.
		if (form.isDisabled() && fieldService.isFieldRequiredInAnyTransitions(fieldDO.key(), null,
		        new UserSessionKey[]{getSessionKey()})) {
			errors.add("disabled", new ActionMessage("error.invalid.requiredInTransitionAndDisabled"));
		}	
	}

	/**
	 * Compares the stored values with the form's values map, which is keyed by value guid. Stored
	 * values missing from the form that are still in use are put back on the form with an error.
	 * Only when no error exists is fieldDO given a new value list in display order. Returns 0 when
	 * errors stop that step, and otherwise the VALUE_DELETIONS and VALUE_ADDITIONS bits that
	 * apply.
	 */
	private int processDropdownChanges(FieldForm form, FieldDO fieldDO, ActionErrors errors) throws RBACPermissionDeniedException,
			FieldException, NoSuchObjectException {
	    
		DocumentService docService = ServiceUtil.getDocumentService();
		// need a sorted tree map with display order values as the key
		Map newFieldValuesMap = new TreeMap();
		FieldValueDO[] originalValueArray = fieldDO.getFieldValues();
		// A copy, so keys can be removed below without changing the form's map.
		Map formFieldValueMap = new HashMap(form.getValuesMap());
		int result = 0;
		
		boolean errorsFound = false;
		Collection<String> fieldValuesToRepopulate = new ArrayList<String>();
		for (int i=0; i<originalValueArray.length; i++) {
			FieldValueDO fieldValueDO = originalValueArray[i];
			String value = fieldValueDO.getValue();
			// Stored values that are empty never count as deleted and are left out of the rebuilt
			// list.
			if (StringUtil.isEmpty(value)) continue;

			String key = fieldValueDO.getId().getGuid();
			if (formFieldValueMap.containsKey(key)) continue;

			// The field has a value that the user just deleted.
			// Determine if there are any documents which have this value, if so, record
			//  an error and put the value back on the form
			result |= VALUE_DELETIONS;
			// A removed value that documents still use is put back on the form with display order
			// 0 so the user sees it again.
			if (docService.isFieldValueInUse((DocumentFolderKey) getFolderKey(), fieldDO.getName(), value,
			        new UserSessionKey[] { getSessionKey() })) {

				errors.add(key, new ActionMessage("error.field.inuse", new Object[] { fieldDO.getName(), value }));				
				form.setValue(key, value);
				form.setValueClass(key, fieldValueDO.getValueClass());
				form.setDisplayOrder(key, String.valueOf(0));

                fieldValuesToRepopulate.add(key);
                errorsFound = true;
            }
		}
			
		// Restored values also get their parent value selections back from the stored
		// relationships, added to the map returned by getAllParentValues.
		if (fieldValuesToRepopulate.size() > 0) {
			Collection<FieldValueRelationshipDO> fvrs = ServiceUtil.getFieldService().getAllFieldRelationshipsByChild(fieldDO.key(), new UserSessionKey[] {getSessionKey()});
			Map<String, List<String>> selectedFvrs = form.getAllParentValues();
			for (FieldValueRelationshipDO relation : fvrs) {
				if (fieldValuesToRepopulate.contains(relation.getChild().getId().getGuid())) {
					List<String> relationships = selectedFvrs.get(relation.getChild().getId().getGuid());
					if (relationships == null) {
						relationships = new ArrayList<String>();
						selectedFvrs.put(relation.getChild().getId().getGuid(), relationships);
					}
					
					relationships.add(relation.getParent().getId().getGuid());
				}
			}
		}

		// Errors from earlier checks also stop the rebuild, leaving fieldDO's values as stored.
		if (!errorsFound && errors.isEmpty()) {
			// A missing or non-numeric order takes -1, -2 and so on in the order met, sorting
			// before any order given. Kept values with orders "", "5" and "x" get -1, 5 and -2,
			// and end up in the order x, "", 5.
			int displayOrder = -1;
			for (int i=0; i<originalValueArray.length; i++) {
				FieldValueDO fieldValueDO = originalValueArray[i];
				String value = fieldValueDO.getValue();
				if (StringUtil.isEmpty(value))
					continue;

				String key = fieldValueDO.getId().getGuid();
				if (formFieldValueMap.containsKey(key)) {
					// the value is still present in the new list.
					// Need to update the fieldValue with any new settings
					fieldValueDO.setValue(form.getValue(key));
					fieldValueDO.setValueClass(form.getValueClass(key));
					// A value is default only if its guid is in the form's default ids; a null id
					// array makes every value non-default.
					if (form.getDefaultValueId() != null && Arrays.asList(form.getDefaultValueId()).contains(key))
						fieldValueDO.setIsDefault(true);
					else
						fieldValueDO.setIsDefault(false);
					String displayOrderStr = form.getDisplayOrder(key);
					Integer displayOrderInteger = null;

					try {
						// A null order string also throws NumberFormatException here and falls to
						// the fallback below.
						displayOrderInteger = Integer.valueOf(displayOrderStr);
					} catch (NumberFormatException e) {
						displayOrderStr = null; // Display Order empty or Invalid
					}

					if (StringUtil.isEmpty(displayOrderStr)) {
						displayOrderInteger = new Integer(displayOrder);
						displayOrder--;
					}
					// Removing kept keys leaves only new values in the map for the loop after this
					// one.
					formFieldValueMap.remove(key);
					FieldUtil.putInDisplayOrder(newFieldValuesMap, displayOrderInteger, fieldValueDO);
				} else {

					// the value has been removed from the field values set.
					// Need to reset any deleted documents with this field setting
					try {
						// A value removed from the list is cleared from deleted documents; a
						// missing object is wrapped in SfSystemException, which names the field
						// and value.
						docService.resetDeletedDocumentsField((DocumentFolderKey) getFolderKey(), fieldDO.getName(), value,
						        new UserSessionKey[] { getSessionKey() });
					} catch (NoSuchObjectException e) {
						throw new SfSystemException("Could not reset deleted documents " + "while deleting a field value ("
								+ fieldDO.getName() + "=" + value + ")", e);
					}
				}
			} // end for

			// get all of the values that are left in formValues, as these are new values
			// and add them to the field values set
			for (Iterator iterator = formFieldValueMap.keySet().iterator(); iterator.hasNext();) {
				// Any key left over is a new value, so the addition bit is set once there is at
				// least one.
				result |= VALUE_ADDITIONS;
				String key = (String) iterator.next();
				
				FieldValueDO newDO = new FieldValueDO();
				newDO.setValue(form.getValue(key));
				newDO.setValueClass(form.getValueClass(key));

				if (form.getDefaultValueId() != null && Arrays.asList(form.getDefaultValueId()).contains(key))
					newDO.setIsDefault(true);
				else
					newDO.setIsDefault(false);
				String displayOrderStr = form.getDisplayOrder(key);
				Integer displayOrderInteger = null;
				try {
					displayOrderInteger = Integer.valueOf(displayOrderStr);
				} catch (NumberFormatException e) {
					displayOrderStr = null; // display Order is empty or invalid
				}
				if (StringUtil.isEmpty(displayOrderStr)) {
					displayOrderInteger = new Integer(displayOrder);
					displayOrder--;
				}
				
				FieldUtil.putInDisplayOrder(newFieldValuesMap, displayOrderInteger, newDO);
			}
			// Values are collected in ascending display order from the TreeMap; values given the
			// same display order keep the order they were put in.
			List newFieldValues = new ArrayList();
			for (Iterator iterator = newFieldValuesMap.keySet().iterator(); iterator.hasNext();) {
				newFieldValues.addAll((List) newFieldValuesMap.get(iterator.next()));
			}
                        
			fieldDO.setFieldValues((FieldValueDO[]) newFieldValues.toArray(new FieldValueDO[0]));
		} else {
			return 0;
		}

		return result;
	}

	/**
	 * Builds the page beans for stored values, skipping empty values and the "---" entry; each
	 * bean's UI key is the value's guid, and each value is expected to be non-null.
	 */
	private Collection getEntrySetFromArray(FieldValueDO[] fieldValues) {
		Collection entries = new ArrayList();
		for (int i=0; i< fieldValues.length; i++) {
			FieldValueDO fieldValue = fieldValues[i];
			if (fieldValue.getValue().length() == 0 || fieldValue.getValue().equals("---"))
				continue;

			FieldValueBean bean = new FieldValueBean();
			bean.setId(fieldValue.getId());
			bean.setUiKey(fieldValue.getId().getGuid());
			bean.setValue(fieldValue.getValue());
			bean.setValueClass(fieldValue.getValueClass());
			bean.setIsDefault(fieldValue.getIsDefault());
			entries.add(bean);
		}

		return entries;
	}


	/**
	 * Zero and negative numbers add an error under the given form field name.
	 */
	private void checkValueIsPositiveInteger(int value, String fieldName, ActionErrors errors) {
		if (value <= 0) {
			errors.add(fieldName, new ActionMessage("error.field.positiveInt"));
		}
	}

}
