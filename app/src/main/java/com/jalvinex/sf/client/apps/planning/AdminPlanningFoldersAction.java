package com.jalvinex.sf.client.apps.planning;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.SiteModeUnsetException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.jalvinex.sf.client.apps.tracker.FieldValueBean;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.FieldUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.DisabledAndRequiredException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FieldValueRequiredException;
import com.jalvinex.sf.server.services.field.HiddenAndRequiredException;
import com.jalvinex.sf.server.services.field.InvalidDefaultFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFieldPatternException;
import com.jalvinex.sf.server.services.field.InvalidFieldUserFilterException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFlagFieldHierarchyException;
import com.jalvinex.sf.server.services.field.InvalidParentFieldException;
import com.jalvinex.sf.server.services.planning.PlanningConstants;
import com.jalvinex.sf.server.services.tracker.CannotDisableFieldException;
import com.jalvinex.sf.server.services.tracker.DependencyViolationException;
import com.jalvinex.sf.server.services.tracker.FieldValueInUseException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningAppFolderType;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Admin page for planning folders. On the statuses tab, which is also used when no tab is given,
 * it shows and saves the values of the planning folder "Status" field.
 */
public class AdminPlanningFoldersAction extends AbstractAction
{
    /** Value string used when the none radio button is selected. */
    private static final String DEFAULT_NONE = "_none_";

