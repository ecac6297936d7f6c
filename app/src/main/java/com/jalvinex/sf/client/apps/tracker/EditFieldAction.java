/*
 * Handles the admin page for editing one field of a tracker. After a permission check and a
 * tracker lock check, it loads the field by the id in the request or, on a resubmitted form, by
 * the name the form recorded. A first visit fills the form and request from the stored field
 * through fillFormFromFreshFetchedField. A save gathers the form's own validation and doAllChecks
 * into one ActionErrors, copies the form onto the FieldDO and rebuilds dropdown or multiselect
 * values in processDropdownChanges. It writes through the tracker service only when no error was
 * collected. putInfoOnForm sets the request attributes that tell the page which flags and inputs
 * are editable, and the edit page is shown again whenever the request does not end on the success
 * or locked forward.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.util.RequestUtils;
import com.jalvinex.sf.client.util.FieldUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.InactiveSessionException;
import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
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
import com.jalvinex.sf.server.services.tracker.CannotDisableFieldException;
import com.jalvinex.sf.server.services.tracker.DependencyViolationException;
import com.jalvinex.sf.server.services.tracker.FieldValueInUseException;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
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
 * Struts action whose protectedExecute is its only public method; every private helper below is
 * reached from it, directly or through another helper.
 */
public class EditFieldAction extends FieldAction {
    /**
     * Submitted-button value that selects the save branch; any other submitted value makes
     * protectedExecute throw a system exception.
     */
    public static final String FORM_OPTION_SAVE = "save";
    /**
     * Form marker for "no selection", used for the parent-field choice, where it clears the
     * parent, and as the sole default value id of a dropdown that has no default.
     */
    public static final String DEFAULT_VALUE_NONE = "none";
    /**
     * Bit flags OR-ed into the result of processDropdownChanges: 1 when an existing value is
     * removed, 2 when a new value is added, so a save doing both reports 3 and one that only
     * renames or reorders values reports 0.
     */
    public static final int VALUE_DELETIONS = 0x01;
    public static final int VALUE_ADDITIONS = 0x02;

