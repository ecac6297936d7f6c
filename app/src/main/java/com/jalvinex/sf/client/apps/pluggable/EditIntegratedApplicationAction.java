/*
 * Handles the edit page for an integrated application's configuration parameters in two ways. When
 * the "Save" button was submitted, it reloads the parameter objects from the pluggable service,
 * copies the submitted form values into them and saves them. It then either redisplays the input
 * page with per-field errors or redirects to "success" with a session message. Otherwise it loads
 * the parameters of the first selected integrated application and puts them in request scope for
 * the page. Both ways first require a logged-in user and a valid license, and both call
 * setPrefixInRequestScope to expose the link's prefix.
 */
package com.jalvinex.sf.client.apps.pluggable;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentParameterDO;
import com.jalvinex.sf.server.types.LinkPluggableComponentFolderKey;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.DynaActionForm;

/**
 * Action handler for displaying the page to edit integrated application
 * configuration parameters.
 */
public class EditIntegratedApplicationAction extends AbstractAction {
    /**
     * Compared with the values in the error map returned by the save call, and reused as the
     * ActionMessage key when they match.
     */
    private static String smRequiredKey = "error.required";

    /**
     * Compared in the same way as smRequiredKey, and reused as the ActionMessage key when a value
     * matches.
     */
    private static String smInvalidKey = "error.invalid";

    /**
     * Fallback message key, used for any error-map value other than the required or invalid keys.
     */
    private static String smNoTrailingMessage = "error.notrailingmessage";

