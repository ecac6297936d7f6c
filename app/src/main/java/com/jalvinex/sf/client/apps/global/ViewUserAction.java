/*
 * Loads one user's profile for display, works out what the current user may see and do with it,
 * and forwards to a view chosen by the selected tab. protectedExecute first resolves the viewed
 * user through getViewedUserData, trying a username parameter, then a user key, then the logged-in
 * user. It then puts locale, time zone, permission flags, pending-change notices and configuration
 * switches into request attributes. An unblacklist submission is handled before the blacklist
 * status is read, so the unblacklist button reflects the state after that call. Messages gather in
 * one ActionErrors and are saved once, just before the forward is chosen.
 */
package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.changeapproval.ChangeTransactionDO;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.messaging.InvalidMessageDestinationException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.TimeZoneHandler;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * View a user's profile. The selected tab decides which part of the profile is shown (basic information,
 * access keys, user roles inheritance or user groups).
 */
public class ViewUserAction extends AbstractAction {

    /**
     * Tab names compared with getSelectedTab() at the end of protectedExecute; each picks a named
     * forward, and any other value falls back to a forward chosen by canView.
     */
    public static final String USER_PREFERENCES_TAB = "userPrefs";
    public static final String AUTHORIZED_KEYS_TAB = "authorizedKeys";
    public static final String ROLES_INHERITANCE_TAB = "rolesInheritanceTab";
    public static final String USER_GROUP_TAB = "userGroupsTab";