    /**
     * {@inheritDoc}
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException,
            NoSuchObjectException, VersionMismatchException, FieldException, FieldValueAlreadyExistsException,
            ObjectAlreadyExistsException, FieldValueRequiredException, InvalidFieldValueException,
            InvalidDefaultFieldValueException, DisabledAndRequiredException, CannotDisableFieldException,
            FieldValueInUseException, FieldValueLengthException, InvalidFieldUserFilterException,
            DependencyViolationException, InvalidFieldPatternException, InvalidParentFieldException,
            InvalidFlagFieldHierarchyException, HiddenAndRequiredException
    {
        // The page is refused in SCM site mode. An unset site mode is refused too, not treated as
        // allowed.
        try
        {
            if ("SCM".equals(getAccessControlService().getSiteMode(new UserSessionKey[] { getSessionKey() })))
            {
                throw new RBACPermissionDeniedException("Trying to access a disabled page");
            }
        }
        catch (SiteModeUnsetException e)
        {
            throw new RBACPermissionDeniedException(PlanningAppFolderType.CATEGORY_ADMIN.ADMIN, e);
        }

        // set up service
        PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();

        // set up path objects and service keys
        ProjectPath projectPath = getProjectPath();
        FolderPath planningAppFolderPath = PlanningApplication.getApplicationFolder(projectPath);
        FolderKey planningAppFolderKey = getCoreService()
                .getFolderKey(planningAppFolderPath, new UserSessionKey[] { getSessionKey() });

        // check permission for the planning admin
        AccessControl.checkPermission(request, PlanningAppFolderType.CATEGORY_ADMIN.ADMIN, planningAppFolderPath);
        // check for tracker admin permission
        boolean hasTrackerAdminPermission = AccessControl.hasGeneralPermissionIgnoringLicense(request,
                TrackerType.CATEGORY_ADMIN.ADMIN, projectPath);
        request.setAttribute("hasTrackerAdminPermission", hasTrackerAdminPermission);

        // set up service and form
        FieldService fieldService = ServiceUtil.getFieldService();
        AdminPlanningFoldersForm fieldForm = (AdminPlanningFoldersForm) actionForm;
        FieldDO statusField = fieldService.getFieldData(planningAppFolderKey, "Status",
                new UserSessionKey[] { getSessionKey() });

        // check license levels
        Map<LicenseType, Boolean> licenseMap = getUserLicenseMap();
        // Each license type must be present in the map. A missing key unboxes null and throws
        // NullPointerException.
        boolean isALMUser = licenseMap.get(LicenseType.ALM);
        boolean isScmUser = licenseMap.get(LicenseType.SCM);
        boolean isDevOpsUser = licenseMap.get(LicenseType.DEVOPS);
        boolean isTrackerUser = licenseMap.get(LicenseType.TRACKERS);

        request.setAttribute("almMode", isALMUser);
        request.setAttribute("scmMode", isScmUser);
        request.setAttribute("devOpsMode", isDevOpsUser);
        request.setAttribute("trackerMode", isTrackerUser);

        // set selected subtabs
        request.setAttribute("selectedLink", "planning");

        String selectedTab = request.getParameter("selectedTab");

        // handle statuses tab
        if ("statuses".equals(selectedTab) || StringUtil.isEmpty(selectedTab))
        {
            // Validation and saving happen only on submit. Otherwise the stored values are just
            // rendered.
            if (isSubmitted())
            {
                // handle values/meta chart
                ActionErrors errors = new ActionErrors();

                // determine all current status fields.
                Map<String, FieldValueDO> originalFields = new HashMap<String, FieldValueDO>();
                // Holds only keys of values that already exist. New rows posted with a "dmmy"
                // prefix are never added here.
                Set<String> modifiedFieldKeys = new HashSet<String>();
                for (FieldValueDO fvDO : statusField.getFieldValues())
                {
                    originalFields.put(fvDO.getId().getGuid(), fvDO);
                }

                // The keys in the lists are not correlated to any specific order. We need to handle it here.
                // Iterate through the values. If it does not match a current key, add it to the modified fields as a
                // new field.
                for (String value : fieldForm.getValues().keySet())
                {
                    // Keys are existing value GUIDs, or "dmmy"-prefixed keys for rows added on the
                    // page. Existing values left out of the form are also left out of the saved
                    // array.
                    if (originalFields.keySet().contains(value))
                    {
                        modifiedFieldKeys.add(value);
                    }
                    // handle case if someone tampers with the ui so the field values do not line up with the form. This
                    // should be an error.
                    else if (!value.startsWith("dmmy"))
                    {
                        errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.invalid.field.value"));
                    }
                }

                // The default must be "_none_" or one of the submitted keys. A null default is an
                // error.
                if (fieldForm.getDefaultValueId() == null
                        || (!fieldForm.getDefaultValueId().equals(DEFAULT_NONE) && !fieldForm
                                .getValues().containsKey(fieldForm.getDefaultValueId())))
                {
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("errors.invalid-default-field-value"));
                }

                // ensure all value class and display order items match up with ids.
                if (fieldForm.getValueClasses().size() != fieldForm.getValues().size()
                        || !fieldForm.getValueClasses().keySet().containsAll(modifiedFieldKeys))
                {
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.invalid.field.value"));
                }

                // The size check covers every row. The containsAll check covers only existing
                // keys, since new keys are not in modifiedFieldKeys.
                if (fieldForm.getDisplayOrders().size() != fieldForm.getValues().size()
                        || !fieldForm.getDisplayOrders().keySet().containsAll(modifiedFieldKeys))
                {
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.invalid.field.value"));
                }

                // Rejects empty strings and repeated value strings across all submitted rows.
                FieldUtil.checkMapForEmptyAndDuplicateValues(fieldForm.getValues(), errors, false);

                for (Map.Entry<String, String> entry : fieldForm.getValues().entrySet())
                {
                    String value = entry.getValue();
                    FieldUtil.checkInvalidValue(value, ActionErrors.GLOBAL_MESSAGE, errors);
                }

                // make sure we have no duplicates for display order
                Set<Integer> displayOrders = new TreeSet<Integer>();
                displayOrders.addAll(fieldForm.getDisplayOrders().values());
                if (displayOrders.size() != fieldForm.getValues().size())
                {
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.invalid.field.value"));
                }

                // Every submitted class must be one of the planning folder default status classes.
                if (!Arrays.asList(PlanningConstants.PLANNING_FOLDER_DEFAULT_STATUS_CLASSES).containsAll(
                        fieldForm.getValueClasses().values()))
                {
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.invalid.field.value"));
                }

                // Nothing is saved if any check failed. The form keeps the submitted input so it
                // can be shown again.
                if (errors.isEmpty())
                {
                    // construct sorting structure for fields.
                    Map<Integer, FieldValueDO> newFields = new TreeMap<Integer, FieldValueDO>();

                    // create new field and update current ones
                    for (String newKey : fieldForm.getValues().keySet())
                    {
                        FieldValueDO newValue;
                        // New rows get a fresh FieldValueDO. Existing rows reuse the stored object
                        // so its id is kept.
                        if (newKey.startsWith("dmmy"))
                        {
                            newValue = new FieldValueDO();
                        }
                        else
                        {
                            newValue = originalFields.get(newKey);
                        }
                        newValue.setValue(fieldForm.getValue(newKey));
                        newValue.setDisplayOrder(fieldForm.getDisplayOrder(newKey));
                        newValue.setValueClass(fieldForm.getValueClass(newKey));
                        // Only the row whose key equals the default id is flagged. With "_none_",
                        // no row is.
                        newValue.setIsDefault(newKey.equals(fieldForm.getDefaultValueId()));
                        newFields.put(fieldForm.getDisplayOrder(newKey), newValue);
                    }
                    // we need to update the display order right before we save.
                    FieldValueDO[] newFieldValues = new FieldValueDO[fieldForm.getValues().size()];
                    // Renumbers the rows 1..n in sorted order so gaps from the form disappear. For
                    // example, orders 2,5,9 become 1,2,3.
                    int i = 0;
                    for (FieldValueDO fv : newFields.values())
                    {
                        newFieldValues[i] = fv;
                        i++;
                        // add 1 to the display order since our set starts at 1.
                        fv.setDisplayOrder(i);
                    }

                    // push changes to the field service
                    statusField.setFieldValues(newFieldValues);
                    planningApp.setFieldData(statusField, new UserSessionKey[] { getSessionKey() });

                    // reload the saved field and reset the form.
                    statusField = fieldService.getFieldData(planningAppFolderKey, "Status",
                            new UserSessionKey[] { getSessionKey() });
                    SessionMessages.addSessionMessage(request, "project_admin_planning_folder.save_successfully");
                    // Clears the submitted maps so storeStatusInfo renders the reloaded field, not
                    // the posted rows.
                    fieldForm.reset(actionMapping, request);
                }
                // After a failed submit the form still holds the posted rows, so they are rendered
                // with the user's input.
                storeStatusInfo(request, fieldForm, statusField);
                saveErrors(request, errors);
                request.setAttribute("errors", getErrorMap(request, TrackerApplication.getName(),
                        errors));
            }
            else
            {
                storeStatusInfo(request, fieldForm, statusField);
            }
        }
        // Other tabs forward without setting any status attributes.
        return findForward(actionMapping, "adminPlanningFolders");
    }

    /**
     * Puts the field and its rows on the request. Rows come from the form when it holds any,
     * otherwise from the stored field. The default id is always taken from the stored field and
     * replaces any submitted one. If several values are flagged default, the last one wins. If
     * none is, the default is "_none_".
     */
    private void storeStatusInfo(HttpServletRequest request, AdminPlanningFoldersForm fieldForm, FieldDO statusField)
    {
        request.setAttribute("fieldDO", statusField);
        if (fieldForm.getValues() == null || fieldForm.getValues().isEmpty())
        {
            request.setAttribute("fieldValues", getEntrySetFromArray(statusField.getFieldValues()));
        }
        else
        {
            request.setAttribute("fieldValues", getValueDOCollectionFromForm(fieldForm));
        }
        request.setAttribute("metaStatusValues", Arrays.asList(new String[] { "Visible", "Hidden" }));
        // set up default by iterating over results
        boolean isNoneDefault = true;
        for (FieldValueDO fv : statusField.getFieldValues())
        {
            if (fv.getIsDefault())
            {
                fieldForm.setDefaultValueId(fv.getId().getGuid());
                isNoneDefault = false;
            }
        }
        if (isNoneDefault)
        {
            fieldForm.setDefaultValueId(DEFAULT_NONE);
        }
    }

