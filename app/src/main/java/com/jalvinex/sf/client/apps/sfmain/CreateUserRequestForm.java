/*
 * Validates the self-service user creation form on top of the inherited checks, adding a
 * password-confirmation match and, when anything fails, loading request attributes and clearing
 * both password fields. The password accessors and reset only delegate to the superclass. The
 * extra validation is skipped entirely when a request attribute marks the creation as coming from
 * an authenticated user.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TimeZoneHandler;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class CreateUserRequestForm extends CreateUserForm {

    private static final long serialVersionUID = 7308281117200768788L;

    public String getPassword() {
        return super.getPassword();
    }

    public void setPassword(String password) {
        super.setPassword(password);
    }

    public String getConfirmPassword() {
        return super.getConfirmPassword();
    }

    public void setConfirmPassword(String password) {
        super.setConfirmPassword(password);
    }

    public void reset(ActionMapping actionMapping, HttpServletRequest request) {
        super.reset(actionMapping, request);
    }

    /**
     * Starts from the superclass errors, which may be null, and returns them unchanged when
     * isCreatingAuthenticatedUser is Boolean.TRUE; any other value, including absence, runs the
     * extra checks below.
     */
    public ActionErrors validate(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        ActionErrors errors = super.validate(actionMapping, httpServletRequest);
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(httpServletRequest.getSession());
        String authenticatedKey = "isCreatingAuthenticatedUser";
        if (Boolean.TRUE.equals(httpServletRequest.getAttribute(authenticatedKey))) {
                return errors;
        } else {
            // Guarantees a non-null collection so the size checks and add calls below cannot fail.
            if (errors == null) {
                errors = new ActionErrors();
            }

            if (RequestProcessor.isSubmitted(httpServletRequest)) {
                // A null password skips the mismatch check, so only a typed password that differs
                // from its confirmation, for example abc against abd, adds passwordErrors.
                if (this.getPassword() != null && this.getPassword().equals(this.getConfirmPassword()) == false) {
                    errors.add(
                        "passwordErrors",
                        new ActionMessage("error.sfmain.resetpassword.password_mismatch"));
                }
                // Only on a failed submission are the permission flag, approval requirement and
                // time-zone list put on the request for the page shown with the errors.
                if (errors.size() > 0) {
                        boolean hasUserCreatePermission = this.getAccessControlService().hasGeneralPermission(ProjectPath.ROOT_PROJECT_PATH, UserType.CATEGORY_CREATE.CREATE, new UserSessionKey[] {userSessionKey});
                        httpServletRequest.setAttribute("hasUserCreatePermission",
                            new Boolean(hasUserCreatePermission));
                        ConfigurationDO configDO = SfConfiguration.getConfiguration();
                        if (configDO.getApproveNewUserAccounts())
                        {
                            httpServletRequest.setAttribute("requireApproval", true);
                        }
                        httpServletRequest.setAttribute("availableTimeZones",
                            TimeZoneHandler.getAvailableTimeZones());
                }
            }
            // Runs whether or not the form was submitted, so an error from either the superclass
            // or the mismatch check blanks both password fields before the form goes back out.
            if (errors.size() > 0) {
                this.setPassword(null);
                this.setConfirmPassword(null);
            }
        }

        return errors;
    }
}