    /**
     * View a user's profile.
     * <p/>
     * This method also handles the unblacklist submission before preparing the view.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws NoSuchObjectException, RBACPermissionDeniedException {
        requireUserLoggedIn();
        ActionErrors errors = new ActionErrors();
        // Joins the context path and the bundle with a slash; for example context path "/app" and
        // bundle "b" give "/app/b".
        request.setAttribute("baseUrl", request.getContextPath() + "/" + RequestUtil.getBundle(request));
        UserSessionKey userSessionKey = getSessionKey();

        UserDO viewedUserData;
        try {
            // A "nobody" current user with no username or key in the request makes this throw
            // RBACPermissionDeniedException, which is not caught here.
            viewedUserData = getViewedUserData(request);
        } catch (InvalidUsernameException e) {
            // The requested user could not be found.
            throw new NoSuchObjectException("<no key>", e);
        }

        // A missing user forwards straight to "view" with a global error and skips all the
        // attribute setup below.
        if (viewedUserData == null) {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("view_user.error.no_user"));
            saveErrors(request, errors);
            return findForward(actionMapping, "view");
        }
        // Special users are reported as not found rather than shown.
        if (viewedUserData.getIsSpecialUser()) {
            throw new NoSuchObjectException(viewedUserData.getUsername());
        }
        request.setAttribute("userData", viewedUserData);

        // When the display name is null, the placeholder in the else branch is shown.
        String userLocale = MessageUtil.getLocaleDisplayName(viewedUserData.getLocale());

        if (userLocale != null) {
            // Validate user locale
            List<Locale> availableLocales = SfConfiguration.getConfiguration().getSystemSupportedLocales();
            boolean validUserLocale = false;

            // Locales are matched by display name, so the stored locale is shown only if the
            // system still supports an equal display name; otherwise the placeholder is used.
            for (Locale locale : availableLocales) {
                if (locale.getDisplayName().equals(viewedUserData.getLocale().getDisplayName())) {
                    request.setAttribute("userLocale", userLocale);
                    validUserLocale = true;
                    break;
                }
            }
            if (!validUserLocale) {
                // Indicate user's locale is not available
                request.setAttribute("userLocale", "------");
            }
        } else {
            // Indicate user's locale is not available
            request.setAttribute("userLocale", "------");
        }
        request.setAttribute("dateTimeTZPattern", DateUtil.getDateTimeTZPattern(request, viewedUserData));
        request.setAttribute("userTimeZone", TimeZoneHandler.formatTimeZone(viewedUserData.getTimeZone()));
        UserDO currentUser = getUserData();
        boolean isViewingSelf = viewedUserData.key().equals(currentUser.key());
        // A non-super user never gets edit rights over a super user through the site-wide edit
        // permission, though they may still view.
        boolean isNonSuperUserViewingSuperUser = (!currentUser.getIsSuperUser() && viewedUserData.getIsSuperUser());
        boolean hasPermissionToEditOtherUsersProfile = (hasGeneralSiteWidePermission(UserType.CATEGORY_EDIT.EDIT) && !isNonSuperUserViewingSuperUser);

        // editing one's own account requires only being logged in, and having the
        // permission to edit other users directly grants edit permission
        boolean canEdit = (SessionManager.isLoggedIn(request.getSession()) && (isViewingSelf || hasPermissionToEditOtherUsersProfile));
        // Edit rights imply view rights; without them the site-wide user VIEW permission is
        // needed.
        boolean canView = canEdit || hasGeneralSiteWidePermission(UserType.CATEGORY_VIEW.VIEW);
        request.setAttribute("canView", canView);
        request.setAttribute("canEdit", canEdit);

        request.setAttribute("editingSelf", isViewingSelf);

        String submitValue;

        // && binds tighter than ||, so this reads (GET and RequestProcessor.isSubmitted) or
        // isSubmitted(); a submission through either path is handled.
        if (("GET".equalsIgnoreCase(request.getMethod())) && RequestProcessor.isSubmitted(request) || isSubmitted()) {
            submitValue = getSubmittedValue();
            // Only the "unblacklist" value is acted on, and only for the user themself or a
            // site-wide user admin; other values fall through silently.
            if ("unblacklist".equals(submitValue) && (isViewingSelf || hasGeneralSiteWidePermission(UserType.CATEGORY_ADMIN.ADMIN))) {
                // Someone clicked the unblacklist
                try {
                    // Unblacklist
                    ServiceUtil.getMessagingService().unblacklistEmailAddress(viewedUserData.getEmail(), new UserSessionKey[]{userSessionKey});
                } catch (InvalidMessageDestinationException e) {
                    // The failure is reported, but the page still renders.
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("view_user.error.unblacklist"));
                }
            }
        }

        // Show pending changes to users.
        Map pendingMap = ServiceUtil.getChangeApprovalService().getPendingChanges(viewedUserData.getId(), new UserSessionKey[]{getSessionKey()});
        // Keys are change transactions and each value maps a property name to its pending value;
        // every pending property adds a notice under "<name>Notices", for example "emailNotices".
        if (pendingMap != null) {
            Iterator iter = pendingMap.keySet().iterator();
            while (iter.hasNext()) {
                ChangeTransactionDO pendingData = (ChangeTransactionDO) iter.next();

                // Get propertyName for each change
                Map changeMap = (Map) pendingMap.get(pendingData);
                Iterator changeIter = changeMap.keySet().iterator();
                while (changeIter.hasNext()) {
                    String propertyName = (String) changeIter.next();

                    if ("email".equals(propertyName)) {
                        // If several transactions carry an email change, the one iterated last
                        // sets pendingEmail.
                        String pendingEmail = (String) changeMap.get(propertyName);
                        request.setAttribute("pendingEmail", pendingEmail);
                    }
                    errors.add(propertyName + "Notices", new ActionMessage("notice.pending_change"));
                }
            }
        }

        ConfigurationDO sfConfig = SfConfiguration.getConfiguration();
        request.setAttribute("disableProfileDetail", sfConfig.getDisableProfileDetail());
        request.setAttribute("disableProfilePicture", sfConfig.getDisableProfilePicture());

        request.setAttribute("includeOrganization", sfConfig.getIncludeOrganizationField());

        /** code for the permission to view full user details **/
        boolean needPermissionToViewFullUserDetails = sfConfig.getNeedPermissionToViewFullUserDetails();
        // Equivalent to !needPermission || canView: with the switch off everyone sees full
        // details, with it on only viewers do.
        request.setAttribute("canViewFullUserDetails", (!needPermissionToViewFullUserDetails || (needPermissionToViewFullUserDetails && canView)));