    /**
     * @see FieldAction#protectedExecute(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse)
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                          HttpServletRequest request, HttpServletResponse response)
            throws RBACPermissionDeniedException, FieldException, FieldValueAlreadyExistsException,
            FieldValueRequiredException, NoSuchObjectException, VersionMismatchException,
            InvalidDefaultFieldValueException, InvalidFieldValueException, DisabledAndRequiredException,
            CannotDisableFieldException, FieldValueInUseException, FieldValueLengthException,
            ObjectAlreadyExistsException, InvalidFieldUserFilterException, InvalidFlagFieldHierarchyException,
            HiddenAndRequiredException {
        final TrackerService tracker = ServiceUtil.getTrackerService();

        // Check permissions
        AccessControl.checkPermission(request, TrackerType.CATEGORY_ADMIN.ADMIN);

        // Collects every validation and save error of this request; its emptiness decides whether
        // the write is attempted, and it is saved on the request at the end for the page.
        ActionErrors errors = new ActionErrors();

        // Proxies
        FieldService fieldService = ServiceUtil.getFieldService();

        UserSessionKey sessionKey = getSessionKey();
        // The current folder is taken to be the tracker that owns the field; the cast fails for
        // any other kind of folder key.
        TrackerKey trackerKey = (TrackerKey) getFolderKey();

        // Get tracker lock info
        LockInfo lockInfo = tracker.getTrackerLockInfo(trackerKey, new UserSessionKey[]{sessionKey});

        // A non-null lock info stops the edit before any field is read; the locked page receives
        // the tracker guid and the lock details.
        if (lockInfo != null) {
            request.setAttribute("guid", trackerKey.getGuid());
            request.setAttribute("lockInfo", lockInfo);
            return findForward(actionMapping, "locked");
        }

        // When neither this parameter nor the request attribute holds an id, the field is found by
        // tracker and the original name stored on the form instead.
        String fieldid = request.getParameter("fieldid");

        // Fall back to a field id passed on as a request attribute
        if (fieldid == null) {
            fieldid = (String) request.getAttribute("fieldid");
        }

        FieldForm form = (FieldForm) actionForm;

        FieldDO fieldDO = null;
        if (fieldid != null) {
            // Lookup by guid; because the save branch below requires fieldid to be null, a request
            // that names a field id always ends in a fresh display.
            fieldDO = fieldService.getFieldData(new FieldKey(fieldid), new UserSessionKey[]{getSessionKey()});
        } else {
            // Session should still be active - otherwise we will get null pointer
            if (form.getOriginalName() == null) {
                throw new InactiveSessionException();
            }

            // Lookup by the name the field had when the form was filled, so a rename typed into
            // the form does not change which field is loaded.
            fieldDO = fieldService.getFieldData(trackerKey, form.getOriginalName(),
                    new UserSessionKey[]{getSessionKey()});
        }

        // Parent choices leave out the field's own descendants; the stored parent goes on the
        // request separately from the parent chosen on the form.
        FieldList validParentFields = getValidParentFieldForField(trackerKey, fieldDO);
        request.setAttribute("savedParentField", fieldDO.getParentField());
        request.setAttribute("validParentFields", validParentFields);

        // Only a submitted form without a field id is handled as an edit; a submitted request that
        // still carries a field id falls to the fresh-fetch branch and its input is not used.
        if (isSubmitted() && fieldid == null) {
            request.setAttribute("fieldDO", fieldDO);
            String sfsubmit = getSubmittedValue();
            // An empty width or line count becomes 0, which the positive-integer checks in
            // doAllChecks reject for the types that check it; for example an empty width on a TEXT
            // field yields the displayWidth error.
            int displayWidth = StringUtil.isEmpty(form.getDisplayWidth())
                    ? 0 : Integer.parseInt(form.getDisplayWidth());

            int displayLines = StringUtil.isEmpty(form.getDisplayLines())
                    ? 0 : Integer.parseInt(form.getDisplayLines());

            if (sfsubmit.equals(FORM_OPTION_SAVE)) {
                FieldDisplayType fieldDisplayType = fieldDO.getFieldDisplayType();

                // Form validation runs first and its errors join the same collection, so
                // processDropdownChanges, which tests errors.isEmpty(), makes no value changes if
                // any are present.
                errors.add(form.validate(actionMapping, request));
                // doAllChecks may return a different line count: for multiselect fields it parses
                // the separate multiselect line input and returns that number.
                displayLines = doAllChecks(tracker, errors, sessionKey, trackerKey, form, fieldDO, displayWidth,
                        displayLines, fieldDisplayType);

                // Combine data from the form with DO
                FieldValueHierarchyHelper fvhh = null;
                // The form asks whether to display the field on create while the field stores
                // whether it is hidden, so the flag is inverted.
                fieldDO.setIsHiddenOnCreate(!form.isDisplayOnCreate());
                fieldDO.setIsDisabled(form.isDisabled());
                fieldDO.setIsRequired(form.isRequired());
                // The version the form was filled with goes to the write, not the one just read,
                // so the update carries the revision the page was built from.
                fieldDO.setVersion(form.getVersion());
                // For assignedTo the user filter is copied whatever its display type; USER fields
                // copy it again in their own branch below.
                if ("assignedTo".equals(fieldDO.getName())) {
                    fieldDO.setUserFilter(form.getUserFilter());
                }

                // set the parent field
                if (DEFAULT_VALUE_NONE.equals(form.getParentField())) {
                    // "none" clears the parent; any other value is a field guid that is read back
                    // as a full FieldDO.
                    fieldDO.setParentField(null);
                } else {
                    fieldDO.setParentField(
                            fieldService.getFieldData(
                                    new FieldKey(form.getParentField()), new UserSessionKey[]{getSessionKey()}));
                }

                // Width and lines overwrite the stored values only when the form supplied them; an
                // empty input leaves the field's current size as it is.
                if (!StringUtil.isEmpty(form.getDisplayWidth())) {
                    fieldDO.setDisplaySize(displayWidth);
                }

                if (!StringUtil.isEmpty(form.getDisplayLines())) {
                    fieldDO.setDisplayLines(displayLines);
                }

                int fieldValueUpdateStatus = 0;
                // Operator precedence groups this as (DROPDOWN and not Boolean) or MULTISELECT, so
                // Boolean dropdowns get no value processing while every multiselect does.
                if (fieldDisplayType.equals(FieldDisplayType.DROPDOWN)
                        && !fieldDO.getValueType().equals("Boolean")
                        || fieldDisplayType.equals(FieldDisplayType.MULTISELECT)) {
                    // Only a field with a parent gets a hierarchy helper, which carries the value
                    // mappings into setFieldData; otherwise setFieldData receives null.
                    if (fieldDO.getParentField() != null) {
                        fvhh = new FieldValueHierarchyHelper(fieldDO.getParentField());
                        processMappedValues(errors, form, fvhh, fieldDO.getParentField());
                    }

                    // Rebuilds the field's value array from the form and returns the addition and
                    // deletion bits used later to choose the success message.
                    fieldValueUpdateStatus = processDropdownChanges(form, fieldDO, errors);
                } else if (fieldDisplayType.equals(FieldDisplayType.TEXT)) {
                    //store the default value only if the field is required.
                    if (fieldDO.getIsRequired()) {
                        fieldDO.setDefaultTextValue(form.getDefaultTextValue());
                    } else {
                        fieldDO.setDefaultTextValue("");
                    }
                } else if (fieldDisplayType.equals(FieldDisplayType.USER)) {

                    UserKey[] userKey = null;
                    // Default-user validation and key lookup run only for required USER fields; a
                    // field that is not required gets null default keys.
                    if (fieldDO.getIsRequired()) {
                        validateDefaultUsers(form, errors);
                        // The comma-joined default user text from the form is turned into user
                        // keys through the helper on CreateFieldAction.
                        userKey = CreateFieldAction.assertAndGetUserKeys(sessionKey, form.getDefaultUserValue());
                    }
                    fieldDO.setDefaultUserKeys(userKey);
                    fieldDO.setUserFilter(form.getUserFilter());
                }

                // The name is only taken from the form when the field has a non-empty member name and
                // no check failed (the page of a refused form is the stored field's).
                if (!StringUtil.isEmpty(fieldDO.getMemberName()) && errors.isEmpty()) {
                    fieldDO.setName(form.getName());
                }

                fieldDO.setHelpText(form.getHelpText());
                String pattern = form.getPattern();

                // Worked cases: a TEXT field with validation on keeps the typed pattern, while a
                // TEXT field with validation off, or a field of any other display type, stores
                // null.
                if (!fieldDisplayType.equals(FieldDisplayType.TEXT)
                        //set the pattern to null for non-text fields or if useFieldValidation is not set.
                        || (fieldDisplayType.equals(FieldDisplayType.TEXT)
                        && !form.isUseFieldValidation())) {
                    pattern = null;
                }
                fieldDO.setPattern(pattern);

                // Nothing is written while any error is collected; the page is then redrawn from
                // the form, with the original name kept on the request.
                if (errors.isEmpty()) {
                    // The two flags separate three outcomes: written (true, false), a failure
                    // reported on the page or in the session (false, true), and an exception
                    // leaving this method (false, false), which alone triggers the refresh in
                    // finally.
                    boolean updateSucceeded = false;
                    boolean eventFailed = false;
                    try {
                        // Role filters are copied only when assignedTo uses the role filter; with
                        // any other filter the field's existing role list is left unchanged.
                        if ("assignedTo".equals(fieldDO.getName())
                                && "user_roles".equals(fieldDO.getUserFilter())) {
                            setAssignedToFilterValues(form, fieldDO, fieldService);
                        }
                        // fvhh is null unless the field has a parent, in which case it holds the
                        // mappings gathered by processMappedValues.
                        tracker.setFieldData(fieldDO, fvhh, new UserSessionKey[]{sessionKey});
                        updateSucceeded = true;
                    } catch (AbortEventException ae) {
                        eventFailed = true;
                        // An aborted event is shown only as a session message and adds nothing to
                        // errors, yet the page is still redrawn instead of forwarding to success.
                        SessionMessages.addSessionMessage(request, "common", "error.abort-event",
                                UiUtil.getErrorStringFromEventException(ae));
                    } catch (DependencyViolationException d) {
                        eventFailed = true;
                        // A violation of type type_closed_parent becomes a session message; any
                        // other type is reported against the values list together with the number
                        // of violations.
                        if ("type_closed_parent".equals(d.getViolationType())) {
                            SessionMessages.addSessionMessage(
                                    request, "error.tracker.edit_status_class.locked");
                        } else {
                            errors.add("values", new ActionMessage(
                                    "error.invalid.metaStatusChangeDependencyViolation",
                                    new Integer(d.getViolationCount())));
                        }
                    } catch (InvalidFieldPatternException e) {
                        eventFailed = true;
                        // A pattern the service rejects is reported against the pattern input, and
                        // the page shows the submitted form.
                        errors.add("pattern", new ActionMessage("errors.invalid_regex_pattern"));
                    } catch (InvalidParentFieldException e) {
                        eventFailed = true;
                        // The string is the Struts global message key, so this error is shown for
                        // the page as a whole rather than for one input.
                        errors.add("org.apache.struts.action.GLOBAL_MESSAGE",
                                new ActionMessage("errors.invalid_parent_field"));
                    } catch (ObjectAlreadyExistsException e) {
                        // The service names the renamed field by its id; the page names the name taken.
                        throw new ObjectAlreadyExistsException(fieldDO.getName(), e);
                    } finally {
                        // Both flags are false only when an exception is on its way out; the form
                        // and request are then refilled from the database before it propagates.
                        if (!updateSucceeded && !eventFailed) {
                            // This will get data from DB
                            fillFormFromFreshFetchedField(request, form, fieldDO.getId().getGuid());
                        }
                    }

                    // Still false here only after a successful write, since every failure not
                    // caught above has already left the method.
                    if (!eventFailed) {
                        // reset the form before forwarding to success page
                        // if no errors were encountered
                        form.reset(actionMapping, request);
                        // The workflow notice is used only when a value of the status field was
                        // added or removed, not merely renamed or reordered, and the field's
                        // folder has workflow enabled.
                        if (fieldValueUpdateStatus != 0
                                && "status".equals(fieldDO.getName())
                                && fieldService.isWorkflowEnabled(fieldDO.getFolderId(),
                                new UserSessionKey[]{sessionKey})) {
                            SessionMessages.addSessionMessage(
                                    request, "edit.field.workflow.notice.message.success");
                        } else {
                            SessionMessages.addSessionMessage(
                                    request, "edit.field.message.success");
                        }

                        return findForward(actionMapping, "success");
                    }
                } else {
                    // The rejected form may carry a new name, so the name the field was loaded by
                    // is put on the request for the page.
                    request.setAttribute("originalFieldName", form.getOriginalName());
                }
            } else {
                // Throw system error exception
                throw new SfSystemException();
            }

            // Store on form so that page refresh will get this data
            this.putInfoOnForm(fieldDO, request, form, errors);
        } else {
            // Not a save: fill the form from the stored field
            fillFormFromFreshFetchedField(request, form, fieldDO.getId().getGuid());
        }

        // If the field is required in a transition from New status, User should
        // not be allowed to check the IsHiddenOnCreate flag
        if (fieldService.isFieldRequiredInTransitionsfromValueNew(fieldDO.key(), new UserSessionKey[]{sessionKey})) {
            // Set after putInfoOnForm has run in either branch, so this overrides any TRUE it set
            // for the flag.
            request.setAttribute("canChangeIsHiddenOnCreate", Boolean.FALSE);
        }

        // Errors are saved the Struts way and also as a map built for this application; every
        // outcome that did not forward earlier shows the edit page.
        saveErrors(request, errors);
        request.setAttribute("errors", getErrorMap(request, TrackerApplication.getName(), errors));
        request.setAttribute("projectData", getProjectData());

        return actionMapping.findForward("editField");
    }

    /**
     * Find all the fields that can become valid parent fields for <fieldDO>.
     * This lists the valid parent fields of the given tracker and drops those that are
     * descendants of the field, since they cannot become its parent.
     */
    private FieldList getValidParentFieldForField(TrackerKey trackerKey, FieldDO fieldDO)
            throws NoSuchObjectException {
        TrackerService tracker = ServiceUtil.getTrackerService();
        FieldService fieldService = ServiceUtil.getFieldService();

        // Guids of the field's descendants; the field may not take any of these as its parent.
        List<String> hierarchyFieldIds = tracker.getFieldDescendants(fieldDO, new UserSessionKey[]{getSessionKey()});

        FieldList allValidParentFields =
                fieldService.listValidParentFields(trackerKey, new UserSessionKey[]{getSessionKey()});

        FieldList validParentFieldsForField = new FieldList();

        // Keeps the order of listValidParentFields and drops rows whose guid is a descendant; with
        // no descendants the result holds every row of that list.
        for (Iterator it = allValidParentFields.iterator(); it.hasNext();) {
            FieldRow fieldRow = (FieldRow) it.next();
            if (!hierarchyFieldIds.contains(fieldRow.getId().getGuid())) {
                validParentFieldsForField.add(fieldRow);
            }
        }
        return validParentFieldsForField;
    }


