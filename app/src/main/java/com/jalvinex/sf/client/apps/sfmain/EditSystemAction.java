package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.AdapterParamTypeUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.integration.AdapterDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.IntegrationType;
import com.jalvinex.sf.server.types.NamedValue;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Edits an external system.
 */
public class EditSystemAction extends AbstractAction {


    //
    // Static Datamembers
    //


    /** The Logger */
    private static Logger smLogger = Logger.getLogger(EditSystemAction.class);

    /** Submit value of the 'Save With Errors' button. */
    public static final String FORUM_IGNORE_ERRORS = "SaveIgnoreErrors";


    //
    // AbstractAction Interface
    //


    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws NoSuchObjectException, RBACPermissionDeniedException {

        // Viewing needs the site-wide view permission; saving also needs the edit permission,
        // which is checked only on submit.
        AccessControl.checkSiteWideGeneralPermission(request, IntegrationType.CATEGORY_VIEW.VIEW_SCM);

        UserSessionKey sessionKey = getSessionKey();
        SystemForm realForm = (SystemForm) form;
        ActionErrors errors = new ActionErrors();
        // Defaults to false so the edit page always finds the flag; only the error path with
        // errorLevel 2 sets it true.
        request.setAttribute("showSaveWithErrors", Boolean.FALSE);

        // Grab existing external system and adapter info
        ExternalSystemKey externalSystemKey = new ExternalSystemKey(realForm.getSystemId());
        ExternalSystemDO externalSystemDO = ServiceUtil.getIntegrationService().getExternalSystemData(
                externalSystemKey, new UserSessionKey[] { sessionKey });
        // The system's own parameter types drive validation and the page; the adapter definition
        // below supplies the list of names to check.
        NamedValues paramTypes = externalSystemDO.getAdapterParamTypes();
        request.setAttribute("paramTypeMap", paramTypes);
        AdapterDO adapterDO = ServiceUtil.getIntegrationService().getAdapterData(externalSystemDO.getAdapterName(),
                new UserSessionKey[] { sessionKey });
        NamedValue[] adapterParamsDefinition = adapterDO.getAdapterParamTypes();


        // See if the form has been submitted
        if (isSubmitted()) {

            AccessControl.checkSiteWideGeneralPermission(request, IntegrationType.CATEGORY_EDIT.EDIT_SCM);

            // Get new values from form
            String title = realForm.getTitle();
            String description = realForm.getDescription();
            NamedValues params = new NamedValues(realForm.getAdapterParms());
            // Highest validation status seen across all parameters. It starts at 1, and status 1
            // records no error.
            int errorLevel = AdapterParamTypeUtil.VALID;

            // Only parameters named in the adapter definition are validated; extra submitted
            // values pass through unchecked.
            for (int i = 0; i < adapterParamsDefinition.length; i++) {
                NamedValue adapterParam = adapterParamsDefinition[i];
                String name = adapterParam.getName();
                String paramValue = params.get(name);
                String type = paramTypes.get(name);

                // If parameter is checkbox (boolean) and is empty, then treat as false rather
                // than empty.
                if ("boolean".equals(type) && StringUtil.isEmpty(paramValue)) {
                    // An unchecked checkbox submits nothing, so an empty boolean is stored as
                    // "false" before validation.
                    paramValue = "false";
                    params.put(name, paramValue);
                }

                // See if the 'SaveIgnoreErrors' button was pressed.
                String submittedValue = getSubmittedValue();

                int validStatus = AdapterParamTypeUtil.validate(type, paramValue);

                // When the Save With Errors button was pressed, no errors are recorded, so the
                // save goes ahead whatever the status.
                if (!FORUM_IGNORE_ERRORS.equals(submittedValue)
                        && validStatus != AdapterParamTypeUtil.VALID) {
                    errors.add(name, new ActionMessage("sfmain.integrated_systems.param.invalid." + name));
                }

                // Keep the maximum status so that one parameter at level 2 is enough to offer Save
                // With Errors.
                if (errorLevel < validStatus) {
                    errorLevel = validStatus;
                }
            }

            // The console URL must be built before isCSVN is removed, because it is read from that
            // flag. On errors the flag is then dropped from the values sent back to the form.
            prepareCsvnConsoleUrl(request, params);
            if (!errors.isEmpty()) {
                params.remove("isCSVN");
            }

            // Flip values and send back to form page if errors occurred.
            NamedValue[] adapterParams = params.toAlphabetizedArray();
            request.setAttribute("adapterParams", adapterParams);
            request.setAttribute("title", title);
            request.setAttribute("description", description);
            // The id comes from the stored system, not the form, so the redisplayed page keeps the
            // loaded system's id.
            request.setAttribute("systemId", externalSystemDO.getId().getGuid());
            request.setAttribute("adapterName", externalSystemDO.getAdapterName());

            if (!errors.isEmpty()) {
                saveErrors(request, errors);

                // Only show the 'Save With Errors' if errorLevel is 2.
                if (errorLevel == AdapterParamTypeUtil.WARNING) {
                    request.setAttribute("showSaveWithErrors", Boolean.TRUE);
                }
                return mapping.findForward("edit");
            }

            // Otherwise, update the external system data. This includes setting the system title,
            // description and adapter parameter values.
            externalSystemDO.setTitle(title);
            externalSystemDO.setDescription(description);
            externalSystemDO.setAdapterParams(params);
            
            try {
                ServiceUtil.getIntegrationService().setExternalSystemData(externalSystemDO, new UserSessionKey[] { sessionKey });
            } catch (ExternalSystemInvalidException e) {
                // Prefer the cause's message; use the enclosing exception message if there is no cause.
                String message = null;
                // The service can wrap the real validation failure, so its cause usually carries
                // the more specific text.
                Throwable cause = e.getCause();
                if (null != cause) {
                    message = cause.getMessage();                    
                } else {
                    message = e.getMessage();
                }
                
                errors.add("integration-settings", new ActionMessage("error.SYSTEM_INVALID",
                       new Object[] {message}));
                saveErrors(request, errors);
                return mapping.findForward("edit");
            }

            SessionMessages.addSessionMessage(request, "sfmain.integrated_systems.edit.success");
            return findForward(mapping, "success");
        }

        // See if the external system adapter parameters have changed since the last time this system
        // was edited.
        NamedValues actualAdapterParams = externalSystemDO.getAdapterParams();
        // The console URL is computed from the stored parameters, before isCSVN is removed below.
        prepareCsvnConsoleUrl(request, actualAdapterParams);
        // Reconciliation with the adapter definition runs only when the stored and declared
        // parameter counts differ.
        if (actualAdapterParams.size() != adapterParamsDefinition.length) {
            // translate adapter parameter declaration into a Map
            Map adapterParamTypeMap = new HashMap();
            for (int i = 0; i < adapterParamsDefinition.length; i++) {
                NamedValue adapterParamDef = adapterParamsDefinition[i];
                adapterParamTypeMap.put(adapterParamDef.getName(), adapterParamDef.getValue());
            }

            // look for any adapter parameters that are no longer part of the adapter definition
            List removeList = new ArrayList();
            // Names are collected first because removing from actualAdapterParams while iterating
            // its entry set may fail.
            for (Iterator it = actualAdapterParams.entrySet().iterator(); it.hasNext();) {
                Map.Entry pairs = (Map.Entry) it.next();
                String name = (String) pairs.getKey();
                String type = (String) adapterParamTypeMap.get(name);
                if (!AdapterParamTypeUtil.validate(type)) {
                    // adapter parameter is no longer part of the adapter declaration... flag it to
                    // be removed
                    removeList.add(name);
                }
            }

            // remove any adapter parameters that are no longer part of the adapter declaration
            for (Iterator i=removeList.iterator(); i.hasNext();) {
                String removeAdapterName = (String)i.next();
                actualAdapterParams.remove(removeAdapterName);
                smLogger.warn("Invalid adapter parameter '" + removeAdapterName + "' found in external system '" + externalSystemDO.getAdapterName() + "'");
            }

            // look for any adapter parameters that are unknown to the external system
            NamedValue[] defaultAdapterParams = adapterDO.getAdapterParams();
            for (int i=0; i<defaultAdapterParams.length; i++) {
                NamedValue defaultAdapterParam = defaultAdapterParams[i];
                String name = defaultAdapterParam.getName();
                if (!actualAdapterParams.containsKey(name)) {
                    // this is a new adapter parameter that was added; set it to the default value
                    String value = null;
                    // A newly added CvsSshHost takes the system's current HostName instead of the
                    // adapter default, which is null if HostName is absent.
                    if ("CvsSshHost".equals(name)) {
                        // special case for CvsSshHost parameter to default to HostName value
                        value = actualAdapterParams.get("HostName");
                    } else {
                        value = defaultAdapterParam.getValue();
                    }
                    actualAdapterParams.put(name, value);
                }
            }
        }

        // Set the forward data
        actualAdapterParams.remove("isCSVN");
        // Parameters go to the page in name order whichever path built them.
        NamedValue[] adapterParams = actualAdapterParams.toAlphabetizedArray();
        request.setAttribute("adapterParams", adapterParams);
        request.setAttribute("title", externalSystemDO.getTitle());
        request.setAttribute("description", externalSystemDO.getDescription());
        request.setAttribute("systemId", externalSystemDO.getId().getGuid());
        request.setAttribute("adapterName", externalSystemDO.getAdapterName());
        return mapping.findForward("edit");
    }

    //
    // Private Methods
    //


    private void prepareCsvnConsoleUrl(HttpServletRequest httpServletRequest,
            NamedValues adapterParams) {
        String paramIsCsvn = adapterParams.get("isCSVN");
        if (!StringUtil.isEmpty(paramIsCsvn) && Boolean.parseBoolean(adapterParams.get("isCSVN"))) {
            String host = adapterParams.get("HostName");
            String port = ":" + adapterParams.get("HostPort");
            String ssl = adapterParams.get("HostSSL");

            boolean isSsl = Boolean.parseBoolean(ssl);
            String protocol = isSsl ? "https://" : "http://";
            String consoleUrl = protocol + host;

            // Default ports, 443 for https and 80 for http, are left out of the URL.
            if ((isSsl && ":443".equals(port)) || (!isSsl && ":80".equals(port))) {
                port = "";
            }

            consoleUrl += port + "/csvn";
            httpServletRequest.setAttribute("csvnConsoleUrl", consoleUrl);
        }
    }
}
