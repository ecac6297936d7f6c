/*
 * Serves the user-picker pop-up: it looks up a picker configuration by the `_userPickerId`
 * parameter and publishes its settings as request attributes. It then either redirects back with
 * the chosen ids on "ok", or builds a candidate user list for the page. That list has three
 * possible sources. When the project path is the projects branch it holds every active user. When
 * the configured operation belongs to the Tracker application and the monitored object is a team,
 * it holds that team's members. Otherwise it is the user service's picker list, scoped by the
 * configuration and an object path. A search the service rejects as too vague, or a site-wide
 * count above 200, becomes an empty list plus a session message instead of an error.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.jalvinex.sf.client.common.UserPickerConfiguration;
import com.jalvinex.sf.client.common.UserPickerUtil;
import com.jalvinex.sf.client.struts.AbstractPopupAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.search.OverlyVagueSearchQueryException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserListFilter;
import com.jalvinex.sf.server.services.user.UserPickerFilter;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.ejb.EJBException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for the user picker pop-up.
 */
@SuppressWarnings({ "ChainedMethodCall" })
public class UserPickerAction extends AbstractPopupAction {

    // Name of the request parameter that carries the comma-separated selected ids, both when
    // reading saved ids and on the redirect built by `handleOkSubmit`.
    public static final String PARAMETER_USERIDS = "userids";

    @Override
    public boolean isXSSCheckEnabled() {
        return true;
    }