        if (canEdit) {
            // Only shown for one's own profile, and when external authentication is in use only
            // for the username "admin".
            request.setAttribute("showChangePassword",
                    isViewingSelf
                    && (!sfConfig.getIsUsingExternalUserAuthentication() || "admin".equals(viewedUserData.getUsername())));

            boolean isBlacklisted;

            try {
                // A destination the messaging service rejects counts as not blacklisted, so no
                // button is offered.
                isBlacklisted = ServiceUtil.getMessagingService().isEmailAddressBlacklisted(viewedUserData.getEmail(), new UserSessionKey[]{userSessionKey});
            } catch (InvalidMessageDestinationException e) {
                isBlacklisted = false;
            }

            // Same rule as the unblacklist handling above, and only reached when canEdit holds.
            if (isBlacklisted
                    && (isViewingSelf || hasGeneralSiteWidePermission(UserType.CATEGORY_ADMIN.ADMIN))) {
                request.setAttribute("showUnblacklistButton", Boolean.TRUE);
            }
        }

        // Saved here so the unblacklist error and pending-change notices reach the page, whichever
        // forward is chosen below.
        saveErrors(request, errors);
        request.setAttribute("username", viewedUserData.getUsername());

        boolean canViewRoles = false;
        String userName = viewedUserData.getUsername();
        String loggedInUser = getUserName();
        try {
            // Role viewing is separate from canView: the names must match, or the user needs
            // site-wide role admin permission in the access control service.
            if (loggedInUser.equals(userName) ||
                    getAccessControlService().hasPermissionInSiteWideCluster(loggedInUser, RoleType.CATEGORY_ADMIN.ADMIN, new UserSessionKey[]{userSessionKey})) {
                canViewRoles = true;
            }
        } catch (InvalidUsernameException e) {
            // The role check's bad-username failure is reported as a missing object, like the
            // lookup at the top.
            throw new NoSuchObjectException("<no key>", e);
        }

        request.setAttribute("canViewRoles", canViewRoles);

        // Return the tab-specific JSP corresponding to the selected tab or the default view JSP.
        String selectedTab = getSelectedTab();
        // With no tab or an unknown tab, a viewer gets the same forward as the preferences tab and
        // anyone else gets the plain "view".
        if (USER_PREFERENCES_TAB.equals(selectedTab)) {
            return findForward(actionMapping, "editUserPreferences");
        } else if (AUTHORIZED_KEYS_TAB.equals(selectedTab)) {
            return findForward(actionMapping, "createAuthorizedKeys");
        } else if (ROLES_INHERITANCE_TAB.equals(selectedTab)) {
            return findForward(actionMapping, "viewUserInheritedRoles");
        } else if (USER_GROUP_TAB.equals(selectedTab)) {
            // Provide the key of the return URL for the user groups tab.
            request.setAttribute("returnUrlKey", generateEntryForSmartReturn(request));
            return findForward(actionMapping, "viewUserGroups");
        } else if (canView) {
            return findForward(actionMapping, "editUserPreferences");
        } else {
            return findForward(actionMapping, "view");
        }
    }

    /**
     * Retrieves UserDO corresponding to the request's "username" or "userKey". If there are no relevant
     * parameters, returns the current user's userData. If the current user is not logged in, throws {@link
     * RBACPermissionDeniedException}.
     *
     * @param request request containing user identification
     * @return the specified or current user's userData
     * @throws RBACPermissionDeniedException if the current user is not logged in
     * @throws InvalidUsernameException      forward
     * @throws NoSuchObjectException         forward
     */
    private UserDO getViewedUserData(HttpServletRequest request) throws RBACPermissionDeniedException, InvalidUsernameException, NoSuchObjectException {
        // The username and current-user lookups use the session key read from the request, while
        // the key lookup uses getSessionKey().
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request);
        String username = getViewedUsername(request);
        if (username != null) {
            return getUserService().getViewableUserData(username, new UserSessionKey[]{userSessionKey});
        } else {
            UserKey userKey = getViewedUserKey(request);
            if (userKey != null) {
                return getUserService().getViewableUserData(userKey, new UserSessionKey[]{getSessionKey()});
            } else {
                String viewedUsername = getUserName();
                // The "nobody" user name is refused with a permission error instead of being
                // looked up.
                if ("nobody".equals(viewedUsername)) {
                    throw new RBACPermissionDeniedException();
                }
                return getUserService().getViewableUserData(getUserName(), new UserSessionKey[]{userSessionKey});
            }
        }
    }

    @Override
    protected ObjectType getRequestedObjectType() {
        return UserType.getType();
    }

}