    /**
     * Sets the assigned to filter values
     */
    private void setAssignedToFilterValues(FieldForm form, FieldDO fieldDO, FieldService fieldService) {
        // A missing or empty selection leaves the field's stored role filters as they were.
        if (null != form.getSelectedRoleIds() && form.getSelectedRoleIds().length > 0) {
            fieldDO.setFieldRoleFilters(Arrays.asList(form.getSelectedRoleIds()));
        }
    }

    /**
     * Runs the per-type checks, the role-selection check and the flag-combination checks, adding
     * to errors; the returned line count differs from its input only for MULTISELECT fields.
     */
    private int doAllChecks(TrackerService tracker, ActionErrors errors, UserSessionKey sessionKey,
                            TrackerKey trackerKey, FieldForm form, FieldDO fieldDO, int displayWidth, int displayLines,
                            FieldDisplayType fieldDisplayType)
            throws NoSuchObjectException {
        // priority and assignedTo dropdowns skip the value checks, and for the status field the
        // empty-and-duplicate check gets false instead of true.
        if (fieldDisplayType.equals(FieldDisplayType.DROPDOWN)
                && !"priority".equals(fieldDO.getName())
                && !"assignedTo".equals(fieldDO.getName())) {
            checkDropdownFieldValueErrors(errors, form, form.getDefaultValueId());
            FieldUtil.checkMapForEmptyAndDuplicateValues(form.getValuesMap(),
                    errors, !"status".equals(fieldDO.getName()));
            FieldUtil.checkMapForInvalidValues(form.getValuesMap(), errors);
        } else if (fieldDisplayType.equals(FieldDisplayType.MULTISELECT)) {
            // Multiselect fields take their line count from a separate input, and that count must
            // be above 0.
            displayLines = Integer.parseInt(form.getDisplayLinesMultiselect());
            checkValueIsPositiveInteger(displayLines, "displayLinesMultiselect", errors);

            // A required multiselect must keep at least one value on the form.
            if (form.isRequired() && form.getValuesMap().size() == 0) {
                errors.add("values", new ActionError("errors.field-value-required", new Object[0]));
            }

            FieldUtil.checkMapForEmptyAndDuplicateValues(form.getValuesMap(), errors, false);
            FieldUtil.checkMapForInvalidValues(form.getValuesMap(), errors);
        } else if (fieldDisplayType.equals(FieldDisplayType.TEXT)) {
            // TEXT fields need both width and lines above 0, so an empty input, which was parsed
            // as 0 earlier, fails here.
            checkValueIsPositiveInteger(displayWidth, "displayWidth", errors);
            checkValueIsPositiveInteger(displayLines, "displayLines", errors);
            validateDefaultTextValue(form, errors);
        } else if (fieldDisplayType.equals(FieldDisplayType.USER)) {
            checkValueIsPositiveInteger(displayWidth, "displayWidth", errors);
            // A required USER field needs a default user; the default user text is also checked
            // for invalid content whether or not the field is required.
            if (form.isRequired() && StringUtil.isEmpty(form.getDefaultUserValue())) {
                errors.add("defaultValue", new ActionError("errors.invalid-default-field-value", new Object[0]));
            }
            FieldUtil.checkInvalidValue(form.getDefaultUserValue(), "invalidValue", errors);
        }

        if ("assignedTo".equals(fieldDO.getName())
                && "user_roles".equals(form.getUserFilter())) {
            // The role filter needs at least one role selected, or the save is refused with a
            // selectRoles error.
            if (form.getSelectedRoleIds() == null || form.getSelectedRoleIds().length == 0) {
                errors.add("selectRoles", new ActionMessage("error.field.selectRole"));
            }
        }

        // Flag checks run for every display type and need the tracker data to ask about
        // transitions and artifacts with autosumming on.
        checkForIllegalFlags(form, errors, fieldDO, tracker.getTrackerData(trackerKey, false,
                new UserSessionKey[]{sessionKey}));
        return displayLines;
    }

