/*
 * Shows one pending new-user request and handles approving or rejecting it. The caller needs
 * site-wide user ACTIVATE permission. The request GUID comes from a single URL component or,
 * failing that, from a "requestId" attribute. A request whose status is not "Pending" is shown
 * with its controls disabled. On submission the license types are read, approval runs only when no
 * error was recorded, and rejection ignores license errors. Success redirects to the "success"
 * forward with the pending-users tab selected, and errors redisplay the input with the request id
 * kept.
 */
package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.common.exceptions.InvalidLicenseException;
import com.galroto.ctf.common.exceptions.InvalidRequestStateException;
import com.galroto.ctf.common.exceptions.NameAlreadyExistsException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.UserLimitExceededException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.user.UserRequestDO;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Handle the viewing of a user request (used, for example, to allow system administrators to approve or reject new user
 * requests)
 */
public class ViewUserRequestAction extends AbstractAction {

    /**
     * Request attribute that holds the loaded request for the page.
     */
    public static final String USER_REQUEST_ATTRIBUTE = "userRequest";
    /**
     * Values compared with form.getSelectedAction() to choose approval or rejection.
     */
    public static final String FORM_APPROVE = "approve";
    public static final String FORM_REJECT = "reject";

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws NoSuchObjectException, RBACPermissionDeniedException, UserLimitExceededException, InvalidLicenseException {

        // Runs before any request lookup, so a caller without the permission gets no request data.
        checkGeneralSiteWidePermission(UserType.CATEGORY_EDIT.ACTIVATE);


        UserRequestForm form = (UserRequestForm) actionForm;
        UserSessionKey userSessionKey = getSessionKey();

        // get the identifier for the requested user
        String[] urlComponents = (String[]) request.getAttribute("urlComponents");
        String requestGuid = null;

        // Exactly one URL component is taken as the GUID; otherwise the "requestId" attribute is
        // used, which the error path below sets on redisplay.
        if (urlComponents.length != 1) {
            requestGuid = (String) request.getAttribute("requestId");

            if (requestGuid == null) {
                throw new NoSuchObjectException("(no object specified)");
            }
        } else {
            requestGuid = urlComponents[0];
        }
        RequestKey requestKey = new RequestKey(requestGuid);
        UserRequestDO requestDO = getUserService().getUserRequestData(requestKey, new UserSessionKey[]{userSessionKey});
        request.setAttribute(USER_REQUEST_ATTRIBUTE, requestDO);

        ActionErrors errors = new ActionErrors();
        // Guard against the case where this page is viewed when the request is already handled.
        if (!"Pending".equals(requestDO.getRequestStatus())) {
            SessionMessages.addSessionMessage(request, "view_user_request.no_longer_pending.error");
            // Signal the JSP to disable the button bar.
            request.setAttribute("alreadyHandled", Boolean.TRUE);
            return findInputForward(actionMapping);
        }

        // Set the valid user licenses
        Set validLicenseTypes = getUserService().getValidUserLicenseTypes(null, new UserSessionKey[]{userSessionKey});
        request.setAttribute("validLicenseTypes", validLicenseTypes);
        if (isSubmitted()) {
            String submitMode = form.getSelectedAction();

            List<LicenseType> licenseType = null;

            // Get the License Types
            String[] licenseTypes = request.getParameterValues("ngLicenseTypes");

            // Set the licenseTypes and validate that at least one is selected.
            // Convert to LicenseType list.
            if (licenseTypes != null) {
                // Several values from the ngLicenseTypes parameter take precedence over the form's
                // single license type.
                licenseType = LicenseType.getInstance(Arrays.asList(licenseTypes));
            } else if (form.getLicenseType() != null) {
                licenseType = LicenseType.getInstance(Arrays.asList(new String[]{form.getLicenseType()}));
            } else {
                // With no license at all, licenseType stays null and an approve submission is
                // blocked by this error.
                errors.add("licenseType", new ActionMessage("error.empty.licenseType"));
                request.setAttribute("errorLicense", "licenseType");
            }

            String comment = form.getComment();
            try {
                // Approval is called only when no license error was recorded; an approve with
                // errors skips the service and redisplays them.
                if (submitMode.equals(FORM_APPROVE) && errors.isEmpty()) {
                    try {
                        getUserService().approveUserRequest(requestKey, comment, licenseType, new UserSessionKey[]{userSessionKey});
                        SessionMessages.addSessionMessage(request, "sfmain", "view_user_request.message.approve.success", requestDO.getUsername());
                    } catch (NameAlreadyExistsException e) {
                        // An existing user name turns into a form error and the page is shown
                        // again.
                        errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("view_user_request.message.alreadyExists.error", requestDO.getUsername()));
                    }
                } else if (submitMode.equals(FORM_REJECT)) {
                    // Rejection needs no license, so a missing-license error is dropped before
                    // rejecting.
                    errors.clear();
                    getUserService().rejectUserRequest(requestKey, comment, new UserSessionKey[]{userSessionKey});
                    SessionMessages.addSessionMessage(request, "sfmain", "view_user_request.message.reject.success", requestDO.getUsername());
                }
            } catch (InvalidRequestStateException e) {
                // Either approval or rejection may raise this, and it is shown with the
                // requester's full name.
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("view_user_request.message.invalidRequestState.error", new Object[]{requestDO.getFullName()}));
            }

            // A mode other than approve or reject, with a license present, leaves errors empty and
            // takes the success redirect without calling the service.
            if (!errors.isEmpty()) {
                saveErrors(request, errors);
                // Keeps the GUID for the redisplayed page, which reads it at the fallback above.
                request.setAttribute("requestId", requestKey.getGuid());
                return findInputForward(actionMapping);
            } else {
                form.reset(actionMapping, request);
                HashMap paramMap = new HashMap();
                // The redirect parameter selects the pending-users tab of the target view.
                paramMap.put("selectedTab", "pendingUsers");
                return findForward(actionMapping, "", "success", paramMap);
            }
        }

        // Without a submission the request is simply shown.
        return findInputForward(actionMapping);
    }

}
