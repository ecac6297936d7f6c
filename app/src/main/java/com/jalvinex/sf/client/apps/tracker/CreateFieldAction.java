/*
 * Handles a request to create a custom field on a tracker. protectedExecute first sends a locked
 * tracker to the "locked" page. It then puts the form's value rows and the valid parent fields on
 * the request, so the page can be redrawn on any path. On first display it seeds one blank value
 * row. On "Save" it validates by display type, gathers the value strings, defaults and pattern,
 * and calls addField, which picks the user-field or general service call. Success forwards to
 * "success"; validation errors and handled service errors fall through to redraw the "createField"
 * page.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.util.FieldUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.DisabledAndRequiredException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldList;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueHierarchyHelper;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FieldValueRequiredException;
import com.jalvinex.sf.server.services.field.HiddenAndRequiredException;
import com.jalvinex.sf.server.services.field.InvalidDefaultFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFieldPatternException;
import com.jalvinex.sf.server.services.field.InvalidFieldUserFilterException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFlagFieldHierarchyException;
import com.jalvinex.sf.server.services.field.NoMoreFlexFieldsAvailableException;
import com.jalvinex.sf.server.services.tracker.CannotDisableFieldException;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Relies on inherited helpers such as getValueDOCollectionFromForm, checkDropdownFieldValueErrors,
 * processMappedValues, validateDefaultTextValue and validateDefaultUsers for the row building and
 * per-type checks it calls.
 */