    /**
     * Convenience method for Struts object goofiness
     *
     * @param fieldValues
     *        Array of fieldValues
     * @return a list of FieldValueBean objects for the non-empty field values.
     */
    private List getEntrySetFromArray(FieldValueDO[] fieldValues)
    {
        List entries = new ArrayList();
        for (int i = 0; i < fieldValues.length; i++)
        {
            FieldValueDO fieldValue = fieldValues[i];
            if (fieldValue.getValue().length() == 0 || fieldValue.getValue().equals("---"))
            {
                continue;
            }
            FieldValueBean bean = new FieldValueBean();
            bean.setId(fieldValue.getId());//this id is also the uiKey whch gets sent to the server
            // The GUID is the key the page posts back and the key the action looks up in
            // originalFields.
            bean.setUiKey(fieldValue.getId().getGuid());
            bean.setValue(fieldValue.getValue());
            bean.setValueClass(fieldValue.getValueClass());
            bean.setIsDefault(fieldValue.getIsDefault());
            entries.add(bean);

        }
        return entries;
    }

    /**
     * Converts the forms information (Values, ValueClasses, Default, Ordering) into a list of FieldValueBean. This is
     * used to re-render the form after a user has had some basic input validation fail. Each value is placed at its
     * display order; values whose display order is out of range or already taken are appended to the end of the
     * list.
     *
     * @param form
     *        the form enclosing the values, classes, default and ordering
     * @return a List of FieldValueBean objects, in their appropriate orders.
     */
    protected List getValueDOCollectionFromForm(AdminPlanningFoldersForm form)
    {
        Map valuesMap = form.getValues();
        Map valueClassMap = form.getValueClasses();
        Map displayOrderMap = form.getDisplayOrders();
        List overFlowList = new ArrayList();
        // Sized by the number of display orders. Slots that no row lands in stay null in the
        // returned list. For example, orders {1,3} for two rows give a length-2 array: order 3
        // overflows, so the list is [a, null, b].
        FieldValueBean[] fieldValues = new FieldValueBean[displayOrderMap.size()];
        Iterator iterator = displayOrderMap.entrySet().iterator();
        while (iterator.hasNext()) // run through all the display orders looking for values.
        {
            Map.Entry displayOrderEntry = (Map.Entry) iterator.next();
            // Display orders are 1-based; array slots are 0-based.
            int displayPos = ((Integer) displayOrderEntry.getValue()).intValue() - 1;// 0 base this
            String valueKey = (String) displayOrderEntry.getKey();
            FieldValueBean valueBean = new FieldValueBean();
            valueBean.setUiKey((String) displayOrderEntry.getKey());
            valueBean.setValue((String) valuesMap.get(valueKey));
            valueBean.setValueClass((String) valueClassMap.get(valueKey));
            // Equivalent to the key equalling the default id.
            if (form.getDefaultValueId() != null
                    && Arrays.asList(new String[] { form.getDefaultValueId() }).contains(valueKey))
            {
                valueBean.setIsDefault(true);
            }

            // The first row to reach a slot keeps it. The maps are HashMaps, so which of two rows
            // sharing an order keeps the slot is not defined.
            if ((displayPos < fieldValues.length) && (displayPos >= 0) && fieldValues[displayPos] == null)
            {
                fieldValues[displayPos] = valueBean;
            }
            else // the display position is out of range or already taken
            {
                overFlowList.add(valueBean);
            }
        }
        List fieldList = new ArrayList(Arrays.asList(fieldValues));
        fieldList.addAll(overFlowList);
        return fieldList;
    }
}
