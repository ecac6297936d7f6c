/*
 * Shared base for Struts actions that edit a field and its values. Subclasses supply
 * protectedExecute and call the helpers here. One helper turns a FieldForm's value maps into an
 * ordered list of FieldValueBean objects. Another links child values to parent-field values
 * through a FieldValueHierarchyHelper. Others check dropdown, user and text defaults. Checks
 * report problems by adding messages to the ActionErrors passed in, keyed by the form property
 * they concern, and leave it to the caller to act on them; validateDefaultUsers reaches the core
 * and user services with the action's session key and current project.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.document.service.DocumentService;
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

public abstract class FieldAction
    extends AbstractAction
{

    /**
     * Method that handles Protected Execution
     * 
     * @param mapping The ActionMapping used to select this instance.
     * @param form The form bean for this request.
     * @param request The HTTP request we are processing.
     * @param response The HTTP response we are generating for this request.
     * @return Destination specified as an ActionForward
     */
    @Override
    public abstract ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response)
        throws Exception;

    /**
     * Returns the list of FieldValues from the FieldForm This method also populates the defaultValueId
     * 
     * @param form Form containing the FieldValue informations
     * @return list
     */
    protected List getValueDOCollectionFromForm(FieldForm form)
    {
        // The three maps share the same UI keys, so a key absent from valuesMap or valueClassMap
        // gives the bean a null value or class.
        Map valuesMap = form.getValuesMap();
        Map valueClassMap = form.getValueClassMap();
        Map displayOrderMap = form.getDisplayOrderMap();
        Collection overFlowList = new ArrayList();
        // One slot per ordered entry; a slot that no entry claims stays null, and that null is
        // kept in the returned list.
        FieldValueBean[] fieldValues = new FieldValueBean[displayOrderMap.size()];
        Iterator iterator = displayOrderMap.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry displayOrderEntry = (Map.Entry) iterator.next();
            // Display orders are 1-based integer strings, so "1" maps to slot 0; a non-numeric
            // string throws NumberFormatException.
            int displayPos = Integer.valueOf((String) displayOrderEntry.getValue()).intValue() - 1;
            String valueKey = (String) displayOrderEntry.getKey();
            FieldValueBean valueBean = new FieldValueBean();
            valueBean.setUiKey((String) displayOrderEntry.getKey());
            valueBean.setValue((String) valuesMap.get(valueKey));
            valueBean.setValueClass((String) valueClassMap.get(valueKey));
            // populate defaultValueId
            if (form.getDefaultValueId() != null && Arrays.asList(form.getDefaultValueId()).contains(valueKey))
            {
                // Membership in the form's default id array decides this, so several values can be
                // marked default at once.
                valueBean.setIsDefault(true);
            }
            // An out-of-range or already taken position sends the bean to the overflow list; with
            // three entries ordered 1, 1 and 5, the first fills slot 0, the other two overflow,
            // and the result is [first, null, null, second, third], the overflow part following
            // map iteration order.
            if (displayPos < fieldValues.length && displayPos >= 0 && fieldValues[displayPos] == null)
            {
                fieldValues[displayPos] = valueBean;
            }
            else
            {
                overFlowList.add(valueBean);
            }
        }
        // Positioned slots come first, then the overflow beans in the order they were met.
        List fieldList = new ArrayList(Arrays.asList(fieldValues));
        fieldList.addAll(overFlowList);
        return fieldList;
    }

    /**
     * Two passes: each parent-value guid listed in the form is checked against parentFieldDO's
     * values and recorded as a relationship, then each value in the form is required to have at
     * least one parent entry.
     */
    protected void processMappedValues(ActionErrors errors, FieldForm form, FieldValueHierarchyHelper fvhh,
            FieldDO parentFieldDO)
    {
        // Parent field values indexed by guid, so each submitted parent id is found with one map
        // lookup.
        Map<String, FieldValueKey> allFV = new HashMap<String, FieldValueKey>();
        for (FieldValueDO fv : parentFieldDO.getFieldValues())
        {
            allFV.put(fv.getId().getGuid(), fv.key());
        }

        // Keys of getAllParentValues are the UI keys of child values; each listed guid is paired
        // with that child's text from form.getValue.
        for (Map.Entry<String, List<String>> entry : form.getAllParentValues().entrySet())
            for (String value : entry.getValue())
            {
                FieldValueKey key = allFV.get(value);
                // A guid that is not a value of the parent field adds a global "error.invalid.key"
                // message naming the guid.
                if (key == null)
                {
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.invalid.key", value));
                }
                fvhh.addRelationship(key, form.getValue(entry.getKey()));
            }
        // A value with no entry, or an empty list, in the parent map gets a "values" error that
        // shows the value's text.
        for (String value : form.getValuesMap().keySet())
        {
            List<String> parentValues = (form.getAllParentValues().get(value));
            if (parentValues == null || parentValues.size() == 0)
            {
                errors.add("values", new ActionMessage("error.no.parent.field-value", form.getValuesMap().get(value)));
            }
        }
    }

    /**
     * Returns true only for a required field: when it has no values at all, or when it stands
     * alone without a parent and defaultValueIds is null or empty. A field with a parent other
     * than "none" may have no default, and an optional field always returns false.
     */
    protected boolean checkDropdownFieldValueErrors(ActionErrors errors, FieldForm form, String[] defaultValueIds)
    {
        boolean errorsFound = false;

        // must specify at least one field value
        if (form.isRequired())
        {
            if (form.getValuesMap().isEmpty())
            {
                errors.add("values", new ActionError("errors.field-value-required", new Object[0]));
                errorsFound = true;
            }
            else if (isNoneParentField(form) && isEmpty(defaultValueIds))
            {
                // Reached only when values exist, so one call adds at most one message.
                errors.add("values", new ActionError("errors.field-value-required.dropdown", new Object[0]));
                errorsFound = true;
            }
        }

        return errorsFound;
    }

    private Boolean isEmpty(String[] defaultValueIds)
    {
        return defaultValueIds == null || defaultValueIds.length == 0;
    }

    /**
     * A null or empty parent name, or the literal "none", both count as having no parent field.
     */
    private Boolean isNoneParentField(FieldForm form)
    {
        return StringUtils.isEmpty(form.getParentField()) || form.getParentField().equals("none");
    }

    /**
     * Demands a default user whether or not the field is required; the value is a comma-separated
     * list of user ids, checked for project membership only under the "user_proj_member" filter.
     */
    protected void validateDefaultUsers(FieldForm form, ActionErrors errors)
    {
        if (form.getDefaultUserValue() == null || form.getDefaultUserValue().equals(""))
        {
            // if the default user is not specified, error
            errors.add("defaultUserValue", new ActionError("errors.invalid-default-field-value", new Object[0]));
        }
        else
        {
            if (form.getUserFilter().equals("user_proj_member"))
            {
                try
                {
                    // Pieces are used exactly as split, without trimming; each user who is not a
                    // member of the current project adds its own error, so "a,b" with neither a
                    // member gives two messages.
                    String[] defaultUsers = form.getDefaultUserValue().split(",");
                    for (String defaultUser : defaultUsers)
                    {
                        // check if specified default user(s) is project member if project member filter is choosen
                        UserKey userkey = new UserKey(defaultUser);
                        if (!getCoreService().isProjectMember(this.getProjectData().key(), userkey,
                                getSessionKey()))
                        {
                            // The user is loaded only to put the full name into the message.
                            UserDO user = getUserService().getUserData(userkey, getSessionKey());
                            errors.add("defaultUserValue",
                                    new ActionError("errors.invalid-default-user", new Object[] { user.getFullName() }));
                        }
                    }
                }
                catch (NoSuchObjectException e)
                {
                    // An unknown user id is rethrown wrapped in SfSystemException instead of
                    // becoming a form error.
                    throw new SfSystemException(e);
                }
            }
        }
    }

    /**
     * For a required field a default text is mandatory and, when validation is on and a pattern is
     * set, must match the pattern; the closing invalid-value check runs for every field, required
     * or not, including when the default is null.
     */
    protected void validateDefaultTextValue(FieldForm form, ActionErrors errors)
    {
        if (form.isRequired())
        {
            if (form.getDefaultTextValue() == null || form.getDefaultTextValue().equals(""))
            {
                // if the default value is not specified, error
                errors.add("defaultTextValue", new ActionError("errors.text-invalid-default-field-value", new Object[0]));
            }
            else if (form.isUseFieldValidation())
            {
                // if enable validation, validate the default value
                if (form.getPattern() != null)
                {
                    // The pattern is evaluated by the document service under the action's session
                    // key rather than in this class.
                    DocumentService document = ServiceUtil.getDocumentService();
                    if (!document.isValidText(form.getPattern(), form.getDefaultTextValue(), getSessionKey()))
                    {
                        String mismatchMsg = "errors.invalid-pattern-default-field-value";
                        errors.add("defaultTextValue", new ActionError(mismatchMsg, new Object[0]));
                    }
                }
            }
        }
        // check if the default value is a valid field value
        FieldUtil.checkInvalidValue(form.getDefaultTextValue(), "defaultTextValue",
                new ActionError("error.invalid.field.value", new Object[0]), errors);
    }
}
