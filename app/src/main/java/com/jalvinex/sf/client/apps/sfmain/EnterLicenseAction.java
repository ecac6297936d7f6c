/*
 * Shows the stored site license key in a popup and, when the form is submitted, installs the key
 * entered there. A requireGlobalEditPermExceptExpired check runs first on every request. On
 * submit, the key is stored and the license expiration is recalculated; a bad key format, an
 * invalid key or an I/O failure each becomes a global error instead. The finally block always
 * marks the user limit for recalculation and reads the read-write status for debug logging,
 * whether or not the key was accepted. Both paths forward to the same page.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.server.access.ReadWriteStatus;
import com.jalvinex.sf.client.struts.AbstractPopupAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.InvalidLicenseKeyException;
import com.jalvinex.sf.common.InvalidLicenseKeyFormatException;
import com.jalvinex.sf.common.util.LicenseUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * This controller action allows the entry of the site license in the application.
 *
 */
public class EnterLicenseAction extends AbstractPopupAction {


    //
    // Static Datamembers
    //


    /** The Logger */
    private final static Logger smLogger = Logger.getLogger(EnterLicenseAction.class);


    //
    // AbstractPopupAction Interface
    //


    @Override
    public ActionForward executePopup(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException {

        requireGlobalEditPermExceptExpired();

        if (isSubmitted()) {
            EnterLicenseForm licenseForm = (EnterLicenseForm) form;
            ActionErrors errors = new ActionErrors();

            try {
                LicenseUtil.setLicense(licenseForm.getLicense());
                // The expiration is only recalculated when setLicense returned normally, because
                // any of the caught exceptions skips this line.
                getAccessControlService().forceCalculateExpiration(new UserSessionKey[] { getSessionKey() });

            } catch (InvalidLicenseKeyFormatException e) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("display_license.error.invalid_key"));

            } catch (InvalidLicenseKeyException e) {
                // A badly formatted key and a rejected key show the same message, so the user sees
                // no difference between them.
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("display_license.error.invalid_key"));

            } catch (IOException e) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("display_license.error.io"));

            } finally {
                // This runs even when the key was rejected, so the user limit is marked for
                // recalculation after every submit.
                getAccessControlService().markNeedToCalculateUserLimit(new UserSessionKey[] { getSessionKey() });
                ReadWriteStatus readWriteStatus = getAccessControlService().getReadWriteStatus(
                        new UserSessionKey[] { getSessionKey() });

                // The debug line is written only when the status is not ReadWriteAny and debug
                // logging is on; every other case does nothing.
                if ((readWriteStatus == ReadWriteStatus.ReadWriteAny) || !smLogger.isDebugEnabled()) {
                    // Nothing to log
                } else {
                    smLogger.debug("User limit exceeded encountered for entering license");
                }
            }

            if (errors.isEmpty()) {
                // The completed flag is set only when no error was recorded, so a failed submit
                // shows the popup again with its errors.
                request.setAttribute("completed", Boolean.TRUE);
                SessionMessages.addSessionMessage(request, "sfmain", "display_license.message.enter_success");
                // The session message key is passed as a "_message=" parameter string so the page
                // can carry the success message along.
                request.setAttribute("messageKeyString", "_message=" + SessionMessages.getMessageKey(request));
            } else {
                saveErrors(request, errors);
            }
        } else {
            // On first display the currently stored key is put on the request so the popup can
            // show it.
            String licenseKey = LicenseUtil.getLicenseKey();
            request.setAttribute("licenseKey", licenseKey);
        }
        return mapping.findForward("displayEnterLicense");
    }
}
