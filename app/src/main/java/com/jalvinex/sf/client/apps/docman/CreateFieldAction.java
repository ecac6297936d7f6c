/*
 * Handles the create-field page for a project's document root folder, covering both its first
 * display and a "Save" submission. On first load it seeds the form with one empty value row, the
 * text display type and display-on-create. On Save it validates the form according to the chosen
 * display type, collecting every problem in one ActionErrors. Only when no error was added does it
 * build the values, defaults and pattern and pass them to addField, which calls the document
 * service's addUserField for user fields or addField for all others. Success forwards to
 * "success"; every other path redisplays "createField" with the form, errors, value rows and valid
 * parent fields on the request.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.field.service.FieldService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.FieldUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.docman.CannotDisableFieldException;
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
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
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
 * Defines a field for a document folder.
 *
 */
public class CreateFieldAction extends FieldAction {


    /**
     * Creates a new document field. Construct the field using the incoming struts form.
     *
     * @param actionMapping Used to select this instance
     * @param actionForm Contains the form data
     * @param request Incoming request
     * @param response Outgoing response
     * @return An ActionForward instance describing where control is to be forwarded
     * @throws FieldValueAlreadyExistsException if a field value with the
     * same value already exists.
     * @throws FieldValueRequiredException if a field value is empty.
     * @throws NoMoreFlexFieldsAvailableException if it is not possible to add a new field
     * of the requested type.
     * @throws ObjectAlreadyExistsException if an object with the same name already exists.
     * @throws NoSuchObjectException
     * @throws FieldValueLengthException
     * @throws InvalidFieldValueException
     * @throws InvalidDefaultFieldValueException
     * @throws DisabledAndRequiredException
     */
    public ActionForward protectedExecute(ActionMapping actionMapping,
                                             ActionForm actionForm,
                                             HttpServletRequest request,
                                             HttpServletResponse response)
                throws
                RBACPermissionDeniedException,
                FieldValueAlreadyExistsException,
                FieldValueRequiredException,
                NoMoreFlexFieldsAvailableException,
                ObjectAlreadyExistsException,
                InvalidDefaultFieldValueException,
                InvalidFieldValueException,
                DisabledAndRequiredException,
                FieldValueLengthException, NoSuchObjectException, HiddenAndRequiredException {

        // The permission check runs before any service is fetched or any request attribute is set,
        // so a refused user leaves no page data behind.
        AccessControl.checkPermission(request, DocumentFolderType.CATEGORY_ADMIN.ADMIN);

        ActionErrors errors = new ActionErrors();

        DocumentService document = ServiceUtil.getDocumentService();
        UserSessionKey sessionKey = getSessionKey();

        ProjectPath projectPath = (ProjectPath) request.getAttribute("projectPath");
        // The project path comes from a request attribute set before this action runs; if it is
        // absent the cast yields null and getProjectPathString throws a NullPointerException.
        FolderKey dfKey = getDocumentRootFolderKey(projectPath.getProjectPathString());

        FieldForm form = (FieldForm) actionForm;

        // This list is built from the form's values as they stand now, before first-load seeding.
        // It feeds the page and, on Save, is also the source of valuesArray further down.
        List valueList = getValueDOCollectionFromForm(form);

        request.setAttribute("valueEntrySet", valueList);
        request.setAttribute("mappedValueEntrySet", form.getAllParentValues());

        // add valid parent field list to the request
        FieldList validParentFields =
                ServiceUtil.getFieldService().listValidParentFields(dfKey, new UserSessionKey[]{sessionKey});
        request.setAttribute("validParentFields", validParentFields);

        if (!isSubmitted()) {
            // The page is loading for the first time. Add an empty value so there is a row on the screen
            // (the rows are built from the display orders).
            String valueKey = form.getNextAvailableValuesKey();
            // The new key and its display order together make one visible row. The form's rows are
            // driven by display orders, so a value without an order would not appear.
            form.setValue(valueKey, "");
            form.setDisplayOrder(valueKey, form.getNextAvailableDisplayOrder());

            // Default values to the page
            form.setDisplayOnCreate(true);
            form.setDisplayType(FieldDisplayType.TEXT.toString());

            // Set up form
            request.setAttribute("valueEntrySet", getValueDOCollectionFromForm(form));

            // Text display fields
            request.setAttribute("textDisplayType",
                    FieldDisplayType.TEXT.toString());
        } else {

            // Only "Save" triggers validation and creation; any other submitted value falls
            // through to a plain redisplay with no errors.
            String sfSubmit = getSubmittedValue();
            request.setAttribute("textDisplayType", form.getDisplayType());



            if (sfSubmit.equals("Save")) {
                String[] valuesArray = null;

                // The form's rules (the name) run here, not in the mapping, so that a refused form
                // comes back with its value rows and parent fields.
                errors.add(form.validate(actionMapping, request));
                // The form's own validate result and checkRequired both add to the same errors, so
                // several problems are reported on a single redisplay.
                checkRequired(errors, form);

                FieldDisplayType fieldDisplayType = FieldDisplayType.getFieldDisplayType(
                        form.getDisplayType());

                // Width and lines are parsed for every display type. An input that does not
                // hold an integer is read as 0, which the positive integer checks reject.
                int displayWidth = parseIntOrZero(form.getDisplayWidth());
                // For example, "abc" and "" both become 0, which checkValueIsPositiveInteger then
                // rejects for text fields.
                int displayLines = parseIntOrZero(form.getDisplayLines());
                boolean disabled = form.isDisabled();
                String[] defaultValueIds = form.getDefaultValueId();

                FieldValueHierarchyHelper fvhh = null;

                // A parent field that is empty or "none" means the dropdown has no hierarchy, so
                // fvhh stays null and is passed to addField as null.
                if (fieldDisplayType.equals(FieldDisplayType.DROPDOWN)) {

                    checkDropdown(errors, form, defaultValueIds);
                    if (! StringUtil.isEmpty(form.getParentField()) &&
                            ! "none".equals(form.getParentField())) {

                        FieldService fieldService = ServiceUtil.getFieldService();
                        FieldDO parentFieldDO =
                                fieldService.getFieldData(new FieldKey(form.getParentField()),
                                                          new UserSessionKey[]{sessionKey});

                        fvhh = new FieldValueHierarchyHelper(parentFieldDO);
                        // processMappedValues adds any mapping problems to errors, using the
                        // parent field's data and the helper built from it.
                        processMappedValues(errors, form, fvhh, parentFieldDO);
                    }

                } else if (fieldDisplayType.equals(FieldDisplayType.MULTISELECT)) {

                    // A required multiselect needs at least one value; an empty values map is
                    // reported under the "values" key.
                    if (form.isRequired() && form.getValuesMap().isEmpty()) {
                        errors.add("values", new ActionError("errors.field-value-required.multiselect", new Object[0]));
                    }
                    // Multiselect takes its line count from its own input, replacing the one
                    // parsed above. Its display width is not checked here.
                    displayLines = parseIntOrZero(form.getDisplayLinesMultiselect());
                    checkValueIsPositiveInteger(displayLines, "displayLinesMultiselect", errors);
                    // The flag passed here is false, where the dropdown check passes true.
                    FieldUtil.checkMapForEmptyAndDuplicateValues(form.getValuesMap(), errors, false);
                    FieldUtil.checkMapForInvalidValues(form.getValuesMap(), errors);

                } else if (fieldDisplayType.equals(FieldDisplayType.TEXT)) {

                    // Only text fields check both width and lines; each value of 0 or less adds
                    // its own error.
                    validateDefaultTextValue(form, errors);
                    checkValueIsPositiveInteger(displayWidth, "displayWidth", errors);
                    checkValueIsPositiveInteger(displayLines, "displayLines", errors);

                } else if (fieldDisplayType.equals(FieldDisplayType.USER)) {

                    // Default users are validated only for a required field, matching addField,
                    // which resolves user keys only in that case.
                    if (form.isRequired()) {
                        validateDefaultUsers(form, errors);
                    }
                    FieldUtil.checkInvalidValue(form.getDefaultUserValue(), "invalidValue", errors);
                }

                // Creation is attempted only when none of the checks above added an error;
                // otherwise control drops to the redisplay at the end.
                if (errors.isEmpty()) {
                    ArrayList defaultValues = new ArrayList();
                    String pattern = form.getPattern();

                    // The pattern survives only for a text field with field validation turned on.
                    // For example, a dropdown, or a text field with validation off, sends a null
                    // pattern.
                    if (!fieldDisplayType.equals(FieldDisplayType.TEXT) ||
                            (fieldDisplayType.equals(FieldDisplayType.TEXT) &&
                            !form.isUseFieldValidation())) {
                        pattern = null;
                    }

                    // With an empty values map valuesArray stays null, and defaultValues stays
                    // empty for dropdown and multiselect fields.
                    if ((fieldDisplayType.equals(FieldDisplayType.DROPDOWN) ||
                            fieldDisplayType.equals(FieldDisplayType.MULTISELECT)) && form.getValuesMap().size() > 0) {

                        // The array is sized from valueList, not from the values map, so it holds
                        // exactly one entry per row bean.
                        valuesArray = new String[valueList.size()];
                        int count = 0;

                        for (Iterator iterator = valueList.iterator(); iterator.hasNext();) {
                            FieldValueBean fieldValue = (FieldValueBean) iterator.next();
                            valuesArray[count++] = fieldValue.getValue();

                            // A value becomes a default when its row's UI key is among the
                            // selected default ids. Defaults therefore keep the row order, not the
                            // order of the selected ids.
                            if (form.getDefaultValueId() != null &&
                                Arrays.asList(form.getDefaultValueId()).contains(fieldValue.getUiKey())) {
                                defaultValues.add(fieldValue.getValue());
                            }
                        }

                    } else if (fieldDisplayType.equals(FieldDisplayType.TEXT)) {
                        // A text field always gets exactly one default entry, whatever text the
                        // form holds.
                        defaultValues.add(form.getDefaultTextValue());
                    }

                    request.setAttribute("textDisplayType", form.getDisplayType());

                    try {

                        FieldDO field = addField(sessionKey, document,
                                                 form, dfKey,
                                                 fieldDisplayType, displayWidth,
                                                 displayLines, valuesArray,
                                                 defaultValues, pattern,
                                                 fvhh, disabled);

                        SessionMessages.addSessionMessage(request,
                                "create.field.message.success");
                        // The new field's id is stored as the session result alongside the success
                        // message.
                        SessionMessages.addSessionResult(request, field.getId());

                        return findForward(actionMapping, "success");
                    } catch (AbortEventException e) {
                        // An aborted event becomes a session message rather than a form error;
                        // errors stays empty and the page is redisplayed.
                        String error = UiUtil.getErrorStringFromEventException(e);
                        SessionMessages.addSessionMessage(request, "common",
                                "error.abort-event", error);
                    } catch (ObjectAlreadyExistsException e) {

                        // The form is put on the request before the exception is rethrown to the
                        // caller of this method.
                        request.setAttribute("fieldForm", form);

                        throw e;
                    } catch (InvalidFieldUserFilterException e) {
                        // These service exceptions are wrapped as unchecked system errors instead
                        // of being shown on the form.
                        throw new SfSystemException(e);
                    } catch (CannotDisableFieldException e) {
                        throw new SfSystemException(e);
                    } catch (InvalidFieldPatternException e) {
                        // A rejected pattern becomes an error on the "pattern" input, and the page
                        // is redisplayed with everything else the user entered.
                        errors.add("pattern", new ActionMessage("errors.invalid_regex_pattern"));
                    } catch (InvalidFlagFieldHierarchyException e) {
                        throw new SfSystemException(e);
                    }
                }
            }
        }

        // Every path that did not forward to "success" ends here: first load, a non-Save submit,
        // failed validation and the caught errors above.
        request.setAttribute("fieldForm", form);
        saveErrors(request, errors);

        request.setAttribute("errors",
                getErrorMap(request, DocManApplication.getName(), errors));

        request.setAttribute("projectData", getProjectData());
        return actionMapping.findForward("createField");
    }