public class CreateFieldAction extends FieldAction {

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                 HttpServletRequest request, HttpServletResponse response)
            throws RBACPermissionDeniedException, FieldValueAlreadyExistsException,
            FieldValueRequiredException, NoMoreFlexFieldsAvailableException, ObjectAlreadyExistsException,
            InvalidDefaultFieldValueException, InvalidFieldValueException, DisabledAndRequiredException,
            FieldValueLengthException, NoSuchObjectException, HiddenAndRequiredException {
        ActionErrors errors = new ActionErrors();
        TrackerService tracker = ServiceUtil.getTrackerService();
        UserSessionKey sessionKey = this.getSessionKey();
        // The cast assumes the current folder is a tracker; any other folder key type raises
        // ClassCastException here.
        TrackerKey trackerKey = (TrackerKey) getFolderKey();

        // Show a friendly locked message instead of throwing an exception.
        LockInfo lockInfo = tracker.getTrackerLockInfo(trackerKey, new UserSessionKey[] { sessionKey });
        // A non-null lock means the tracker cannot be changed by this session. The page gets the
        // tracker guid and lock details, and no form processing or validation runs.
        if (lockInfo != null) {
            request.setAttribute("guid", trackerKey.getGuid());
            request.setAttribute("lockInfo", lockInfo);
            return findForward(actionMapping, "locked");
        }

        FieldForm form = (FieldForm) actionForm;

        // We set this in both the 'submitted' and 'notSubmitted' sections
        // because it may be needed in any case to
        // redisplay the values table.
        List valueList = getValueDOCollectionFromForm(form);
        request.setAttribute("valueEntrySet", valueList);
        // Parent value mappings are kept alongside the rows, so a dropdown redrawn after an error
        // still shows the mappings the user entered.
        request.setAttribute("mappedValueEntrySet", form.getAllParentValues());

        // Listed on every request, not only on submit, because the parent-field choice is drawn on
        // both the first page and any redisplay.
        FieldList validParentFields = ServiceUtil.getFieldService().listValidParentFields(trackerKey,
                new UserSessionKey[] { sessionKey });
        request.setAttribute("validParentFields", validParentFields);

        if (isSubmitted()) {

            String sfSubmit = getSubmittedValue();
            request.setAttribute("textDisplayType",
                    form.getDisplayType());
            // Only "Save" validates and creates. Any other submitted value skips to the final
            // redisplay with an empty error list.
            if (sfSubmit.equals("Save")) {
                String[] valuesArray = null;
                // The form's rules (the name) run here, not in the mapping, so that a refused form
                // comes back with its value rows and parent fields.
                errors.add(form.validate(actionMapping, request));
                /* required and hidden at creation time are mutually exclusive */
                checkRequired(errors, form);
                FieldDisplayType fieldDisplayType = FieldDisplayType
                        .getFieldDisplayType(form.getDisplayType());
                // Both numbers are parsed for every display type, before the type branches run.
                // The branches then range-check only the inputs that type uses, and addField
                // receives both values either way.
                int displayWidth = Integer.parseInt(form.getDisplayWidth());
                int displayLines = Integer.parseInt(form.getDisplayLines());
                boolean disabled = form.isDisabled();

                String[] defaultValueIds = form.getDefaultValueId();
                FieldValueHierarchyHelper fvhh = null;
                // A parent field that is empty or "none" means no hierarchy, so fvhh stays null.
                // Otherwise the parent's field data builds the hierarchy helper, which is passed
                // on to addField, and processMappedValues checks the child-to-parent mappings
                // against it.
                if (fieldDisplayType.equals(FieldDisplayType.DROPDOWN)) {
                    checkDropdown(errors, form, defaultValueIds);
                    if (!StringUtil.isEmpty(form.getParentField()) && !"none".equals(form.getParentField())) {
                        FieldService fieldService = ServiceUtil.getFieldService();
                        FieldDO parentFieldDO = fieldService.getFieldData(new FieldKey(form.getParentField()),
                                new UserSessionKey[] { sessionKey });
                        fvhh = new FieldValueHierarchyHelper(parentFieldDO);
                        processMappedValues(errors, form, fvhh, parentFieldDO);
                    }
                }
                else if (fieldDisplayType.equals(FieldDisplayType.MULTISELECT)) {
                    // A required multiselect must have at least one value row. The error is keyed
                    // to "values" so the page can show it beside the table.
                    if (form.isRequired() && form.getValuesMap().isEmpty()) {
                        errors
                                .add("values", new ActionError(
                                        "errors.field-value-required.multiselect", new Object[0]));
                    }
                    // Multiselect has its own lines input, and it replaces displayLines. addField
                    // therefore receives the multiselect value, not the general one.
                    displayLines = Integer.parseInt(form.getDisplayLinesMultiselect());
                    checkValueIsPositiveInteger(displayLines, "displayLinesMultiselect", errors);
                    FieldUtil.checkMapForEmptyAndDuplicateValues(form.getValuesMap(), errors, false);
                    FieldUtil.checkMapForInvalidValues(form.getValuesMap(), errors);
                }
                else if (fieldDisplayType.equals(FieldDisplayType.TEXT)) {
                    // TEXT checks the default text, then the width and line counts. For example, a
                    // width of 0 adds error.field.positiveInt under "displayWidth".
                    validateDefaultTextValue(form, errors);
                    checkValueIsPositiveInteger(displayWidth, "displayWidth", errors);
                    checkValueIsPositiveInteger(displayLines, "displayLines", errors);
                }
                else if (fieldDisplayType.equals(FieldDisplayType.USER)) {
                    // Default users are checked only when the field is required, because addField
                    // only resolves default users for required fields.
                    if (form.isRequired())
                        validateDefaultUsers(form, errors);
                    FieldUtil.checkInvalidValue(form.getDefaultUserValue(), "invalidValue", errors);
                }

                /* attempt to do the operation iff there are no errors */
                if (errors.isEmpty()) {

                    // Collects default values as plain strings, not UI keys, in the same order as
                    // the value rows.
                    ArrayList defaultValues = new ArrayList();
                    /*
                     * Don't send a pattern if we aren't a text field, or if we
                     * are a text field, but don't assign string patterns.
                     */
                    String pattern = form.getPattern();
                    // The condition amounts to this: keep the pattern only when the type is TEXT
                    // and field validation is switched on. Every other case sends null.
                    if (!fieldDisplayType.equals(FieldDisplayType.TEXT)
                            || ((fieldDisplayType.equals(FieldDisplayType.TEXT)) && (!form
                                    .isUseFieldValidation()))) {
                        pattern = null;
                    }
                    if (fieldDisplayType.equals(FieldDisplayType.DROPDOWN)
                            || fieldDisplayType.equals(FieldDisplayType.MULTISELECT)) {
                        // valuesArray stays null when the values map is empty. When it is filled,
                        // it follows valueList order, and a row counts as a default if its UI key
                        // is among the selected default ids. Example: rows k1/"a", k2/"b", k3/"c"
                        // with defaults [k2] give values ["a","b","c"] and defaults ["b"].
                        if (form.getValuesMap().size() > 0) {
                            valuesArray = new String[valueList.size()];
                            int count = 0;
                            for (Iterator iterator = valueList.iterator(); iterator.hasNext();) {
                                FieldValueBean fieldValue = (FieldValueBean) iterator.next();
                                valuesArray[count++] = fieldValue.getValue();
                                // now get the data for the default values.
                                if (form.getDefaultValueId() != null) {
                                    if (Arrays.asList(form.getDefaultValueId()).contains(
                                            fieldValue.getUiKey())) {
                                        defaultValues.add(fieldValue.getValue());
                                    }
                                }
                            }
                        }
                    }
                    else if (fieldDisplayType.equals(FieldDisplayType.TEXT)) {
                        // TEXT has exactly one default entry, the default text as entered.
                        defaultValues.add(form.getDefaultTextValue());
                    }
                    request.setAttribute("textDisplayType",
                            form.getDisplayType());
                    try {
                        FieldDO field = addField(sessionKey, tracker, form, trackerKey,
                                fieldDisplayType, displayWidth, displayLines, valuesArray,
                                defaultValues, pattern, fvhh, disabled);

                        // The success message and the new field's id go to the session, because
                        // the "success" forward leaves this request behind.
                        SessionMessages.addSessionMessage(request, "create.field.message.success");
                        SessionMessages.addSessionResult(request, field.getId());

                        return findForward(actionMapping, "success");
                    }
                    catch (AbortEventException e) {
                        // A vetoing event listener's message becomes a session message. Control
                        // then falls through to redraw the form with the entered data.
                        String error = UiUtil.getErrorStringFromEventException(e);
                        SessionMessages.addSessionMessage(request, "common", "error.abort-event", error);
                    }
                    catch (ObjectAlreadyExistsException e) {
                        // The form goes on the request before rethrowing, so it is attached even
                        // though this exception leaves the method.
                        request.setAttribute("fieldForm", form);
                        throw e;
                    }
                    catch (InvalidFieldUserFilterException e) {
                        // InvalidFieldUserFilterException, CannotDisableFieldException and
                        // InvalidFlagFieldHierarchyException are wrapped in SfSystemException.
                        // Since protectedExecute does not declare it, that exception must be
                        // unchecked.
                        throw new SfSystemException(e);
                    }
                    catch (CannotDisableFieldException e) {
                        throw new SfSystemException(e);
                    }
                    catch (InvalidFieldPatternException e) {
                        // An invalid regular expression is reported against the "pattern" input,
                        // and the page is redrawn instead of failing.
                        errors.add("pattern", new ActionMessage("errors.invalid_regex_pattern"));
                    }
                    catch (InvalidFlagFieldHierarchyException e) {
                        throw new SfSystemException(e);
                    }
                }
            }
        }
        else {
            // First display: one blank value row (the rows are built from the display orders),
            // shown on create, with TEXT as the starting display type.
            String valueKey = form.getNextAvailableValuesKey();
            // The empty value, together with a display order, makes one blank row appear in the
            // values table.
            form.setValue(valueKey, "");
            form.setDisplayOrder(valueKey, form.getNextAvailableDisplayOrder());
            form.setDisplayOnCreate(true);
            form.setDisplayType(FieldDisplayType.TEXT.toString());
            request.setAttribute("valueEntrySet", this.getValueDOCollectionFromForm(form));
            request.setAttribute("textDisplayType", FieldDisplayType.TEXT.toString());
        }

        // Shared tail for first display, failed validation, handled service errors and non-"Save"
        // submissions. Errors are saved for Struts tags and also mapped for the tracker page.
        request.setAttribute("fieldForm", form);
        saveErrors(request, errors);
        request.setAttribute("errors", this.getErrorMap(request, TrackerApplication.getName(),
                errors));
        request.setAttribute("projectData", this.getProjectData());
        return actionMapping.findForward("createField");
    }

    /**
     * Validate the field required and hidden mutually exclusive checkboxes. If
     * the required checkbox is checked the hidden checkbox cannot also be
     * checked because a field cannot be required and hidden at creation time.
     * A required field cannot be disabled either.
     * 
     * @param errors
     *            action errors
     * @param form
     *            field form
     */
    private void checkRequired(ActionErrors errors, FieldForm form) {
        /* Required field cannot also be hidden at creation time. */
        if (form.isRequired() && !form.isDisplayOnCreate()) {
            // The key string matches Struts' global message property, so this error is shown
            // page-wide and not tied to one input.
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage(
                    "error.invalid.requiredAndHiddenOnCreate"));
        }
        // This check is independent of the one above, so a required, hidden and disabled field
        // collects both errors.
        if (form.isRequired() && form.isDisabled()) {
            errors.add("required",  new ActionMessage(
                    "error.invalid.requiredAndDisabled"));        
        }
    }

    /**
     * Dropdown rules run in this order: the inherited value and default checks, then empty or
     * duplicate value checks (flag true, unlike multiselect's false), then invalid-value checks.
     * All findings are added to errors.
     */
    private void checkDropdown(ActionErrors errors, FieldForm form, String[] defaultValueIds) {
        checkDropdownFieldValueErrors(errors, form, defaultValueIds);
        FieldUtil.checkMapForEmptyAndDuplicateValues(form.getValuesMap(), errors, true);
        FieldUtil.checkMapForInvalidValues(form.getValuesMap(), errors);
    }

    private void checkValueIsPositiveInteger(int value, String fieldName,
            ActionErrors errors) {
        // Zero and negative numbers are both rejected, and the error is stored under the given
        // input name.
        if (value <= 0) {
            errors.add(fieldName, new ActionMessage("error.field.positiveInt"));
        }
    }

    /**
     * Returns the created field. USER fields use addUserField, which takes default user keys and a
     * user filter but no values, pattern or hierarchy; every other type uses addField. Service
     * exceptions pass to the caller.
     */
    private FieldDO addField(UserSessionKey sessionKey, TrackerService tracker, FieldForm form,
            TrackerKey trackerKey, FieldDisplayType fieldDisplayType, int displayWidth,
            int displayLines, String[] valuesArray, ArrayList defaultValues, String pattern,
            FieldValueHierarchyHelper fvhh, boolean disabled) throws NoSuchObjectException,
            FieldValueAlreadyExistsException, ObjectAlreadyExistsException,
            FieldValueRequiredException, InvalidDefaultFieldValueException,
            InvalidFieldValueException, FieldValueLengthException, DisabledAndRequiredException,
            NoMoreFlexFieldsAvailableException, InvalidFieldUserFilterException,
            CannotDisableFieldException, InvalidFieldPatternException,
            InvalidFlagFieldHierarchyException, HiddenAndRequiredException {

        FieldDO field = null;
        if (fieldDisplayType.equals(FieldDisplayType.USER)) {

            UserKey[] userKeys = null;
            if (form.isRequired()) {
                // Only required USER fields resolve default users. Non-required ones send an empty
                // array, so any typed default users are dropped.
                userKeys = assertAndGetUserKeys(sessionKey, form.getDefaultUserValue());
            }
            else {
                userKeys = new UserKey[0];
            }
            field = tracker.addUserField(trackerKey, form.getName(), displayWidth, form
                    .isRequired(), disabled, !form.isDisplayOnCreate(), userKeys, form
                    .getUserFilter(), form.getHelpText(), new UserSessionKey[] { sessionKey });
        }
        else {
            field = tracker.addField(trackerKey, form.getName(), fieldDisplayType, displayWidth,
                    displayLines, form.isRequired(), disabled, !form.isDisplayOnCreate(), valuesArray,
                    (String[]) defaultValues.toArray(new String[defaultValues.size()]), form.getHelpText(),
                    fvhh, pattern, new UserSessionKey[] { sessionKey });
        }
        return field;
    }

    /**
     * Assert valid user values and return to user keys. If the user values are
     * not assertable, throw exception.
     * 
     * @param sessionKey
     *            user session key
     * @param defaultUserValue
     *            value
     * @return list of users.
     * @throws NoSuchObjectException
     *             one of the default users does not exist.
     */
    public static UserKey[] assertAndGetUserKeys(UserSessionKey sessionKey, String defaultUserValue)
            throws NoSuchObjectException {
        // Null or empty input returns an empty array without calling the user service.
        if (null == defaultUserValue || defaultUserValue.length() == 0) {
            return new UserKey[0];
        }
        // Splits on commas without trimming, so "a, b" yields "a" and " b". Trailing empty pieces
        // are dropped by String.split. An unknown name makes the conversion throw
        // NoSuchObjectException.
        String[] usernames = defaultUserValue.split(",");
        return getUserService().assertAndConvertToUserKey(usernames,
                new UserSessionKey[] { sessionKey });
    }
}