    /**
     * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(ActionMapping, ActionForm, HttpServletRequest,
     *      HttpServletResponse)
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException,
            NoSuchObjectException {

        // The login and license checks run before any service call; an invalid license throws
        // permission denied rather than forwarding to a page.
        requireUserLoggedIn();
        if (!AccessControl.isLicenseValid(getSessionKey())) {
            throw new RBACPermissionDeniedException();
        }

        // Each service call below receives this session key wrapped in a one-element array.
        UserSessionKey sessionKey = getSessionKey();
        PluggableService plugComp = ServiceUtil.getPluggableService();
        LinkPluggableComponentFolderKey linkPlugCompKey = null;
        String iAppName = null;

        // If this was submitted from the edit page, save the configuration parameters.
        if (isSubmitted() && getSubmittedValue().equals("Save")) {
            // Set before the early return, so both the success forward and the input forward see
            // isEdit.
            request.setAttribute("isEdit", true);
            ActionErrors errors = new ActionErrors();
            // On save, the linked application comes from the PlugAppId form field, not from the
            // list selection.
            String plugAppId = (String) ((DynaActionForm) actionForm).get("PlugAppId");
            linkPlugCompKey = new LinkPluggableComponentFolderKey(plugAppId);
            // The parameters are reloaded from the service and their default values are
            // overwritten with the submitted ones; the default value field carries what is saved.
            PluggableComponentParameterDO[] paramDO = plugComp.getProjectConfigParameterData(linkPlugCompKey,
                    new UserSessionKey[] { sessionKey });
            iAppName = plugComp.getProjectIntegratedAppName(linkPlugCompKey, new UserSessionKey[] { sessionKey });
            // With no parameters there is nothing to save, so success is reported without calling
            // the edit service.
            if (paramDO.length == 0) {
                SessionMessages.addSessionMessage(request, "pluggable", "edit_integrated_application.message.success",
                        iAppName);
                return findForward(actionMapping, "success");
            }
            // copy the submitted values into the parameter data objects
            HashMap requestParamMap = (HashMap) request.getParameterMap();
            for (int i = 0; i < paramDO.length; i++) {
                // Form fields are named "param_" plus the parameter name, so a parameter "url" is
                // read from the request parameter "param_url".
                String name = "param_" + paramDO[i].getName();

                // An unchecked check box is not sent with the request, so its
                // default is cleared when its name is missing from the request map.
                // A hidden "_hidden" parameter, when present, overrides the value.

                if (paramDO[i].getDisplayType().equalsIgnoreCase("CHECKBOX")) {
                    if (!requestParamMap.containsKey(name)) {
                        paramDO[i].setDefaultValue("unchecked");
                    }
                }
                if (requestParamMap.containsKey(name)) // the check box was checked, or the text field has a value
                {
                    // Only the first value of the parameter is used. For a check box the submitted
                    // text is ignored, because presence alone means checked.
                    String value = ((String[]) requestParamMap.get(name))[0];
                    if (paramDO[i].getDisplayType().equalsIgnoreCase("CHECKBOX")) {
                        paramDO[i].setDefaultValue("checked");
                    } else {
                        paramDO[i].setDefaultValue(value);
                    }

                }
                // This runs after the visible field, so a hidden value wins. For example, an
                // absent check box becomes "unchecked", but "param_x_hidden"="checked" turns it
                // back to "checked"; any other hidden value gives "unchecked".
                if (requestParamMap.containsKey(name + "_hidden")) {
                    String value = ((String[]) requestParamMap.get(name + "_hidden"))[0];
                    if (paramDO[i].getDisplayType().equalsIgnoreCase("CHECKBOX")) {
                        if (value.equals("checked")) {
                            paramDO[i].setDefaultValue("checked");
                        } else {
                            paramDO[i].setDefaultValue("unchecked");
                        }

                    } else {
                        paramDO[i].setDefaultValue(value);
                    }
                }

            }

            // The plug id is looked up by application name and then used for saving, for
            // localizing error names and for reading the prefix.
            String plugId = plugComp.getPlugIdByPlugName(iAppName, new UserSessionKey[] { sessionKey });

            // The result maps a parameter name to an error key; an empty map means the save
            // succeeded.
            NamedValues errMap = plugComp.editProjectConfigurationParameters(paramDO, plugId, getProjectKey(),
                    new UserSessionKey[] { sessionKey });
            // Called before the error check, so both the error page and the success path get the
            // prefix attribute.
            setPrefixInRequestScope(plugId, plugComp, request, sessionKey, linkPlugCompKey);

            if (!errMap.isEmpty()) // error has occured
            {
                // The same attributes as the display path are restored, with paramDO holding the
                // user's edited values, so the input page can redisplay them.
                request.setAttribute("PlugAppId", plugAppId); // resetting the request
                // with the values obtained from
                // the parent.
                request.setAttribute("PlugAppName", iAppName);
                request.setAttribute("PlugCompParamDO", paramDO);
                // Only the language part of the request locale is passed, for example "fr" for
                // fr_FR.
                Locale userLocale = request.getLocale();
                Iterator it = errMap.keySet().iterator();

                while (it.hasNext()) {

                    String key = (String) it.next();
                    String localizedName = plugComp.getLocalizedString(plugId, key, userLocale.getLanguage(),
                            new UserSessionKey[] { sessionKey });

                    // Each map entry becomes one ActionMessage under the parameter name, with the
                    // localized name as its argument.
                    if (smRequiredKey.equals(errMap.get(key))) {
                        errors.add(key, new ActionMessage(smRequiredKey, localizedName));
                    } else if (smInvalidKey.equals(errMap.get(key))) {
                        errors.add(key, new ActionMessage(smInvalidKey, localizedName));
                    } else {
                        errors.add(key, new ActionMessage(smNoTrailingMessage, localizedName));

                    }

                }
                saveErrors(request, errors);
                // The names of the failing parameters also go to request scope as an array.
                request.setAttribute("errMap", errMap.keySet().toArray());
                return findInputForward(actionMapping);
            }
            SessionMessages.addSessionMessage(request, "pluggable", "edit_integrated_application.message.success",
                    iAppName);
            return findForward(actionMapping, "success");
        }

        // Retrieve the ids of the selected integrated applications
        String[] projIAIds = ListSelectUtil.getSelectedItems(request);
        // With no selection, the page is skipped and the action forwards to success.
        if (projIAIds.length == 0) {
            return findForward(actionMapping, "success");
        }

        // load the configuration parameters of the first selected
        // integrated application for editing
        linkPlugCompKey = new LinkPluggableComponentFolderKey(projIAIds[0]);
        iAppName = plugComp.getProjectIntegratedAppName(linkPlugCompKey, new UserSessionKey[] { sessionKey });
        PluggableComponentParameterDO[] paramDO = plugComp.getProjectConfigParameterData(linkPlugCompKey,
                new UserSessionKey[] { sessionKey });

        // The same attributes as the save error path, with the application id taken from the link
        // key's guid.
        request.setAttribute("PlugAppId", linkPlugCompKey.getGuid());
        request.setAttribute("PlugAppName", iAppName);
        request.setAttribute("PlugCompParamDO", paramDO);
        request.setAttribute("isEdit", true);
        String plugId = plugComp.getPlugIdByPlugName(iAppName, new UserSessionKey[] { sessionKey });
        setPrefixInRequestScope(plugId, plugComp, request, sessionKey, linkPlugCompKey);

        return findInputForward(actionMapping);
    }

    /**
     * Stores the prefix for this link under "uniquePlugApp" when the component's prefixinxml value
     * is the string "false", and under "editPlugApp" otherwise. Each call sets exactly one of the
     * two attributes.
     */
    private void setPrefixInRequestScope(String plugId, PluggableService plugComp, HttpServletRequest request,
            UserSessionKey sessionKey, LinkPluggableComponentFolderKey linkPlugCompKey) throws NoSuchObjectException {
        PluggableComponentKey plugCompKey = new PluggableComponentKey(plugId);
        PluggableComponentDO plugDO = plugComp
                .getPluggableAppData(plugCompKey, new UserSessionKey[] { sessionKey });
        String prefix = plugComp.getPrefixByLinkId(linkPlugCompKey.getGuid(),
                new UserSessionKey[] { sessionKey });

        if (plugDO.getPrefixinxml().equals("false")) {
            request.setAttribute("uniquePlugApp", prefix);
        } else {
            request.setAttribute("editPlugApp", prefix);
        }
    }
}