    /**
     * Both checks can fire for the same form. Required with hidden-on-create is a global message,
     * while required with disabled is tied to the "required" input.
     */
    private void checkRequired(ActionErrors errors, FieldForm form) {
        if (form.isRequired() && !form.isDisplayOnCreate()) {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.invalid.requiredAndHiddenOnCreate"));
        }
        if (form.isRequired() && form.isDisabled()) {
            errors.add("required", new ActionMessage("error.invalid.requiredAndDisabled"));
        }
    }


    private void checkDropdown(ActionErrors errors, FieldForm form, String[] defaultValueIds) {
        checkDropdownFieldValueErrors(errors, form, defaultValueIds);
        FieldUtil.checkMapForEmptyAndDuplicateValues(form.getValuesMap(), errors, true);
        FieldUtil.checkMapForInvalidValues(form.getValuesMap(), errors);
    }


    /**
     * Asserts and returns user keys from <code>defaultUserValue</code>, which is a comma
     * separated string of user names/ids.
     * @param sessionKey
     * @param defaultUserValue
     * @return
     * @throws NoSuchObjectException
     */
    public static UserKey[] assertAndGetUserKeys(UserSessionKey sessionKey, String defaultUserValue)
            throws NoSuchObjectException {
        // Null or empty input gives an empty array without calling the user service.
        if (defaultUserValue == null || defaultUserValue.length() == 0) {
            return new UserKey[0];
        }
        // The string is split on commas only, without trimming. For example, "a,b" gives two
        // entries, and "a,,b" gives three entries, the middle one empty.
        return getUserService().assertAndConvertToUserKey(defaultUserValue.split(","), new UserSessionKey[]{sessionKey});
    }


