/*
 * Handles a two-step edit of an integrated application for users with global edit permission. On a
 * "Next" submission it checks that both uploaded descriptor files are present and non-empty, then
 * parses them into a component data object. It stores that object, plus a resource map chosen by
 * the request's language, in the session and forwards to preview. A later non-submitted request
 * reads the stored object back, applies the edit, clears both session attributes and forwards to
 * "save". Any other submitted value ends in SfSystemException.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.apps.pluggable.InvalidApplicationProperties;
import com.jalvinex.sf.server.apps.pluggable.InvalidDeploymentProperties;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppDisabledException;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppResourceBundleDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.upload.FormFile;

public class EditIntegratedApplicationAction extends AbstractAction {

    /**
     * Session key that carries the parsed component from the Next step to the save step.
     */
    private static final String DATA_OBJECT = "pluggableComponentDO";

    /**
     * Session key for the resource map chosen for preview. It is cleared together with DATA_OBJECT
     * after a successful save.
     */
    private static final String RESOURCE_BUNDLE = "resourceBundle";

    /**
     * Form property holding the application id. It is read on every request, so the form must
     * supply it.
     */
    public static final String INTEGRATED_APPLICATION_ID = "PlugAppId";

    @Override
	public ActionForward protectedExecute(ActionMapping actionMapping,
            ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response)
            throws RBACPermissionDeniedException, NoSuchObjectException {
        requireUserLoggedIn();        
        // Login is required first, then global edit permission. If either fails, the request stops
        // before any service call.
        if (!hasGlobalEditPermission()) {
            throw new RBACPermissionDeniedException();
        }
        PluggableService pluggableComponent = 
            ServiceUtil.getPluggableService();        
        String plugId = ((DynaActionForm) actionForm).get(INTEGRATED_APPLICATION_ID).toString();               
        // A non-submitted request is the confirm step. It depends on the Next step having stored
        // the component in the session, and raises SfSystemException if that object is absent.
        if (!isSubmitted()) {
            
            PluggableComponentDO plugCompDO = (PluggableComponentDO) request.getSession().getAttribute(DATA_OBJECT);            
            if (plugCompDO == null) {                
                throw new SfSystemException();
            }
            try {
                // A disabled-app exception is rethrown wrapped as a system error. Any other
                // SfSystemException sends the user back to preview with its message, and the
                // session data stays in place for another try.
                pluggableComponent.editIntegratedApplication(plugCompDO, new UserSessionKey[] {getSessionKey()});                      
            } catch (IntegratedAppDisabledException e) {
                throw new SfSystemException(e);                
            } catch (SfSystemException e) {
               SessionMessages.addSessionMessage(request, "pluggable", "error.system.message",e.getMessage() );
               return findForward(actionMapping, "preview");
            }                
            SessionMessages.addSessionMessage(request, "sfmain", "edit_integrated_application.success", plugCompDO.getName());
            // Setting a session attribute to null removes it under the servlet API.
            request.getSession().setAttribute(DATA_OBJECT, null); //Remove from session.
            request.getSession().setAttribute(RESOURCE_BUNDLE, null); //Remove from session.
            return findForward(actionMapping, "save");            
        }
        
        // Next button press        
        if (getSubmittedValue().equalsIgnoreCase("Next")) {
            // The form's id becomes the key the parsed descriptors are bound to.
            PluggableComponentKey plugKey = new PluggableComponentKey(plugId);
            FormFile appXmlFile = (FormFile) ((DynaActionForm) actionForm).get("IntAppFile");
            FormFile depXmlFile = (FormFile) ((DynaActionForm) actionForm).get("IntDepFile");
            ActionErrors errors = new ActionErrors();
            // A file counts as missing when it is absent, has no name or has zero bytes. Both
            // files are checked before returning, so both field errors can show together.
            if (appXmlFile == null || StringUtil.isEmpty(appXmlFile.getFileName()) || (appXmlFile.getFileSize() == 0)) {
                errors.add("IntAppFile", new ActionError("create_integrated_application.errors.file.required"));                                
            }
            if (depXmlFile == null || StringUtil.isEmpty(depXmlFile.getFileName()) || (depXmlFile.getFileSize() == 0)) {
                errors.add("IntDepFile", new ActionError("create_integrated_application.errors.file.required"));
            }
              
            if (!errors.isEmpty()) {
                saveErrors(request, errors);
                return findInputForward(actionMapping);
            }
            
            try {
                // The deployment stream is passed first and the application stream second.
                PluggableComponentDO pluggableComponentDO = pluggableComponent.
                        parseDescriptor(depXmlFile.getInputStream(), appXmlFile.getInputStream(), plugKey, new UserSessionKey[] { getSessionKey()});                      
                request.getSession().setAttribute(DATA_OBJECT, pluggableComponentDO);
                
                Locale userLocale = request.getLocale();
                IntegratedAppResourceBundleDO[] bundles = pluggableComponentDO.getResourceBundles();
                HashMap resourceBundleMap = null;
                // Only the language code is compared, case-insensitively. For example, a request
                // locale of en_US matches a bundle whose locale is "en" or "EN". The first match
                // wins.
                for (IntegratedAppResourceBundleDO b: bundles) {                    
                    if (b.getLocale().equalsIgnoreCase(userLocale.getLanguage())) {
                        resourceBundleMap = (HashMap) b.getResources();
                        break;
                    }
                }                
                // Grab first resource bundle if user locale doesn't match.
                if (null == resourceBundleMap && bundles.length > 0) {
                    // Falls back to the first bundle when no language matches. With no bundles,
                    // the map stays null and null is stored.
                    resourceBundleMap = (HashMap) bundles[0].getResources();
                }                 
                request.getSession().setAttribute(RESOURCE_BUNDLE, resourceBundleMap);
                
            } catch (IOException e) {
               // An I/O failure becomes a system error. Descriptor errors are instead attached to
               // the field of the file they came from.
               throw new SfSystemException(e);
            } catch (InvalidApplicationProperties e) {
               errors.add("IntAppFile", new ActionError(e.getMessageKey(), e.getMessageValues() ));
            } catch (InvalidDeploymentProperties e) {
                errors.add("IntDepFile", new ActionError(e.getMessageKey(), e.getMessageValues() ));
            }            
            // The session attributes are set only after a successful parse. A descriptor error
            // therefore returns to input without replacing any earlier session data.
            if (!errors.isEmpty()) {
                saveErrors(request, errors);
                return findInputForward(actionMapping);
            }
            // The isEdit flag is set to true for the preview forward.
            request.setAttribute("isEdit", true);            
            return findForward(actionMapping, "preview");                    
        }
        // Reached for any submitted value other than "Next", compared case-insensitively.
        throw new SfSystemException();
    }
}
