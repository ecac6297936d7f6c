/*
 * Shows and saves a user's authorized keys through the SCM service. The target user is taken from
 * the form, falling back to a request attribute. Viewing another user needs the site-wide view
 * permission. Saving for another user also needs MANAGE_KEYS, and a caller who is not a super user
 * may not edit a super user. A save forwards to "success" with the keys tab selected. Otherwise
 * the current keys are loaded into request attributes for "viewUser".
 */
package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CreateAuthorizedKeysAction extends AbstractAction {
    private static Logger smLogger = Logger.getLogger(CreateAuthorizedKeysAction.class);

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException {
        ScmService scm = ServiceUtil.getScmService();

        requireUserLoggedIn();

        AuthorizedKeysForm keysForm = (AuthorizedKeysForm) actionForm;
        String username = keysForm.getUsername();
        // When the form has no username, the request attribute is used and copied into the form so
        // a later submission carries it.
        if (username == null) {
            username = (String) request.getAttribute("username");
            keysForm.setUsername(username);
        }

        UserDO currentUser = getUserData();
        // If the username is still null, equals returns false and the request is treated as
        // viewing someone else.
        boolean isViewingSelf = currentUser.getUsername().equals(username);
        if (!isViewingSelf && !hasGeneralSiteWidePermission(UserType.CATEGORY_VIEW.VIEW)) {
            throw new RBACPermissionDeniedException();
        }

        if (isSubmitted()) {
            UserDO userDO = null;
            try {
                userDO = getUserService().getUserData(username, new UserSessionKey[] {getSessionKey() });
            } catch (InvalidUsernameException e) {
                // A failed lookup is only logged: userDO stays null, the super-user guard below
                // then counts as false, and MANAGE_KEYS alone decides.
                smLogger.error(e.getMessage(), e);
            }
            // Example: a caller who is not a super user, holds MANAGE_KEYS and targets a super
            // user gets true here, so hasPermissionToEditOtherUsersProfile is false and the
            // request is denied.
            boolean isNonSuperUserViewingSuperUser = !currentUser.getIsSuperUser()
                    && userDO != null && userDO.getIsSuperUser();
            boolean hasPermission = hasGeneralSiteWidePermission(UserType.CATEGORY_EDIT.MANAGE_KEYS);
            boolean hasPermissionToEditOtherUsersProfile = hasPermission
                    && !isNonSuperUserViewingSuperUser;
            // Users editing their own keys skip both checks; the view check above has already
            // passed for them.
            if (!isViewingSelf && !hasPermissionToEditOtherUsersProfile) {
                throw new RBACPermissionDeniedException();
            }
            String authorizedKeys = keysForm.getAuthorizedKeys();
            try {
                scm.createAuthorizedKeysFile(username, authorizedKeys, new UserSessionKey[] { getSessionKey() });
            } catch (InvalidUsernameException e) {
                throw new SfSystemException(e);
            }
            // selectedTab tells the target page which tab to open; the keys are also put in the
            // request so the page can show what was saved.
            HashMap params = new HashMap();
            params.put("selectedTab", "authorizedKeys");
            request.setAttribute("authorizedKeys", authorizedKeys);
            return findForward(actionMapping, username, "success", params);
        } else {
            request.setAttribute("username", username);
            String authorizedKeys = scm.getAuthorizedKeys(username, new UserSessionKey[] { getSessionKey() });
            request.setAttribute("authorizedKeys", authorizedKeys);
            return findForward(actionMapping, "viewUser");
        }
    }
}