    /**
     * Puts the display flags and the value lists for the field on the request.
     */
    private void putInfoOnForm(FieldDO fieldData, HttpServletRequest httpServletRequest, FieldForm form,
                               ActionErrors errors)
            throws NoSuchObjectException {
        // Attribute order matters: later blocks overwrite canChangeIsRequired and
        // canChangeIsHiddenOnCreate set by earlier ones, so a name's final value comes from the
        // last block that matches it.
        String fieldName = fieldData.getName();

        // status gets the two meta-status labels offered for its values and its folder's workflow
        // flag.
        if (fieldName.equals("status")) {
            List metaStatuses = new ArrayList();
            metaStatuses.add("Open");
            metaStatuses.add("Close");

            httpServletRequest.setAttribute("isStatusField", Boolean.TRUE);
            httpServletRequest.setAttribute("metaStatusValues", metaStatuses);
            httpServletRequest.setAttribute("isWorkflowEnabled",
                    (ServiceUtil.getFieldService())
                            .isWorkflowEnabled(fieldData.getFolderId(), new UserSessionKey[]{getSessionKey()}));
        } else if ("assignedTo".equals(fieldName)) {
            // assignedTo puts the project's roles on the request and sets neither isStatusField
            // nor isWorkflowEnabled.
            RequestUtils.setRolesOnRequest(httpServletRequest, getProjectPath(), getSessionKey());
            // Role ids are copied from the stored field only when an empty error collection is
            // given; after a failed save the form keeps the roles the admin chose, and the
            // fresh-fetch path passes null and sets them itself.
            if (errors != null && errors.isEmpty()) {
                List<String> roleIdsList = fieldData.getFieldRoleFilters();
                form.setSelectedRoleIds(roleIdsList.toArray(new String[roleIdsList.size()]));
            }
            httpServletRequest.setAttribute("canChangeIsHiddenOnCreate", Boolean.FALSE);
            httpServletRequest.setAttribute("canChangeIsRequired", Boolean.TRUE);
        } else {
            httpServletRequest.setAttribute("isStatusField", Boolean.FALSE);
            httpServletRequest.setAttribute("isWorkflowEnabled", Boolean.FALSE);
        }

        // Names in this list get the customizable field type; any other name gets userdefined.
        if (fieldName.equals("status") ||
                "assignedTo".equals(fieldName) ||
                fieldName.equals("group") ||
                fieldName.equals("customer") ||
                fieldName.equals("category") ||
                fieldName.equals("priority") ||
                fieldName.equals("estimatedEffort") ||
                fieldName.equals("remainingEffort") ||
                fieldName.equals("actualEffort") ||
                fieldName.equals("planningFolder") ||
                fieldName.equals("team") ||
                fieldName.equals("reportedInRelease") ||
                fieldName.equals("resolvedInRelease") ||
                fieldName.equals("autosumming") ||
                fieldName.equals("points") ||
                fieldName.equals("autoSummingPoints")) {
            httpServletRequest.setAttribute("fieldType", "customizable");
        } else {
            httpServletRequest.setAttribute("fieldType", "userdefined");
        }

        // Trace for planningFolder: the else-branch below sets both flags TRUE, then a later block
        // turns canChangeIsRequired FALSE; for priority both start TRUE and
        // canChangeIsHiddenOnCreate later turns FALSE.
        if (fieldName.equals("status") ||
                fieldName.equals("estimatedEffort") ||
                fieldName.equals("remainingEffort") ||
                fieldName.equals("actualEffort") ||
                fieldName.equals("points") ||
                fieldName.equals("reportedInRelease") ||
                fieldName.equals("resolvedInRelease")) {
            httpServletRequest.setAttribute("canChangeIsRequired", Boolean.FALSE);
            httpServletRequest.setAttribute("canChangeIsHiddenOnCreate", Boolean.FALSE);
        } else if (!"assignedTo".equals(fieldName)) {
            httpServletRequest.setAttribute("canChangeIsRequired", Boolean.TRUE);
            httpServletRequest.setAttribute("canChangeIsHiddenOnCreate", Boolean.TRUE);
        }

        // Width and height inputs are hidden for these four names only.
        if (fieldName.equals("estimatedEffort") ||
                fieldName.equals("remainingEffort") ||
                fieldName.equals("actualEffort") ||
                fieldName.equals("points")) {
            httpServletRequest.setAttribute("isHideFieldWidthHeight", Boolean.TRUE);
        } else {
            httpServletRequest.setAttribute("isHideFieldWidthHeight", Boolean.FALSE);
        }

        if (fieldName.equals("planningFolder") ||
                fieldName.equals("team") ||
                fieldName.equals("autosumming") ||
                fieldName.equals("autoSummingPoints")) {
            httpServletRequest.setAttribute("canChangeIsRequired", Boolean.FALSE);
            httpServletRequest.setAttribute("canChangeIsHiddenOnCreate", Boolean.TRUE);
        }

        if (fieldName.equals("priority")) {
            httpServletRequest.setAttribute("isPriorityField", Boolean.TRUE);
            httpServletRequest.setAttribute("canChangeIsHiddenOnCreate", Boolean.FALSE);
        } else {
            httpServletRequest.setAttribute("isPriorityField", Boolean.FALSE);
        }

        // Common
        httpServletRequest.setAttribute("textDisplayType", FieldDisplayType.TEXT.toString());
        httpServletRequest.setAttribute("dropdownDisplayType", FieldDisplayType.DROPDOWN.toString());
        httpServletRequest.setAttribute("multiselectDisplayType", FieldDisplayType.MULTISELECT.toString());
        httpServletRequest.setAttribute("textValueType", "String");
        httpServletRequest.setAttribute("dateValueType", "Date");
        httpServletRequest.setAttribute("userValueType", "SfUser");
        httpServletRequest.setAttribute("booleanValueType", "Boolean");

        // can be disabled checks
        boolean canBeDisabled = !"status".equals(fieldName)
                && !"category".equals(fieldName)
                && !"planningFolder".equals(fieldName)
                && !"team".equals(fieldName)
                && !"priority".equals(fieldName)
                && !"assignedTo".equals(fieldName);
        // Six names can never be disabled: status, category, planningFolder, team, priority and
        // assignedTo.
        httpServletRequest.setAttribute("canBeDisabled", canBeDisabled);

        // If a form was given, show the values currently held on it
        if (form != null) {
            // Only the save path passes a form, so after a failed save the page lists the values
            // as submitted; the fresh-fetch path keeps the list it built from the database.
            httpServletRequest.setAttribute("existingValueEntrySet", getValueDOCollectionFromForm(form));
        }
    }