    /**
     * Integer.parseInt throws NumberFormatException for null, so null, "", " 5" and "abc" all
     * become 0. A value such as "-3" parses as -3 and is left for the positivity checks to reject.
     */
    static int parseIntOrZero(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Checks value for positive integer
     * @param value
     * @param fieldName
     * @param errors
     */
    private void checkValueIsPositiveInteger(int value, String fieldName, ActionErrors errors) {
        // Zero counts as invalid, so an unparsable input, which became 0, is rejected here.
        if (value <= 0) {
            errors.add(fieldName, new ActionMessage("error.field.positiveInt"));
        }
    }


    /**
     * Adds field to the folder and return the added field <code>FieldDO</code>. 
     * @param sessionKey
     * @param document
     * @param form
     * @param dfKey
     * @param fieldDisplayType
     * @param displayWidth
     * @param displayLines
     * @param valuesArray
     * @param defaultValues
     * @param pattern
     * @param fvhh
     * @param disabled
     * @return
     * @throws NoSuchObjectException
     * @throws FieldValueAlreadyExistsException
     * @throws ObjectAlreadyExistsException
     * @throws FieldValueRequiredException
     * @throws InvalidDefaultFieldValueException
     * @throws InvalidFieldValueException
     * @throws FieldValueLengthException
     * @throws DisabledAndRequiredException
     * @throws NoMoreFlexFieldsAvailableException
     * @throws InvalidFieldUserFilterException
     * @throws CannotDisableFieldException
     * @throws InvalidFieldPatternException
     * @throws InvalidFlagFieldHierarchyException
     * @throws HiddenAndRequiredException 
     */
    private FieldDO addField(UserSessionKey sessionKey, DocumentService document, FieldForm form, FolderKey dfKey, FieldDisplayType fieldDisplayType, int displayWidth, int displayLines, String[] valuesArray, ArrayList defaultValues, String pattern, FieldValueHierarchyHelper fvhh, boolean disabled) throws NoSuchObjectException, FieldValueAlreadyExistsException, ObjectAlreadyExistsException, FieldValueRequiredException, InvalidDefaultFieldValueException, InvalidFieldValueException, FieldValueLengthException, DisabledAndRequiredException, NoMoreFlexFieldsAvailableException, InvalidFieldUserFilterException, CannotDisableFieldException, InvalidFieldPatternException, InvalidFlagFieldHierarchyException, HiddenAndRequiredException {
        FieldDO field = null;
        // User fields take user keys and a user filter but no lines, values, pattern or hierarchy
        // helper. Every other type goes to the general addField call.
        if (fieldDisplayType.equals(FieldDisplayType.USER)) {
            UserKey[] userKeys;
            if (form.isRequired()) {
                // Keys are resolved only for a required field; an optional user field is created
                // with no default users.
                userKeys = assertAndGetUserKeys(sessionKey, form.getDefaultUserValue());
            } else {
                userKeys = new UserKey[0];
            }

            // The hidden flag passed to the service is the inverse of display-on-create.
            field = document.addUserField(dfKey, form.getName(), displayWidth,
                    form.isRequired(), disabled, !form.isDisplayOnCreate(),
                    userKeys, form.getUserFilter(), form.getHelpText(),
                    new UserSessionKey[]{sessionKey});
        } else {
            // The default-value list is turned into a String array, which is empty when no
            // defaults were collected.
            field = document.addField(dfKey, form.getName(), fieldDisplayType,
                    displayWidth, displayLines, form.isRequired(),
                    disabled, !form.isDisplayOnCreate(),
                    valuesArray, (String[]) defaultValues.toArray(new String[defaultValues.size()]),
                    form.getHelpText(), fvhh, pattern,
                    new UserSessionKey[]{sessionKey});
        }
        return field;
    }
}
