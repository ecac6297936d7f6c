package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.FieldUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueHierarchyHelper;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Base class for field actions. Subclasses supply protectedExecute and share the form parsing and
 * validation helpers below.
 */
public abstract class FieldAction extends AbstractAction {

    @Override
    public abstract ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                                   HttpServletRequest request, HttpServletResponse response) throws Exception;

    /**
     * Build the ordered list of values from the form.
     * Values whose display position is invalid or already taken are appended at the end.
     *
     * @param form The form.
     * @return The list of FieldValueBean objects.
     */
    protected List getValueDOCollectionFromForm(FieldForm form) {

        Map valuesMap = form.getValuesMap();
        Map valueClassMap = form.getValueClassMap();
        Map displayOrderMap = form.getDisplayOrderMap();
        Collection overFlowList = new ArrayList();
        // There is one slot per display-order entry. Display positions are 1-based on the form.
        FieldValueBean fieldValues[] = new FieldValueBean[displayOrderMap.size()];

        Iterator iterator = displayOrderMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry displayOrderEntry = (Map.Entry) iterator.next();
            // Order "1" maps to index 0. A non-numeric order fails here with
            // NumberFormatException.
            int displayPos = Integer.valueOf((String) displayOrderEntry.getValue()).intValue() - 1; // array index
            String valueKey = (String) displayOrderEntry.getKey();

            FieldValueBean valueBean = new FieldValueBean();
            valueBean.setUiKey((String) displayOrderEntry.getKey());
            valueBean.setValue((String) valuesMap.get(valueKey));
            valueBean.setValueClass((String) valueClassMap.get(valueKey));
            // A value is marked default when its key is among the selected default ids.
            if((form.getDefaultValueId()!=null) && (Arrays.asList(form.getDefaultValueId()).contains(valueKey))){
                valueBean.setIsDefault(true);
            }
            // A position out of range, or already taken by an earlier iterated entry, goes to the
            // overflow list. For three entries ordered 1, 1, 5, the first "1" seen takes index 0,
            // and the other "1" and the 5 overflow.
            if (displayPos < fieldValues.length && displayPos >= 0 && fieldValues[displayPos] == null) {

                fieldValues[displayPos] = valueBean;
            } else {
                overFlowList.add((Object) valueBean);
            }

        }

        // Slots nobody claimed stay null in the list, and overflow beans follow all slots. For the
        // example above the list is [A, null, null, B, C].
        List fieldList = new ArrayList(Arrays.asList(fieldValues));
        fieldList.addAll(overFlowList);
        return fieldList;
    }

    /**
     * Map the parent field values selected on the form to the values of this field.
     *
     * @param errors the ActionErrors object to which validation errors are added
     * @param form The form.
     * @param fvhh The FieldValueHierarchyHelper where the parent relationships can eventually be stored
     * @param parentFieldDO The FieldDO for the parent field so the FieldValueDOs can be retrieved to determine the keys
     */
    protected void processMappedValues(ActionErrors errors, FieldForm form, FieldValueHierarchyHelper fvhh, FieldDO parentFieldDO) {

        // Maps each parent value's guid to its key, so keys submitted as strings can be turned
        // back into key objects.
        Map<String, FieldValueKey> allFV = new HashMap<String, FieldValueKey>();
        for (FieldValueDO fv : parentFieldDO.getFieldValues()) {
            allFV.put(fv.getId().getGuid(), fv.key());
        }

        for (Map.Entry<String, List<String>> e : form.getAllParentValues().entrySet()) {
            for (String s : e.getValue()) {
                // Convert the keys provided on the form back to the key objects
                FieldValueKey parentValueKey = allFV.get(s);
                // Null if the submitted key is not one of the parent field's values
                if (parentValueKey == null)
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.invalid.key", s));
                fvhh.addRelationship(parentValueKey, form.getValue(e.getKey()));
            }
        }

        // Every value of this field must have at least one parent value mapped. An absent or empty
        // list adds an error naming the value.
        for (String s : form.getValuesMap().keySet()) {
            List parentValues = (List) form.getAllParentValues().get(s);
            if (parentValues == null || parentValues.size() == 0)
                errors.add("values",
                        new ActionMessage("error.no.parent.field-value", form.getValuesMap().get(s)));
        }

    }

    /**
     * For CHOOSE fields with the display type "dropdown" the field value required is checked.
     * When the field-value is required and the parent field is "none".
     *
     * @param errors the ActionErrors for this request
     * @param form the FieldForm object for this request
     * @param defaultValueIds the selected default value ids
     * @return true if an error has been set; false otherwise
     */
    protected boolean checkDropdownFieldValueErrors(ActionErrors errors, FieldForm form, String[] defaultValueIds) {

        // Only required fields can produce errors here.
        boolean errorsFound = false;
        if (form.isRequired()) {
            if ((form.getValuesMap().isEmpty())) {
                errors.add("values", new ActionError("errors.field-value-required"));
                errorsFound = true;
            }
            else {
                // With no parent field (empty or "none"), a required dropdown needs at least one
                // default value selected.
                if (isNoneParentField(form) && isEmpty(defaultValueIds)) {

                    errors.add("values", new ActionError("errors.field-value-required.dropdown"));
                    errorsFound = true;

                }
            }
        }
        return errorsFound;
    }

    /**
     * Both null and zero length count as no defaults.
     */
    private Boolean isEmpty(String[] defaultValueIds) {
        return defaultValueIds == null || defaultValueIds.length == 0;
    }

    private Boolean isNoneParentField(FieldForm form) {
        // An empty parent field and the literal "none" both mean there is no parent.
        return StringUtils.isEmpty(form.getParentField()) || form.getParentField().equals("none");
    }

    /**
     * validate the default users specified on the form, if necessary
     */
    protected void validateDefaultUsers(FieldForm form, ActionErrors errors) {
        // A null or empty default user is an error whatever the user filter is.
        if ((form.getDefaultUserValue() != null) && (!form.getDefaultUserValue().equals(""))) {

            // Project membership is checked only for the "user_proj_member" filter.
            if (form.getUserFilter().equals("user_proj_member")) {

                try {
                    // The default user value holds comma-separated user keys, and each one is
                    // checked separately.
                    for (String defaultUser : form.getDefaultUserValue().split(",")) {
                        UserKey userkey = new UserKey(defaultUser);
                        if (!getCoreService().isProjectMember(getProjectData().key(), userkey, getSessionKey())) {
                            // The user's full name is loaded only to name them in the error
                            // message.
                            UserDO user = getUserService().getUserData(userkey, getSessionKey());

                            errors.add("defaultUserValue", new ActionError("errors.invalid-default-user", user.getFullName()));
                        }
                    }

                } catch (NoSuchObjectException e1) {

                    // The checked lookup failure is rethrown as an unchecked system exception.
                    throw new SfSystemException(e1);

                }
            }

        }

        else
            errors.add("defaultUserValue", new ActionError("errors.invalid-default-field-value"));

    }

    /**
     * validate the default text value specified on the form, if necessary
     */
    protected void validateDefaultTextValue(FieldForm form, ActionErrors errors) {

        // Presence and pattern checks apply only to required fields. The basic value check below
        // runs in every case.
        if (form.isRequired()) {
            if ((form.getDefaultTextValue() != null) && (!form.getDefaultTextValue().equals(""))) {

                // The pattern is tested through the tracker service only when field validation is
                // on and a pattern is set.
                if (form.isUseFieldValidation() && form.getPattern() != null) {

                    TrackerService tracker = ServiceUtil.getTrackerService();
                    if(!tracker.isValidText(form.getPattern(), form.getDefaultTextValue(), getSessionKey())){
                        errors.add("defaultTextValue", new ActionError("errors.invalid-pattern-default-field-value"));
                    }
                }
            }
            else
                errors.add("defaultTextValue", new ActionError("errors.text-invalid-default-field-value"));
        }

        // do some basic validation on the default text value
        FieldUtil.checkInvalidValue(form.getDefaultTextValue(), "defaultTextValue", new ActionError("error.invalid.field.value"), errors);

    }

}