    /**
     * Fetches the field fresh from the database and fills the form and the request with its data.
     */
    private FieldDO fillFormFromFreshFetchedField(HttpServletRequest httpServletRequest, FieldForm form,
                                                  String fieldid) throws NoSuchObjectException {
        FieldService fieldService = ServiceUtil.getFieldService();

        // Refresh
        FieldDO fieldDO = fieldService.getFieldData(new FieldKey(fieldid), new UserSessionKey[]{getSessionKey()});

        // Populate the form from the any saved information
        form.setName(fieldDO.getName());
        // The original name is what a later save uses to find the field again, so every refresh
        // resets it to the stored name.
        form.setOriginalName(fieldDO.getName());
        form.setRequired(fieldDO.getIsRequired());

        form.setDisabled(fieldDO.getIsDisabled());
        form.setDisplayOnCreate(!fieldDO.getIsHiddenOnCreate());
        form.setVersion(fieldDO.getVersion());
        // One stored line count feeds both the text and the multiselect line inputs.
        form.setDisplayLines(String.valueOf(fieldDO.getDisplayLines()));
        form.setDisplayLinesMultiselect(String.valueOf(fieldDO.getDisplayLines()));
        form.setUserFilter(fieldDO.getUserFilter());
        form.setHelpText(fieldDO.getHelpText());
        form.setPattern(fieldDO.getPattern());
        // Validation shows as switched on exactly when a non-empty pattern is stored.
        form.setUseFieldValidation(!StringUtil.isEmpty(fieldDO.getPattern()));
        // A field without a parent selects "none", the same marker protectedExecute maps back to
        // no parent.
        form.setParentField(fieldDO.getParentField() == null ? "none" : fieldDO.getParentField().getId().getGuid());

        httpServletRequest.setAttribute("fieldDO", fieldDO);
        httpServletRequest.setAttribute("fieldid", fieldid);

        // Used to display values on the screen
        Collection existingValueEntrySet = getEntrySetFromArray(fieldDO.getFieldValues());
        // The display list leaves out empty values and the --- entry.
        httpServletRequest.setAttribute("existingValueEntrySet", existingValueEntrySet);
        // Store default value
        if (FieldDisplayType.TEXT.equals(fieldDO.getFieldDisplayType())) {
            form.setDefaultTextValue(fieldDO.getDefaultTextValue());
        } else if (FieldDisplayType.USER.equals(fieldDO.getFieldDisplayType())) {
            // Default user guids are joined with commas; for example guids u1 and u2 give "u1,u2".
            UserKey[] userKey = fieldDO.getDefaultUserKeys();
            String[] userIds = new String[userKey.length];
            for (int i = 0; i < userKey.length; i++) {
                userIds[i] = userKey[i].getGuid();
            }
            httpServletRequest.setAttribute("userKeys", StringUtil.join(userIds, ","));
        }

        // Set the default value ids (more than 1 as there could be multiple defaults for multi-selects)
        List defaultValues = new ArrayList();

        // Collects the guid of each default value and records each value's class on the form under
        // its guid; a multiselect may have several defaults.
        for (int i = 0; i < fieldDO.getFieldValues().length; i++) {
            FieldValueDO valueDO = fieldDO.getFieldValues()[i];
            if (valueDO.getIsDefault()) {
                defaultValues.add(valueDO.getId().getGuid());
            }

            // Store classes of each value
            form.setValueClass(valueDO.getId().getGuid(), valueDO.getValueClass());
        }

        // If the dropdown has no defaults then we set default id to none
        if (FieldDisplayType.DROPDOWN.equals(fieldDO.getFieldDisplayType()) && defaultValues.size() == 0) {
            // A dropdown with no default selects "none"; other types, a multiselect for example,
            // get an empty array instead.
            form.setDefaultValueId(new String[]{DEFAULT_VALUE_NONE});
        } else {
            form.setDefaultValueId((String[]) defaultValues.toArray(new String[defaultValues.size()]));
        }

        //get the dependencies between values of this field and values of its parent,
        //only for dropdowns that have a parent field.
        if (fieldDO.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN)
                && fieldDO.getParentField() != null) {
            Collection<FieldValueRelationshipDO> fvrs =
                    fieldService.getAllFieldRelationshipsByChild(fieldDO.key(),
                            new UserSessionKey[]{getSessionKey()});
            // Groups parent guids by child guid: relations (c1,p1), (c1,p2), (c2,p1) give {c1:
            // [p1, p2], c2: [p1]}.
            Map<String, List<String>> selectedFvrs = new HashMap<String, List<String>>();
            for (FieldValueRelationshipDO relation : fvrs) {
                List<String> relationships =
                        selectedFvrs.get(relation.getChild().getId().getGuid());
                if (relationships == null) {
                    relationships = new ArrayList<String>();
                    selectedFvrs.put(relation.getChild().getId().getGuid(), relationships);
                }

                relationships.add(relation.getParent().getId().getGuid());
            }

            form.setSelectedFvrs(selectedFvrs);

            //load the value ids into the form bean.
            form.loadParentValues(selectedFvrs);
        }

