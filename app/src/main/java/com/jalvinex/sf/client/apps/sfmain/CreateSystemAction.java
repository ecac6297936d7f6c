/*
 * Shows the form for creating an SCM external system from one of the available integration
 * adapters, and carries out the creation. The view permission is checked first. The page is left
 * early when configuration disables server creation or when no adapter exists. The adapter list,
 * the chosen adapter's data and a name-to-type map of its parameters go into request attributes
 * for the page. A submit other than Reload also needs edit permission. It validates each form
 * value against its parameter type and copies the value into the adapter's parameter array, which
 * the integration service then receives. Errors return the user to the input page; success queues
 * a session message and the new system's id.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.AdapterParamTypeUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.integration.AdapterDO;
import com.jalvinex.sf.server.services.integration.AdapterList;
import com.jalvinex.sf.server.services.integration.AdapterRow;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.types.IntegrationType;
import com.jalvinex.sf.server.types.NamedValue;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class CreateSystemAction extends AbstractAction {
    /**
     * Submit value that only redisplays the page, for example after picking another adapter,
     * without validating or creating anything.
     */
    public static final String  FORM_SUBMIT_RELOAD       = "Reload";

    /**
     * Submit value under which a parameter whose status is neither VALID nor INVALID no longer
     * blocks creation; INVALID values still do.
     */
    public static final String  FORM_IGNORE_ERRORS       = "SaveIgnoreErrors";

    public static final String  SOAP_SERVICE_URL            = "SoapServiceUrl";

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws NoSuchObjectException,
            RBACPermissionDeniedException {
        // Edit permission is not needed just to view the page; it is checked again below, only
        // when a real submit arrives.
        AccessControl.checkSiteWideGeneralPermission(request, IntegrationType.CATEGORY_VIEW.VIEW_SCM);
        UserSessionKey userSessionKey = getSessionKey();
        SystemForm form = (SystemForm) actionForm;
        ActionErrors errors = new ActionErrors();

        // Don't allow access if integration server creation is disabled in the configuration
        if (SfConfiguration.getConfiguration().getIsIntegrationServersCreationDisabled()) {
            return findForward(mapping, "integrationNotAllowed");
        }

        // A null or empty adapter type makes the first adapter in the list the selection.
        String adapterType = form.getAdapterType();
        AdapterDO selectedAdapterData = null;
        NamedValue[] adapterParams = null;
        NamedValue[] adapterParamTypes = null;

        // Assume no errors
        request.setAttribute("showSaveWithErrors", Boolean.FALSE);

        // Get list of available adapters
        String adapterCategory = "SCM";
        AdapterList adapterList =
            ServiceUtil.getIntegrationService()
                .listAdapters(adapterCategory, new UserSessionKey[] {userSessionKey});

        // Get state of currently selected adapter (default is first adapter in list)
        if ((adapterType != null) && !("").equals(adapterType)) {
            selectedAdapterData =
                ServiceUtil.getIntegrationService().getAdapterData(adapterType,
                        new UserSessionKey[] {userSessionKey});
        } else if (adapterList.size() > 0) {
            AdapterRow firstAdpater = adapterList.get(0);
            String selectedAdapterName = firstAdpater.getAdapterName();
            selectedAdapterData =
                ServiceUtil.getIntegrationService().getAdapterData(selectedAdapterName,
                        new UserSessionKey[] {userSessionKey});
        }

        // If no adapters exist then back out.
        if (selectedAdapterData == null) {
            // Reached when no adapter type was submitted and the SCM adapter list is empty.
            return mapping.findForward("no_adapters");
        }
        // Get selected adapter's param info and param types
        adapterParams = selectedAdapterData.getAdapterParams();
        adapterParamTypes = selectedAdapterData.getAdapterParamTypes();

        // Map param names to their types
        HashMap paramTypeMap = new HashMap();
        // The page reads the adapter's parameter types from this map by name; when a name appears
        // twice, the later type wins.
        for (int i = 0; i < adapterParamTypes.length; i++) {
            NamedValue adapterParamType = adapterParamTypes[i];
            paramTypeMap.put(adapterParamType.getName(), adapterParamType.getValue());
        }

        request.setAttribute("paramTypeMap", paramTypeMap);
        request.setAttribute("adapterCategory", adapterCategory);
        request.setAttribute("adapterList", adapterList);
        request.setAttribute("selectedAdapterData", selectedAdapterData);

        // The first display and a Reload submit both end at the "create" forward below.
        if (this.isSubmitted() && !FORM_SUBMIT_RELOAD.equals(this.getSubmittedValue())) {
            AccessControl.checkSiteWideGeneralPermission(request, IntegrationType.CATEGORY_EDIT.EDIT_SCM);
            String title = form.getTitle();
            String description = form.getDescription();
            ExternalSystemDO systemData = null;
            // Holds the largest status number that validation returns across all parameters. After
            // the loop it is compared with WARNING to decide whether to offer saving despite
            // errors.
            int errorLevel = AdapterParamTypeUtil.VALID;

            // Validate & store param values based on adapter's parameter types
            NamedValues paramTypes = new NamedValues(adapterParamTypes);
            for (int i = 0; i < adapterParams.length; i++) {
                NamedValue value = adapterParams[i];
                String name = value.getName();
                String type = paramTypes.get(name);
                // Form values are looked up by the adapter's parameter names, so the fields the
                // form posts must match those names.
                String formValue = (String) form.getValue(name);

                // For boolean type, null means not set, so we'll treat it as false
                if ("boolean".equals(type)
                        && StringUtil.isEmpty(formValue)) {
                    // An unchecked boolean field posts nothing, so it is stored and validated as
                    // "false".
                    formValue = "false";
                }

                String submittedValue = this.getSubmittedValue();
                int validStatus = AdapterParamTypeUtil.validate(type, formValue);
                // Because && binds tighter than ||, the condition reads: INVALID is always an
                // error, and any other status that is not VALID is an error unless the submit
                // value is SaveIgnoreErrors. For example, a WARNING status with a plain save is an
                // error, while the same status with SaveIgnoreErrors is not.
                if (validStatus == AdapterParamTypeUtil.INVALID
                        || !FORM_IGNORE_ERRORS.equals(submittedValue)
                        && validStatus != AdapterParamTypeUtil.VALID) {

                    // The message key is built from the parameter name, so each adapter parameter
                    // needs its own resource entry.
                    errors.add(name, new ActionMessage("sfmain.integrated_systems.param.invalid."
                            + name));
                }

                if (errorLevel < validStatus) {
                    errorLevel = validStatus;
                }

                // This writes into the array taken from selectedAdapterData, which is later passed
                // to addExternalSystem. A null form value leaves that parameter's existing value
                // unchanged.
                if (formValue != null) {
                    value.setValue(formValue);
                }
            }

            // If everything is okay then create the external system
            try {
                // The service is called only when no parameter produced an error; otherwise the
                // method falls through to the error return.
                if (errors.isEmpty()) {
                    systemData = ServiceUtil.getIntegrationService().addExternalSystem(title, description, adapterType, 
                            "SCM", adapterParams, new UserSessionKey[] {userSessionKey});
                }
            } catch (ExternalSystemInvalidException e) {
                String message = null;
                // The message of the wrapped cause is preferred over the wrapper's own message,
                // because that is the text the user sees.
                Throwable cause = e.getCause();
                if (cause != null) {
                    message = cause.getMessage();
                } else {
                    message = e.getMessage();
                }
                errors.add("integration-settings", new ActionMessage("error.SYSTEM_INVALID",
                        new Object[] {message}));
            }

            // Back out if errors
            if (!errors.isEmpty()) {
                this.saveErrors(request, errors);
                // The save-with-errors option appears only when the worst status was WARNING. The
                // user can then resubmit with SaveIgnoreErrors.
                if (errorLevel == AdapterParamTypeUtil.WARNING) {
                    request.setAttribute("showSaveWithErrors", Boolean.TRUE);
                }
                return findInputForward(mapping);
            }

            // Display success message for system creation.
            SessionMessages.addSessionMessage(request, "sfmain.integrated_systems.create.success");
            // systemData is set here, since an empty error set means addExternalSystem ran without
            // throwing.
            SessionMessages.addSessionResult(request, systemData.getId());
            return findForward(mapping, "success");
        } else {
            // no submit, just display create system page
            return findForward(mapping, "create");
        }
    }
}