    // Steps run in a fixed order: login check, configuration lookup, then an early return for an
    // unsubmitted multiple picker on a real form. Only after that are the selected ids resolved
    // and a candidate list built, so the early return skips all user-service calls.
    @SuppressWarnings({ "ObjectEquality", "BooleanExpressionComplexity",
            "ReuseOfLocalVariable" })
    @Override
    public ActionForward executePopup(ActionMapping actionMapping,
            ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Anonymous callers are refused before any request parameter is read.
        if (!isLoggedIn()) {
            throw new RBACPermissionDeniedException();
        }
        boolean hasTooManyUsers = false;
        String configId = request.getParameter("_userPickerId");
        String wildCard = request.getParameter("wildcard");
        UserPickerConfiguration pickerConfig =
                UserPickerUtil.getConfiguration(configId);
        ProjectPath projectPath = getProjectPath();
        boolean siteWideUser = false;
        // Ceiling for site-wide listing; a count above it is reported as too many matches rather
        // than listed.
        final int maxSearchCount = 200;
        if (projectPath != null &&
              projectPath.equals(ProjectPath.PROJECTS_BRANCH)) {
            siteWideUser = true;
        }
        // A missing or unknown picker id forwards to "error" before any attribute is set on the
        // request.
        if (pickerConfig == null) {
            return findForward(actionMapping, "error");
        }
        UserPickerForm form = (UserPickerForm)actionForm;
        boolean multiple = pickerConfig.getIsMultiple();

        request.setAttribute("multiple",
                String.valueOf(pickerConfig.getIsMultiple()));
        request.setAttribute("autoSubmit",
                String.valueOf(pickerConfig.getIsAutoSubmit()));
        request.setAttribute("formId", pickerConfig.getFormId());
        request.setAttribute("elementName", pickerConfig.getElementName());
        // For example, a multiple picker with form id "dummy_form" that is not submitted falls
        // through and builds a list. With any other form id, the page is rendered at once with
        // `prepopulateForm` and no list is computed.
        if (multiple && !"dummy_form".equals(pickerConfig.getFormId()) &&
                !isSubmitted()) {
            //special key: pre-populates the user picker forms.
            request.setAttribute("prepopulateForm", "true");
            return findInputForward(actionMapping);
        }

        if (request.getParameter("returnTo") != null) {
            request.setAttribute("returnTo", request.getParameter("returnTo"));
        }
        request.setAttribute("isAdd", getSanitizedParameter("isAdd"));

        String[] selectedUserIds;
        // Multiple mode reads ids from the `userids` parameter and may get an empty array. Single
        // mode wraps `getFoundSingle()`, which may be null, in a one-element array.
        if (multiple) {
            //retrieve any saved user ids
            selectedUserIds = getSavedUserIds(request);
        }
        else {
            selectedUserIds = new String[] { form.getFoundSingle() };
        }

        boolean showNobody = pickerConfig.getAllowNobody();
        request.setAttribute("nobodyIsSelected", "false");
        // hook up the special nobody userid.
        UserDO nobodyUserData = getUserService().getNobodyUserData(
                new UserSessionKey[]{getSessionKey()});
        String nobodyUserId = nobodyUserData.key().getGuid();
        request.setAttribute("nobodyUserId", nobodyUserId);

        // The guard covers the empty array from `getSavedUserIds` and a single-mode {null} or
        // {""}. Only the first element is inspected.
        if (selectedUserIds != null && selectedUserIds.length > 0 && selectedUserIds[0] != null &&
                !"".equals(selectedUserIds[0])) {
            // One IN filter on the id field loads every selected user in a single call.
            StringFilter filter =
                    StringFilter.newInFilter(UserListFilter.ID, selectedUserIds);
            UserList list = getUserService().listUsers(filter, false, 
                                                       new UserSessionKey[] {getSessionKey()});
            request.setAttribute("selectedUserList", list);
            // `nobodyIsSelected` turns "true" if any selected id equals the nobody id, and only
            // when the configuration allows nobody.
            if (showNobody) {
                for (int i = 0; i < selectedUserIds.length; i++) {
                    String userid = selectedUserIds[i];
                    if (nobodyUserId.equals(userid)) {
                        //we aren't going to show nobody in the available list because it is selected.
                        request.setAttribute("nobodyIsSelected", "true");
                    }
                }
            }
        }

        ObjectKey objectKey = null;
        UserList userList;
        String submit = getSubmittedValue();
        // The name is trimmed so that, for example, "   " becomes "" and a find with it takes the
        // show-all branch. A null name stays null.
        String submittedName =
                (form.getName() == null) ? null : form.getName().trim();

        // "ok" is handled before any list is built, so the selected ids go back exactly as read
        // above.
        if ("ok".equals(submit)) {
            // user clicked on ok button
            return handleOkSubmit(actionMapping, request, selectedUserIds);
        }

        // Show-all covers an explicit showAll, the first unsubmitted display, a submit of "true"
        // or "false", and a find or empty submit with an empty trimmed name. A find whose name is
        // null matches neither this branch nor the one below, so no `userList` attribute is set.
        if ("showAll".equals(submit) ||
                !isSubmitted() || "false".equals(submit) ||
                "true".equals(submit) ||
                (("find".equals(submit) || "".equals(submit)) &&
                 "".equals(submittedName))) {
            // user clicked on show all button.
            userList = new UserList();
            // Clearing the name leaves the search box empty after a show-all.
            form.setName(""); //string used to filter out results.
            Path path = null;

            UserPickerFilter userPickerFilter;

            // With a monitored object, the filter's path comes from that object: a team key uses
            // the current path, anything else asks the core service. Without it, `objectKey` stays
            // null, so `isTeamApp` is false below.
            if (request.getParameter("objectIdMonitored") != null) {
                objectKey = getCoreService().getObjectKey(
                        getSanitizedParameter("objectIdMonitored"), new UserSessionKey[]{getSessionKey()});
                if (request.getParameter("objid") != null) {
                    request.setAttribute("objid", getSanitizedParameter("objid"));
                }
                path = objectKey instanceof TeamKey ?
                        getPath() :
                        getCoreService().getObjectPath(objectKey, new UserSessionKey[]{getSessionKey()});
                userPickerFilter = UserPickerUtil.getUserPickerFilter(pickerConfig, path);
            }
            else {
                // Uses the `objid` parameter's object path when given, otherwise the current path.
                path = getObjectPath(request);
                userPickerFilter = UserPickerUtil.getUserPickerFilter(pickerConfig, path);
            }

            // Only the exact value "all" switches the filter to the "*" wildcard.
            if (wildCard != null && wildCard.equals("all")) {
                userPickerFilter.setWildCard("*");
            }

            try {
                // The site-wide count uses a null filter. For example, 250 users exceeds 200 and
                // throws, which the catch turns into an empty list; 150 users are listed
                // unfiltered.
                if (siteWideUser) {
                    long count = getUserService().countUsers(null,
                            new UserSessionKey[] { getSessionKey() });
                    if (count > maxSearchCount) {
                        throw new OverlyVagueSearchQueryException("userPicker too many users in the list");
                    }
                    userList = getUserService().listActiveUsers(
                            null, new UserSessionKey[] { getSessionKey() });
                }
                else {
                    String applicationName = getApplicationName(pickerConfig);
                    // Discussion operations use the filter built from the configuration, with no
                    // extra filter.
                    if (applicationName != null &&
                                applicationName.equalsIgnoreCase("Discussion")) {
                        userPickerFilter.setOperationScope(userPickerFilter.getOperationScope());
                        userList = getUserService().getUserPickerList(userPickerFilter, null,
                                                                      new UserSessionKey[] {getSessionKey()});
                    }
                    else if (isTeamApp(applicationName, objectKey)) {
                        // Team listing leaves out the username "scmadmin". showAll passes (false,
                        // true) as the two super-user flags; other submits pass (true, false).
                        FilterAndCombiner filter = new FilterAndCombiner();
                        filter.add(StringFilter.newNotEqualsFilter(UserListFilter.USERNAME, "scmadmin"));
                        userList = getTeamMembers(projectPath, filter,
                                !"showAll".equals(submit), "showAll".equals(submit),
                                getSessionKey());
                    }
                    else {
                        // Other applications scope the picker filter to the configured operation
                        // before asking for the list.
                        userPickerFilter.setOperationScope(pickerConfig.getOperation());
                        userList = getUserService().getUserPickerList(userPickerFilter, null,
                                                                      new UserSessionKey[] {getSessionKey()});
                    }
                }
            }
            catch (Exception exception) {
                // The overly-vague error is recognised anywhere in the cause chain, including
                // inside an EJB wrapper. The list published is then the empty one created above,
                // and `hasTooManyUsers` blocks prepopulation later. Every other exception is
                // rethrown unchanged.
                if (isOverlyVagueSearchQueryException(exception)) {
                    hasTooManyUsers = true;
                    userList.clear();
                    SessionMessages.addSessionMessage(request,
                            "error.tooManyMatches");
                }
                else {
                    throw exception;
                }
            }
            request.setAttribute("userList", userList);
        }//show all
        else {
            // Find branch: a contains filter on full name with the trimmed, non-empty name.
            if (("find".equals(submit) || "".equals(submit)) &&
                    (submittedName != null && !"".equals(submittedName))) {
                // user clicked on find button.
                userList = new UserList();
                FilterAndCombiner filter = new FilterAndCombiner();
                filter.add(StringFilter.newContainsFilter(UserListFilter.FULL_NAME, submittedName));
                // Here the monitored object only feeds team detection; the picker filter's path
                // always comes from `getObjectPath`.
                if (request.getParameter("objectIdMonitored") != null) {
                    objectKey = getCoreService().getObjectKey(
                            getSanitizedParameter("objectIdMonitored"), new UserSessionKey[]{getSessionKey()});
                }
                UserPickerFilter userPickerFilter = 
                        UserPickerUtil.getUserPickerFilter(pickerConfig, getObjectPath(request));

                if (wildCard != null && wildCard.equals("all")) {
                    userPickerFilter.setWildCard("*");
                }

                try {
                    String applicationName = getApplicationName(pickerConfig);
                    // The count uses the name filter, so a narrow name can stay under 200 where
                    // show-all would not.
                    if (siteWideUser) {
                        long count = getUserService().countUsers(filter,
                                new UserSessionKey[]{getSessionKey()});

                        if (count > maxSearchCount) {
                            throw new OverlyVagueSearchQueryException("userPicker too many users in the list");
                        }
                        userList = getUserService().listActiveUsers(filter,
                                new UserSessionKey[]{getSessionKey()});
                    }
                    else if (isTeamApp(applicationName, objectKey)) {
                        // Team search passes the super-user flags as (false, true), the same as
                        // showAll.
                        userList = getTeamMembers(projectPath, filter, false, true, getSessionKey());
                    }
                    else {
                        // The name filter goes as a second filter alongside the
                        // configuration-based picker filter.
                        userList = getUserService().getUserPickerList(userPickerFilter,
                                filter, new UserSessionKey[]{getSessionKey()});
                    }
                }
                catch (Exception exception) {
                    if (isOverlyVagueSearchQueryException(exception)) {
                        hasTooManyUsers = true;
                        userList.clear();
                        SessionMessages.addSessionMessage(request,
                                "error.tooManyMatches");
                    }
                    else {
                        throw exception;
                    }
                }
                request.setAttribute("userList", userList);
                // After a name search the nobody entry is not offered, even if the configuration
                // allows it.
                showNobody = false;
            }
        }

        request.setAttribute("showNobody", String.valueOf(showNobody));

        // Prepopulation happens only on the first display and only when the list was not cut off
        // as too large.
        if (!isSubmitted() && !hasTooManyUsers) {
            //special key: pre-populates the user picker forms.
            request.setAttribute("prepopulateForm", "true");
        }

        return findInputForward(actionMapping);
    }

