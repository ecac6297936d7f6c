/*
 * Runs a two-step flow that registers an integrated application from two uploaded XML descriptors.
 * A submission whose value is Next checks that both files are present and non-empty, then parses
 * them through the pluggable service into a PluggableComponentDO. It stores that object and one
 * locale-matched resource bundle map in the HTTP session before forwarding to preview. A later
 * request that is not a submission reads the stored object back, saves it, and clears both session
 * attributes on success. Any other submitted value ends in SfSystemException.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.apps.pluggable.InvalidApplicationProperties;
import com.jalvinex.sf.server.apps.pluggable.InvalidDeploymentProperties;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppResourceBundleDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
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

/**
 * Creates an integrated application in the database.
 */
public class CreateIntegratedApplicationAction extends AbstractAction {

    /**
     * Session keys shared by the two steps: the Next step writes both, and the save step reads
     * DATA_OBJECT and removes both after a successful create.
     */
    private static final String DATA_OBJECT = "pluggableComponentDO";
    private static final String RESOURCE_BUNDLE = "resourceBundle";

    //
    // Public Methods
    //

    /**
     * Create an integrated application in the repository.
     */
    @Override
    public ActionForward protectedExecute(final ActionMapping actionMapping, final ActionForm actionForm,
                                          final HttpServletRequest request, final HttpServletResponse response)
        throws RBACPermissionDeniedException,  NoSuchObjectException {

        // Only logged-in users holding global edit permission reach either step; others get an
        // exception before the session is read or written.
        requireUserLoggedIn();

        // check permissions
        if (!hasGlobalEditPermission()) {
            throw new RBACPermissionDeniedException();
        }

        PluggableService pluggableComponent = ServiceUtil.getPluggableService();

        if (!isSubmitted()) {
            final PluggableComponentDO plugCompDO =
                (PluggableComponentDO)request.getSession().getAttribute(DATA_OBJECT);

            // A non-submitted request with no stored object, such as one arriving before any Next
            // step, has nothing to save and fails here.
            if (plugCompDO == null) {
                throw new SfSystemException();
            }

            try {
                // save to the database
                pluggableComponent.createIntegratedApplication(plugCompDO, new UserSessionKey[] {getSessionKey()});
            } catch (ObjectAlreadyExistsException e) {
                // On either failure the session attributes are kept, so the preview page can still
                // show the parsed application and the save can be retried.
                SessionMessages.addSessionMessage(request, "sfmain", "error.object.already.exists");
                return findForward(actionMapping, "preview");
            } catch (SfSystemException e) {
                SessionMessages.addSessionMessage(request, "pluggable", "error.system.message", e.getMessage());
                return findForward(actionMapping, "preview");
            }

            SessionMessages.addSessionMessage(request, "sfmain", "create_integrated_application.success",
                                              plugCompDO.getName());

            request.getSession().removeAttribute(DATA_OBJECT);
            request.getSession().removeAttribute(RESOURCE_BUNDLE);
            return findForward(actionMapping, "save");
        } else if (getSubmittedValue().equalsIgnoreCase("Next")) {
            FormFile appXmlFile = (FormFile) ((DynaActionForm) actionForm).get("IntAppFile");
            FormFile depXmlFile = (FormFile) ((DynaActionForm) actionForm).get("IntDepFile");

            // Both uploads are checked before returning, so a user who left out both files sees
            // two field errors at once.
            ActionErrors errors = new ActionErrors();
            if ( appXmlFile == null || StringUtil.isEmpty(appXmlFile.getFileName()) ||
                 appXmlFile.getFileSize() == 0) {
                 errors.add("IntAppFile", new ActionError("create_integrated_application.errors.file.required"));
            }

            if ( depXmlFile == null || StringUtil.isEmpty(depXmlFile.getFileName()) ||
                 depXmlFile.getFileSize() == 0) {
                 errors.add("IntDepFile", new ActionError("create_integrated_application.errors.file.required"));
            }

            if ( !errors.isEmpty() ) {
                saveErrors(request, errors);
                return findInputForward(actionMapping);
            }

            // go to next page
            try {
                PluggableComponentDO pluggableComponentDO = pluggableComponent.parseDescriptor(depXmlFile.getInputStream(),
                                                            appXmlFile.getInputStream(), new UserSessionKey[] { getSessionKey() });

                // Stored before the bundle lookup; a parse failure throws before this line,
                // leaving any earlier session value unchanged.
                request.getSession().setAttribute(DATA_OBJECT, pluggableComponentDO);

                // get the resource bundle for the current locale, pick the first one if no current locale is found
                final Locale userLocale = request.getLocale();
                final IntegratedAppResourceBundleDO[] bundles = pluggableComponentDO.getResourceBundles();
                HashMap resourceBundleMap = null;
                for (final IntegratedAppResourceBundleDO b : bundles) {
                    // Compares the bundle's locale string with only the language of the request
                    // locale, ignoring case: a request in en_US gives en, which matches a bundle
                    // marked EN but not one marked en_US.
                    if (b.getLocale().equalsIgnoreCase(userLocale.getLanguage())) {
                        resourceBundleMap = (HashMap) b.getResources();
                        break;
                    }
                }

                // Falls back to the first bundle; with no bundles the map stays null, and storing
                // null is treated by the servlet API as removing the attribute.
                if ((resourceBundleMap == null) && (bundles.length > 0)) {
                    resourceBundleMap = (HashMap) bundles[0].getResources();
                }

                request.getSession().setAttribute(RESOURCE_BUNDLE, resourceBundleMap);
            } catch (IOException e) {
                // Stream failures become system errors, while descriptor content errors become
                // field errors on the matching upload and return the user to the input page below.
                throw new SfSystemException(e);
            } catch (InvalidApplicationProperties e) {
                errors.add("IntAppFile", new ActionError(e.getMessageKey(), e.getMessageValues()));
            } catch (InvalidDeploymentProperties e) {
                errors.add("IntDepFile", new ActionError(e.getMessageKey(), e.getMessageValues()));
            }

            if ( !errors.isEmpty() ) {
                saveErrors(request, errors);
                return findInputForward(actionMapping);
            }

            return findForward(actionMapping, "preview");
        }
        // Reached for a submitted value other than Next, compared case-insensitively.
        throw new SfSystemException();
    }
}