        // assignedTo always shows its stored role filters after a refresh.
        if ("assignedTo".equals(fieldDO.getName())) {
            List<String> roleIdsList = fieldDO.getFieldRoleFilters();
            form.setSelectedRoleIds(roleIdsList.toArray(new String[roleIdsList.size()]));
        }

        // Called with no form and no errors, so putInfoOnForm sets only the display attributes and
        // leaves the value list and role ids set here.
        putInfoOnForm(fieldDO, httpServletRequest, null, null);

        return fieldDO;
    }

    /**
     * Disabling needs the field to be required in no transition, and disabling either autosumming
     * field needs no artifact that has it switched on.
     */
    private void checkForIllegalFlags(FieldForm form, ActionErrors errors, FieldDO fieldDO, TrackerDO trackerDO) {
        if (form.isRequired() && !form.isDisplayOnCreate()) {
            errors.add("displayOnCreate", new ActionMessage("error.invalid.requiredAndHiddenOnCreate"));
        }

        if (form.isRequired() && form.isDisabled()) {
            errors.add("required", new ActionMessage("error.invalid.requiredAndDisabled"));
        }

        FieldService fieldService = ServiceUtil.getFieldService();
        TrackerService tracker = ServiceUtil.getTrackerService();

        if (form.isDisabled() && fieldService.isFieldRequiredInAnyTransitions(
                fieldDO.key(), trackerDO.key(), new UserSessionKey[]{getSessionKey()})) {
            errors.add("disabled", new ActionMessage("error.invalid.requiredInTransitionAndDisabled"));
        }

        // These two checks match the name typed into the form, not the stored name.
        if (form.isDisabled() && "autosumming".equals(form.getName())) {
            List artifactList = tracker.listArtifactsWithAutosummingOn(
                    trackerDO.key(), new UserSessionKey[]{getSessionKey()});
            if (!artifactList.isEmpty()) {
                errors.add("org.apache.struts.action.GLOBAL_MESSAGE",
                        new ActionMessage("errors.cannot-disable-autosumming-field"));
            }
        }

        if (form.isDisabled() && "autoSummingPoints".equals(form.getName())) {
            List artifactList = tracker.listArtifactsWithAutoSummingPointsOn(
                    trackerDO.key(), new UserSessionKey[]{getSessionKey()});
            if (!artifactList.isEmpty()) {
                errors.add("org.apache.struts.action.GLOBAL_MESSAGE",
                        new ActionMessage("errors.cannot-disable-autosumming-points-field"));
            }
        }
    }

    /**
     * Applies the value additions, modifications and deletions from the form to the field.
     *
     * @throws com.jalvinex.sf.server.services.field.FieldException
     *          if error.
     */
    private int processDropdownChanges(FieldForm form, FieldDO fieldDO, ActionErrors errors)
            throws RBACPermissionDeniedException, FieldException, NoSuchObjectException {
        TrackerService tracker = ServiceUtil.getTrackerService();

        // Holder for new values
        Map newFieldValuesMap = new TreeMap();

        // Get original values from the db
        FieldValueDO[] originalValueArray = fieldDO.getFieldValues();


        // A copy of the form's values keyed by value guid; matched keys are removed from it, so
        // whatever remains afterwards counts as new, and the form's own map is not affected by the
        // removals.
        Map formFieldValueMap = new HashMap(form.getValuesMap());

        // Accumulates VALUE_DELETIONS and VALUE_ADDITIONS; it is returned only when no error stops
        // the rebuild.
        int result = 0;

        // flag to signal errors in processing the values. needs to be
        //examined as the errors are stored in a common errors object.
        boolean errorsFound = false;

        // Guids of values whose deletion was refused because artifacts still use them.
        Collection<String> fieldValuesToRepopulate = new ArrayList<String>();

        // Iterate over each value looking for modification/deletions
        for (int i = 0; i < originalValueArray.length; i++) {
            // Process each value
            FieldValueDO fieldValueDO = originalValueArray[i];
            // Values with empty text are skipped in both passes, so they are neither checked for
            // use nor carried into the array stored at the end.
            String value = fieldValueDO.getValue();
            if (StringUtil.isEmpty(value)) {
                // skip
                continue;
            }
            String key = fieldValueDO.getId().getGuid();

            // Deletion
            if (!formFieldValueMap.containsKey(key)) {
                // Subtracting values
                result |= VALUE_DELETIONS;

                // check if the field value in use is getting deleted
                if (tracker.isFieldValueInUse((TrackerKey) getFolderKey(),
                        fieldDO.getName(), value, new UserSessionKey[]{getSessionKey()})) {
                    // A value gone from the form but still used by artifacts is refused: the error
                    // is keyed by its guid, and its text, class and display order 0 are put back
                    // on the form so the page lists it again.
                    errors.add(key, new ActionMessage("error.field.inuse", new Object[]{fieldDO.getName(), value}));
                    //set the original value so as to be displayed on the error page.
                    //set the value and class on the form.
                    form.setValue(key, value);
                    form.setValueClass(key, fieldValueDO.getValueClass());
                    //attach ui order so as to get listed in the correct order.
                    //0 was an arbitrary choice.
                    form.setDisplayOrder(key, String.valueOf(0));

                    fieldValuesToRepopulate.add(key);

                    //set that we found one.
                    errorsFound = true;
                }
            }
        }

        //repopulate the fieldvalue relationships.
        if (fieldValuesToRepopulate.size() > 0) {
            // Restores the parent links of refused values by appending their parent guids to the
            // lists in the map returned by getAllParentValues.
            Collection<FieldValueRelationshipDO> fvrs =
                    ServiceUtil.getFieldService().getAllFieldRelationshipsByChild(fieldDO.key(),
                            new UserSessionKey[]{getSessionKey()});

            Map<String, List<String>> selectedFvrs = form.getAllParentValues();
            for (FieldValueRelationshipDO relation : fvrs) {
                if (fieldValuesToRepopulate.contains(relation.getChild().getId().getGuid())) {
                    List<String> relationships =
                            selectedFvrs.get(relation.getChild().getId().getGuid());
                    if (relationships == null) {
                        relationships = new ArrayList<String>();
                        selectedFvrs.put(relation.getChild().getId().getGuid(), relationships);
                    }

                    relationships.add(relation.getParent().getId().getGuid());
                }
            }
        }

        //only if there are no errors before the actual processing!
        if (!errorsFound && errors.isEmpty()) {
            // Iterate over each value looking for modification/deletions
            int displayOrder = -1;
            // The second pass runs only with no errors at all, including those from earlier
            // checks; it rebuilds the ordered value list and resets artifacts that used deleted
            // values.
            for (int i = 0; i < originalValueArray.length; i++) {
                // Process each value
                FieldValueDO fieldValueDO = originalValueArray[i];
                String value = fieldValueDO.getValue();
                if (StringUtil.isEmpty(value)) {
                    // Skip if value is blank
                    continue;
                }
                String key = fieldValueDO.getId().getGuid();

                // Modification or no-change
                if (formFieldValueMap.containsKey(key)) {
                    // Modification to existing value
                    fieldValueDO.setValue(form.getValue(key));
                    // An existing value kept on the form takes the form's text and class, and it
                    // is a default exactly when its guid is among the form's default ids.
                    fieldValueDO.setValueClass(form.getValueClass(key));
                    if (form.getDefaultValueId() != null
                            && Arrays.asList(form.getDefaultValueId()).contains(key)) {
                        fieldValueDO.setIsDefault(true);
                    } else {
                        fieldValueDO.setIsDefault(false);
                    }

                    // Display order code
                    String displayOrderStr = form.getDisplayOrder(key);
                    // A missing or non-numeric display order falls back to the next negative
                    // counter value, -1, then -2 and so on, a counter shared with the new values
                    // below.
                    Integer displayOrderInteger = null;
                    try {
                        displayOrderInteger = Integer.valueOf(displayOrderStr);
                    } catch (java.lang.NumberFormatException e) {
                        // The user did not supply any display order
                        displayOrderStr = null;
                    }
                    if (StringUtil.isEmpty(displayOrderStr)) {
                        displayOrderInteger = new Integer(displayOrder);
                        displayOrder--;
                    }

                    // Store, but first remove so that what is left will be new values
                    formFieldValueMap.remove(key);
                    // Values given the same display order share one entry, kept in insertion order.
                    FieldUtil.putInDisplayOrder(newFieldValuesMap, displayOrderInteger, fieldValueDO);
                } else {
                    // Deletion
                    // Set those artifacts with this field value to the field default value
                    try {
                        // Artifacts holding a deleted value are reset here, before setFieldData
                        // runs; a NoSuchObjectException becomes a system exception naming the
                        // field and value.
                        tracker.resetDeletedArtifactsField((TrackerKey) getFolderKey(), fieldDO.getName(),
                                value, new UserSessionKey[]{getSessionKey()});
                    } catch (NoSuchObjectException e) {
                        // Should never happen
                        throw new SfSystemException("Could not reset deleted artifacts while deleting a field value ("
                                + fieldDO.getName() + "=" + value + ")", e);
                    }
                }
            }

            // Remaining keys are new values
            Iterator iterator = formFieldValueMap.keySet().iterator();
            // Keys left in the copy are additions; they are visited in HashMap order, which
            // decides which negative order each unnumbered new value receives.
            while (iterator.hasNext()) {
                // Addition
                result |= VALUE_ADDITIONS;

                String key = (String) iterator.next();
                FieldValueDO newDO = new FieldValueDO();
                // The new value is built from the form entry under its key and is a default when
                // that key is among the form's default ids.
                newDO.setValue(form.getValue(key));
                newDO.setValueClass(form.getValueClass(key));
                if (form.getDefaultValueId() != null
                        && Arrays.asList(form.getDefaultValueId()).contains(key)) {
                    newDO.setIsDefault(true);
                } else {
                    newDO.setIsDefault(false);
                }

                // Display order code
                String displayOrderStr = form.getDisplayOrder(key);
                Integer displayOrderInteger = null;
                try {
                    displayOrderInteger = Integer.valueOf(displayOrderStr);
                } catch (java.lang.NumberFormatException e) {
                    // The user did not supply any display order
                    displayOrderStr = null;
                }
                if (StringUtil.isEmpty(displayOrderStr)) {
                    displayOrderInteger = new Integer(displayOrder);
                    displayOrder--;
                }

                FieldUtil.putInDisplayOrder(newFieldValuesMap, displayOrderInteger, newDO);
            }

            // Order the list in ascending order (such that all negative numbers appear before the
            // positive ones)
            List newFieldValues = new ArrayList();
            // TreeMap keys ascend, so unnumbered values come before numbered ones, and the later
            // an unnumbered value was visited, the earlier it appears; for example existing A with
            // no order, existing B with order 5 and new C with no order give A=-1, C=-2 and the
            // list C, A, B.
            Iterator iterator1 = newFieldValuesMap.keySet().iterator();
            while (iterator1.hasNext()) {
                List sameOrderValues = (List) newFieldValuesMap.get(iterator1.next());
                newFieldValues.addAll(sameOrderValues);
            }

            // Store new array
            fieldDO.setFieldValues((FieldValueDO[]) newFieldValues.toArray(new FieldValueDO[0]));

            // The bits are returned only on this path; any error returns 0 and leaves the field's
            // value array unchanged.
            return result;
        } else {
            //no processing if any errors have been found.
            return 0;
        }
    }

    // This is a separate method just to help JSP's - convert array to collection
    private Collection getEntrySetFromArray(FieldValueDO[] fieldValues) {
        // Builds one bean per shown value, in array order, carrying the id, the guid as UI key,
        // the text, the class and the default flag.
        Collection entries = new ArrayList();
        for (int i = 0; i < fieldValues.length; i++) {
            FieldValueDO fieldValue = fieldValues[i];
            // Skip empty values and the --- placeholder
            if (fieldValue.getValue().length() == 0 || fieldValue.getValue().equals("---")) {
                continue;
            }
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

    private void checkValueIsPositiveInteger(int value, String fieldName, ActionErrors errors) {
        // Zero counts as invalid, so the 0 that an empty width or line input becomes is reported
        // under the given form property.
        if (value <= 0) {
            errors.add(fieldName, new ActionMessage("error.field.positiveInt"));
        }
    }
}