    // Redirects to `returnTo` with the ids joined by commas when it passes `isLocalUrl`;
    // otherwise, or when absent, it forwards to "finish". For example, "/x?a=1" with ids {u1,u2}
    // gives "/x?a=1&userids=u1,u2". "/x" with query "p=2" gives "/x?p=2&userids=u1,u2".
    private ActionForward handleOkSubmit(ActionMapping actionMapping,
            HttpServletRequest request, String[] selectedUserIds) {
        String returnTo = request.getParameter("returnTo");
        if (returnTo != null && isLocalUrl(returnTo)) {
            String userids = StringUtil.join(selectedUserIds, ",");
            if (returnTo.indexOf('?') != -1) {
                return findURL(returnTo + "&" + PARAMETER_USERIDS + "=" +
                        userids);
            }
            String url = null;
            if (!StringUtil.isEmpty(request.getQueryString())) {
                url = returnTo + "?" + request.getQueryString();
                url += "&" + PARAMETER_USERIDS + "=" + userids;
            }
            else {
                url = returnTo + "?" + PARAMETER_USERIDS + "=" + userids;
            }
            return findURL(url);
        }
        return findForward(actionMapping, "finish");
    }

    private boolean isLocalUrl(final String url) {
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (Character.isISOControl(c) || Character.isWhitespace(c) || c == '\\') {
                return false;
            }
        }
        if (url.startsWith("//")) {
            return false;
        }
        int colon = url.indexOf(':');
        // Without any colon there is no scheme, so the URL counts as local.
        if (colon == -1) {
            return true;
        }
        int end = url.length();
        int slash = url.indexOf('/');
        int query = url.indexOf('?');
        int hash = url.indexOf('#');
        if (slash != -1) {
            end = Math.min(end, slash);
        }
        if (query != -1) {
            end = Math.min(end, query);
        }
        if (hash != -1) {
            end = Math.min(end, hash);
        }
        return colon > end;
    }

    // Walks the cause chain, using `getCausedByException` for EJB exceptions and `getCause`
    // otherwise. It stops with false when it reaches null.
    private boolean isOverlyVagueSearchQueryException(final Exception exception) {
        Throwable rootCause = exception;
        while(rootCause != null) {
            if (rootCause instanceof OverlyVagueSearchQueryException) {
                return true;
            }
            else if (rootCause instanceof EJBException) {
                rootCause = ((EJBException)rootCause).getCausedByException();
            }
            else {
                rootCause = rootCause.getCause();
            }
        }
        return false;
    }

    // Returns null when the configuration has no operation or the operation has no object type.
    private String getApplicationName(final UserPickerConfiguration configuration) {
        Operation operation = configuration.getOperation();
        ObjectType objectType = null;
        String applicationName = null;
        if(operation != null) {
            objectType = operation.getObjectType();
        }
        if(objectType != null) {
            applicationName = objectType.getApplicationName();
        }

        return applicationName;
    }

    // Returns an empty array, not null, when the parameter is absent or empty. Otherwise it splits
    // on commas, e.g. "u1,u2" gives {"u1","u2"}.
    private String [] getSavedUserIds(HttpServletRequest request) {
        String savedUserIds = getSanitizedParameter(PARAMETER_USERIDS);
        if ((savedUserIds != null) && (!"".equals(savedUserIds))) {
            return savedUserIds.split(",");
        }
        return new String[0];
    }

    // Resolves `objid` through the core service and republishes its GUID as the `objid` attribute.
    // An unknown id becomes an `InvalidPathException` on the current path, and no `objid` yields
    // the current path.
    private Path getObjectPath(final HttpServletRequest request) {
        String objectId = getSanitizedParameter("objid");
        if (!StringUtil.isEmpty(objectId)) {
            try {
                ObjectKey key = getCoreService().getObjectKey(objectId, 
                                                              new UserSessionKey[] {getSessionKey()});
                request.setAttribute("objid", key.getGuid());
                return getCoreService()
                        .getObjectPath(key, new UserSessionKey[] {getSessionKey()});
            }
            catch (NoSuchObjectException exception) {
                throw new InvalidPathException(getPath(), exception);
            }
        }
        return getPath();
    }

    private UserList getTeamMembers(final ProjectPath projectPath,
            final FilterAndCombiner filter, final boolean includeMemberSuperUsers,
            final boolean includeSuperUsers,
            final UserSessionKey sessionKey)
        throws NoSuchObjectException, PermissionDeniedException {
        // The team service takes the session key's GUID as a string array; its result is cast to
        // `UserList`.
        return (UserList)ServiceUtil.getTeamService()
            .getTeamMembersList(projectPath, filter, includeMemberSuperUsers,
                    includeSuperUsers,
                    new String[] { sessionKey.getGuid() });
    }

    // True only for an application named Tracker, compared case-insensitively, together with a
    // `TeamKey`; a null key gives false.
    private boolean isTeamApp(final String applicationName, final ObjectKey objectKey) {
        return (applicationName != null) &&
            applicationName.equalsIgnoreCase("Tracker") &&
            (objectKey instanceof TeamKey);
    }
}
