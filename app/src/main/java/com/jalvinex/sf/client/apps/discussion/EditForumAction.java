/*
 * Handles both showing and saving the forum edit page. Each request loads the forum for the
 * current folder, plus its moderators and trusted users, through the discussion service and
 * exposes them to the page as request attributes. On submit, the form is copied into the forum
 * object and the list name, reply-to address, footer length and moderator/trusted-user entries are
 * checked. Only if no error was collected is the forum saved, its moderators and trusted users
 * updated or cleared, and "success" forwarded to. Otherwise, or on a plain view, the form is
 * refilled from the forum object, posting and monitoring choices are capped to project limits, and
 * "edit" is forwarded to.
 */
package com.jalvinex.sf.client.apps.discussion;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.ObjectUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.discussion.permission.ForumPermissionSettingUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.NameUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.discussion.DuplicateListNameException;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.discussion.InvalidListNameException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ForumType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Action to edit forum information
 */
public class EditForumAction extends AbstractAction {

    /**
     * Runs one GET or submit of the edit page. A successful save returns early with "success".
     * Every other path falls through to the shared block at the end, which fills request
     * attributes and the form and then forwards to "edit".
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws VersionMismatchException, NoSuchObjectException, PermissionDeniedException {

        DiscussionService discussion = ServiceUtil.getDiscussionService();
        UserSessionKey sessionKey = getSessionKey();

        ConfigurationDO configDO = SfConfiguration.getConfiguration();
        String forumEditor = configDO.getDiscussionForumEditor();
        // The configured editor goes to the page and also drives later choices. "RichText" makes a
        // submit pass the description to ObjectUtil, and "PlainText" makes a plain view strip HTML
        // from the description.
        httpServletRequest.setAttribute("description_editor", forumEditor);

        // Attachment upload URL scoped to the current folder path, handed to the page's script.
        String url =
                UiUtil.generateUrlForJavascript("/sf", "/sfmain", "/do/addAttachment", getFolderPath(), null);
        httpServletRequest.setAttribute("attachmentIdString", url);

        //A flag to identify if the data that edit page loads is NOT valid. So that the edit page
        //will show up with the space in the page
        boolean invalidData = false;

        //list name
        String listName = null;

        // On submit this object is changed in place with the submitted values before validation,
        // so a rejected submission redisplays those values once populateForumForm copies it back
        // into the form.
        ForumDO forumDO = discussion.getForumData(getFolderPath(),
                new UserSessionKey[]{sessionKey});

        UserDO[] moderatorUserDO = new UserDO[0];
        // A permission denial here is rethrown wrapped in SfSystemException instead of escaping as
        // the checked PermissionDeniedException this method declares.
        try {
            moderatorUserDO = discussion
                    .getUserDataForModerators(forumDO.getId().getGuid(), true,
                            new UserSessionKey[]{sessionKey});
        } catch (PermissionDeniedException e) {
            throw new SfSystemException(e);
        }

        // A null result counts as no moderators, so the arrays below have length zero and the loop
        // does nothing.
        int moderatorsCount = moderatorUserDO == null ? 0 : moderatorUserDO.length;

        UserKey[] moderatorUserKeys = new UserKey[moderatorsCount];
        Map moderatorUserIdToFullNameMap = new HashMap();

        // Fills the key array and a guid-to-full-name map from the same index. A repeated guid
        // keeps the full name of its last occurrence.
        for (int i = 0; i < moderatorsCount; i++) {
            moderatorUserKeys[i] = moderatorUserDO[i].getId();
            moderatorUserIdToFullNameMap.put(moderatorUserKeys[i].getGuid(),
                    moderatorUserDO[i].getFullName());
        }

        UserDO[] trustedUserDO = new UserDO[0];

        try {
            trustedUserDO = discussion
                    .getUserDataForTrustedUsers(forumDO.getId().getGuid(), true,
                            new UserSessionKey[]{sessionKey});
        } catch (PermissionDeniedException e) {
            throw new SfSystemException(e);
        }

        // Same null-to-zero handling and key/name mapping as for moderators, here for trusted
        // users.
        int trustedUsersCount = trustedUserDO == null ? 0 : trustedUserDO.length;
        UserKey[] trustedUserKeys = new UserKey[trustedUsersCount];
        Map trustedUserIdToFullNameMap = new HashMap();
        if (trustedUsersCount > 0) {
            for (int i = 0; i < trustedUsersCount; i++) {
                trustedUserKeys[i] = trustedUserDO[i].getId();
                trustedUserIdToFullNameMap.put(trustedUserKeys[i].getGuid(),
                        trustedUserDO[i].getFullName());
            }
        }

        // Form parameters
        ForumForm form = (ForumForm) actionForm;

        // User hit submit button
        if (isSubmitted()) {

            // Errors are keyed by field name. Nothing is saved unless this stays empty after all
            // checks below.
            ActionErrors errors = new ActionErrors();
            listName = form.getListName();
            boolean isListEnabled = form.isListEnabled();

            // Default used when the form carries no reply-to value. For example, a form value of
            // "2" becomes 2 and turns on the address check below.
            int replyTo = 1;//assume it's 'ReplyToTheList'

            // Copy the submitted values, including the reply-to setting, into the forum
            readReplyToAndcopyFormValues(forumDO, form, replyTo, httpServletRequest);
            // Parsed again here because the copy helper only changes its own copy of the int. A
            // non-numeric value throws NumberFormatException before the try block is entered.
            if (form.getReplyTo() != null) {
                replyTo = Integer.parseInt(form.getReplyTo());
            }
            try {
                // MailList Name and Prefix
                if (isListEnabled) {
                    // An empty list name adds an error and sets invalidData, so the list
                    // section is forced open for that case too.
                    if (null == listName || listName.length() < 1) {
                        // A null or zero-length name is rejected only while the list is enabled. A
                        // disabled list skips every list check.
                        invalidData = true;
                        errors.add("listName", new ActionMessage("error.emptyListName"));
                    }
                    else if (!NameUtil.isValidSfName(listName)) {
                        // Non-empty names must also pass NameUtil.isValidSfName, and failure
                        // reuses the invalid-name message.
                        invalidData = true;
                        errors.add("listName", new ActionMessage("error.invalidListName"));
                    }

                    // Check if the user want to reply to an email different than
                    // the list address
                    if (replyTo == 2) {
                        // Choice 2 takes the address from the raw "replyToEmail" request
                        // parameter, not from the form. It is checked only when the list is
                        // enabled.
                        if (!isValidEmail(httpServletRequest.getParameter("replyToEmail"))) {
                            invalidData = true;
                            errors.add("replyTo", new ActionMessage("error.invalidEmail"));
                        }
                    }
                }
                if (!StringUtil.isEmpty(form.getFooter())) {
                    // A null or empty footer skips the check. Otherwise 255 characters pass and
                    // 256 fail.
                    if (form.getFooter().length() > 255) {
                        invalidData = true;
                        errors.add("footer", new ActionMessage("errors.invalid_footer_length"));
                    }
                }
                // Runs before the error check, so it happens on rejected submissions as well as
                // accepted ones.
                if ("RichText".equals(configDO.getDiscussionForumEditor())) {
                    ObjectUtil.addImagesNoDuplicates(httpServletRequest, form.getDescription(),
                            sessionKey, forumDO, getProjectKey());
                }
                // Adds "moderatorError" or "trustedUsersError" entries, so invalid users block the
                // save like the field errors above.
                validateModeratorsTrustedUsers(form, errors, forumDO.getId().getGuid());

                // If everything ok, then save
                if (errors.isEmpty()) {
                    // Sets the list flag and list name, which the copy helper never copies, and
                    // re-sets the prefix trimmed, replacing the untrimmed value copied earlier.
                    forumDO.setListEnabled(form.isListEnabled());
                    forumDO.setListName(form.getListName());
                    forumDO.setPrefix(form.getPrefix().trim());
                    forumDO.setMessageSize(form.getMessageSize());
                    forumDO.setFooter(form.getFooter());
                    forumDO.setForumType(form.isForumModerated() ? "MF" : "UF");
                    forumDO.setPrivateForum(form.getForumType().equals("private"));
                    forumDO.setCaptcha(form.getCaptcha());

                    // Persists the forum. Duplicate-list-name, invalid-list-name and permission
                    // exceptions raised inside this try block become "listName" errors below,
                    // while VersionMismatchException propagates to the caller.
                    discussion.setForumData(forumDO, new UserSessionKey[]{sessionKey});

                    //Need to set moderators and trusted users only if Moderated
                    if (form.isForumModerated()
                            && !StringUtil.isEmpty((form.getForumType().equals("private")) ? form
                                    .getModeratorsPrivate() : form.getModerators())) {
                        // Names are split on commas as entered. A false result from the service
                        // only adds a session message, and the flow still reaches "success".
                        String[] userNames = ((form.getForumType().equals("private")) ? form
                                .getModeratorsPrivate() : form.getModerators()).split(",");

                        if (!discussion
                                .updateModerators(userNames, forumDO.getId().getGuid(),
                                        new UserSessionKey[]{sessionKey})) {
                            SessionMessages.addSessionMessage(httpServletRequest, new ActionMessage(
                                    "error.updateModeratorsFailed"));

                        }
                        // An empty trusted-user entry clears all trusted users, while a non-empty
                        // one replaces them through updateTrustedUsers, with a failure reported
                        // only as a session message.
                        String[] trustedUserNames = ((form.getForumType().equals("private")) ? form
                                .getTrustedUsersPrivate() : form.getTrustedUsers()).split(",");
                        if (StringUtil
                                .isEmpty((form.getForumType().equals("private")) ? form
                                        .getTrustedUsersPrivate() : form.getTrustedUsers())) {
                            discussion.removeAllTrustedUsers(forumDO.getId().getGuid(),
                                    new UserSessionKey[]{sessionKey});
                        }
                        else {
                            if (!discussion.updateTrustedUsers(trustedUserNames, forumDO.getId()
                                    .getGuid(), new UserSessionKey[]{sessionKey})) {
                                SessionMessages.addSessionMessage(httpServletRequest,
                                        new ActionMessage("error.updateTrustedUsersFailed"));

                            }
                        }
                    }
                    else {
                        // Reached when the forum is unmoderated or no moderators were entered.
                        // Pending posts are approved, then moderators and trusted users cleared.
                        // An exception stops the remaining calls, yields one session message and
                        // still ends in "success".
                        try {
                            discussion.approveAllPosts(getProjectPath(),
                                    forumDO.getId().getGuid(), new UserSessionKey[]{sessionKey});
                            discussion.removeAllModerators(forumDO.getId().getGuid(),
                                    new UserSessionKey[]{sessionKey});
                            discussion.removeAllTrustedUsers(forumDO.getId().getGuid(),
                                    new UserSessionKey[]{sessionKey});
                        } catch (Exception e) {
                            SessionMessages.addSessionMessage(httpServletRequest, new ActionMessage(
                                    "error.approveAllFailed"));
                        }
                    }

                    // Display success message
                    SessionMessages.addSessionMessage(httpServletRequest,
                            "edit_forum.message.edit.success");
                    // Returning here skips the request attributes set at the end, which only the
                    // edit page needs.
                    return findForward(actionMapping, "success");
                }
            } catch (DuplicateListNameException e) {
                // Caught errors leave invalidData unchanged and fall through to saveErrors and the
                // edit page.
                errors.add("listName", new ActionMessage("error.duplicateListName"));
            } catch (InvalidListNameException e) {
                errors.add("listName", new ActionMessage("error.invalidListName"));
            } catch (PermissionDeniedException e) {
                errors.add("listName", new ActionMessage("error.permissionDenied"));
            }
            // Stores both validation errors and errors from caught exceptions for the redisplayed
            // page.
            saveErrors(httpServletRequest, errors);
        }
        //User did not hit submit, so just populate the form
        else {
            // Only on a plain view: with the plain-text editor the description shown has its HTML
            // removed. The change is not saved here.
            if (forumEditor.equals("PlainText")) {
                forumDO.setDescription(StringUtil.removeHtml(forumDO.getDescription()));
            }
        }

        httpServletRequest.setAttribute("forumDO", forumDO);
        // Only the exact parameter value "true" sets the flag, and any other or missing value
        // gives FALSE.
        if ("true".equals(httpServletRequest.getParameter("returnToList"))) {
            httpServletRequest.setAttribute("returnToList", Boolean.TRUE);
        }
        else {
            httpServletRequest.setAttribute("returnToList", Boolean.FALSE);
        }

        // Overwrites the form from the forum object. After a failed submit, list flag and list
        // name come back as stored values, because neither was copied into the forum object.
        populateForumForm(forumDO, form, httpServletRequest);

        // If the forum data we try to load does NOT have valid data
        // Load the data, but with space in the page
        if (invalidData) {
            // Restores what the user entered. For example, enabling the list with an empty name
            // sets invalidData, so the page shows the list section enabled with the empty name,
            // not the stored one.
            form.setListEnabled(true);

            // Since the user entered data did not make sense, we ASSUME that the user
            // wants list enabled, so SHOW IT (don't hide it)
            form.setListName(listName);
        }

        //pass the project name to the jsp page to populate the list name
        //helper text accordingly.
        String projectName = getProjectPath().getProjectName();
        String mtaHostname = configDO.getEmailFqdn();
        // The "isPrivate" attribute is set only for private forums and is absent otherwise.
        if (form.getForumType().equals("private")) {
            httpServletRequest.setAttribute("isPrivate", "true");
        }
        httpServletRequest.setAttribute("projectName", projectName);
        httpServletRequest.setAttribute("MTAHost", mtaHostname);
        httpServletRequest.setAttribute("moderatorUserKeys", moderatorUserKeys);
        httpServletRequest.setAttribute("trustedUserKeys", trustedUserKeys);
        // Passes both topic-creation operations to the page. The private one applies to private
        // forums, as in checkIfValidModeratorsTrustedUsers.
        httpServletRequest.setAttribute("createTopicOperation", ForumType.CATEGORY_CREATE.CREATE_TOPIC);
        httpServletRequest.setAttribute("createPrivateTopicOperation", ForumType.CATEGORY_CREATE.CREATE_PRIVATE_TOPIC);
        httpServletRequest.setAttribute("moderatorUserIdToFullNameMap", moderatorUserIdToFullNameMap);
        httpServletRequest.setAttribute("trustedUserIdToFullNameMap", trustedUserIdToFullNameMap);
        // These run after populateForumForm, so their caps apply to the values just loaded into
        // the form.
        setEmailPostingOptions(httpServletRequest, form);
        setEmailMonitoringOptions(httpServletRequest, form);
        setWebPostingOptions(httpServletRequest, form);
        // Captcha choices come from the static helper on CreateForumAction, shared with the create
        // page.
        CreateForumAction.setCaptchaOptions(httpServletRequest);
        return findForward(actionMapping, "edit");
    }

    /**
     * Copies stored forum values into the form. A moderated flag is derived from type "MF", and
     * the reply-to string is mapped back to a radio value, the reverse of the switch in
     * readReplyToAndcopyFormValues. Any stored reply-to other than the three fixed strings is
     * treated as a custom address: the radio is set to "2" and the address goes to the
     * "replyToEmail" request attribute. A null reply-to or forum type would throw, since equals is
     * called on the stored value.
     */
    private void populateForumForm(ForumDO forumDO, ForumForm form, HttpServletRequest request) {

        form.setCaptcha(forumDO.getCaptcha());

        form.setListEnabled(forumDO.getListEnabled());
        form.setListName(forumDO.getListName());
        form.setPrefix(forumDO.getPrefix());
        form.setMessageSize(forumDO.getMessageSize());
        form.setFooter(forumDO.getFooter());

        form.setEmailPosting(forumDO.getEmailPosting());
        form.setEmailMonitoring(forumDO.getEmailMonitoring());
        form.setWebPosting(forumDO.getWebPosting());

        form.setForumModerated(forumDO.getForumType().equals("MF"));
        form.setForumType((forumDO.getPrivateForum() ? "private" : "public"));

        //Check the radio button accordingly
        if (forumDO.getReplyTo().equals("REPLYTOLIST")) {
            form.setReplyTo("1");
        }
        else if (forumDO.getReplyTo().equals("REPLYTOSENDER")) {
            form.setReplyTo("0");
        }
        else if (forumDO.getReplyTo().equals("NOREPLYTO")) {
            form.setReplyTo("3");
        }
        else {
            form.setReplyTo("2");
            request.setAttribute("replyToEmail", forumDO.getReplyTo());
        }
    }

    /**
     * Copies the submitted fields into the forum object and converts the reply-to choice into its
     * stored string. The replyTo parameter is a local copy, so the value parsed here does not
     * reach the caller. List flag and list name are left untouched.
     */
    private void readReplyToAndcopyFormValues(ForumDO forumDO, ForumForm form, int replyTo,
            HttpServletRequest httpServletRequest) {

        if (form.getReplyTo() != null) {
            replyTo = Integer.parseInt(form.getReplyTo());
        }
        forumDO.setTitle(form.getTitle());
        forumDO.setDescription(form.getDescription());
        forumDO.setVersion(form.getVersion());
        forumDO.setFooter(form.getFooter());
        forumDO.setPrefix(form.getPrefix());
        forumDO.setMessageSize(form.getMessageSize());
        forumDO.setCaptcha(form.getCaptcha());
        forumDO.setEmailPosting(form.getEmailPosting());
        forumDO.setEmailMonitoring(form.getEmailMonitoring());
        forumDO.setWebPosting(form.getWebPosting());
        forumDO.setForumType(form.isForumModerated() ? "MF" : "UF");
        forumDO.setPrivateForum(form.getForumType().equals("private"));
        String replyToValue = "";

        // Choices 0, 1 and 2 map to sender, list or custom address. Any other number, such as 3 or
        // 7, falls to the default and stores "NOREPLYTO".
        switch (replyTo) {
        // Reply to Sender
        case 0:
            replyToValue = "REPLYTOSENDER";
            break;
        // Reply to the list
        case 1:
            replyToValue = "REPLYTOLIST";
            break;
        // Reply to another address
        case 2:
            // The raw request parameter is stored as given and may be null if absent. The caller
            // validates it only when the list is enabled.
            replyToValue = httpServletRequest.getParameter("replyToEmail");
            break;
        default:
            // note that replyTo value 3 maps noreplyto
            replyToValue = "NOREPLYTO";
            break;
        }
        forumDO.setReplyTo(replyToValue);
    }

    /**
     * Get alllowed web posting values from configuration and populate them in request attributes
     */
    private void setWebPostingOptions(HttpServletRequest request, ForumForm form) {
        // Offers web-posting choices up to the project's most restrictive value: 0 always, 1 from
        // level 1, and 2 and 3 from levels 2 and 3 but only for public forums. For example, level
        // 2 on a private forum offers {0, 1}. A form value above the project level is lowered to
        // that level.
        int mostRestrictive = ForumPermissionSettingUtil
                .getMostRestrictiveProjectWebPosting(getProjectPath());

        Map<Integer, String> postingMap = new HashMap<Integer, String>();
        postingMap.put(0, MessageUtil.renderString(request,
                "discussion", "Forum.defaultOption0"));
        if (mostRestrictive >= 1) {
            postingMap.put(1, MessageUtil.renderString(request,
                    "discussion", "Forum.defaultOption1"));
        }
        if (mostRestrictive >= 2
                && "public".equals(form.getForumType())) {
            postingMap.put(2, MessageUtil
                    .renderString(request, "discussion", "Forum.defaultOption4"));
        }
        if (mostRestrictive >= 3
                && "public".equals(form.getForumType())) {
            postingMap.put(3, MessageUtil.renderString(request,
                    "discussion", "Forum.defaultOption6"));
        }
        // The raw project level is exposed as well as the option map, for the web-posting choices
        // only.
        request.setAttribute("projectWpValue", mostRestrictive);
        request.setAttribute("webPostingOptions", postingMap);

        int existingValue = form.getWebPosting();
        if (mostRestrictive < existingValue) {
            form.setWebPosting(mostRestrictive);
        }
    }

    /**
     * Get alllowed email posting values from configuration and populate them in request attributes
     */
    private void setEmailPostingOptions(HttpServletRequest request, ForumForm form) {
        // Email-posting choices are keyed 0, 1, 4, 5 and 6, unlocked when the project level
        // reaches each key, with 6 also needing a public forum. Keys 2 and 3 are never offered.
        // For example, level 5 gives {0, 1, 4, 5}, and a form value of 6 is then lowered to 5.
        int mostRestrictive = ForumPermissionSettingUtil
                .getMostRestrictiveProjectEmailPosting(getProjectPath());

        Map<Integer, String> postingMap = new HashMap<Integer, String>();
        postingMap.put(0, MessageUtil.renderString(request,
                "discussion", "Forum.defaultOption0"));
        if (mostRestrictive >= 1) {
            postingMap.put(1,
                    MessageUtil.renderString(request, "discussion",
                            "Forum.defaultOption1"));
        }
        if (mostRestrictive >= 4) {
            postingMap.put(4,
                    MessageUtil.renderString(request, "discussion",
                            "Forum.defaultOption4"));
        }
        if (mostRestrictive >= 5) {
            postingMap.put(5, MessageUtil
                    .renderString(request, "discussion", "Forum.defaultOption5"));
        }
        if (mostRestrictive >= 6
                && "public".equals(form.getForumType())) {
            postingMap.put(6, MessageUtil.renderString(request,
                    "discussion", "Forum.defaultOption6"));
        }

        request.setAttribute("emailPostingOptions", postingMap);
        int existingValue = form.getEmailPosting();
        if (mostRestrictive < existingValue) {
            form.setEmailPosting(mostRestrictive);
        }
    }

    /**
     * Get alllowed email Monitoring values from configuration and populate them in request
     * attributes
     */
    private void setEmailMonitoringOptions(HttpServletRequest request, ForumForm form) {
        // Monitoring choices are keyed 0, 1, 4 and 5, with 5 needing both project level 5 and a
        // public forum. A form value above the project level is lowered to it.
        int mostRestrictive = ForumPermissionSettingUtil
                .getMostRestrictiveProjectEmailMonitoring(getProjectPath());

        Map<Integer, String> monitoringMap = new HashMap<Integer, String>();
        monitoringMap.put(0, MessageUtil.renderString(
                request, "discussion", "Forum.defaultOption0"));
        if (mostRestrictive >= 1) {
            monitoringMap.put(1,
                    MessageUtil.renderString(request, "discussion",
                            "Forum.defaultOption1"));
        }
        if (mostRestrictive >= 4) {
            monitoringMap.put(4,
                    MessageUtil.renderString(request, "discussion",
                            "Forum.defaultOption4"));
        }
        if (mostRestrictive >= 5
                && "public".equals(form.getForumType())) {
            monitoringMap.put(5, MessageUtil
                    .renderString(request, "discussion", "Forum.defaultOption6"));
        }

        request.setAttribute("emailMonitoringOptions", monitoringMap);
        int existingValue = form.getEmailMonitoring();
        if (mostRestrictive < existingValue) {
            form.setEmailMonitoring(mostRestrictive);
        }
    }

    /**
     * Returns a comma-separated list of full names of users who are not allowed, or an empty
     * string if all pass. A user passes with general permission for the topic-creation operation
     * matching the forum's privacy in this project. When checking trusted users only, a user
     * already trusted in this forum also passes. For example, entries a and b where only b lacks
     * permission and is not trusted yield b's full name alone.
     */
    private String checkIfValidModeratorsTrustedUsers(String[] userIds, boolean isPrivate,
            boolean isModerator, String forumId) throws NoSuchObjectException,
            InvalidUsernameException {

        DiscussionService discussion = ServiceUtil.getDiscussionService();
        UserSessionKey sessionKey = getSessionKey();
        ProjectPath projectPath = getProjectPath();
        Operation forumOperation = isPrivate ? ForumType.CATEGORY_CREATE.CREATE_PRIVATE_TOPIC
                : ForumType.CATEGORY_CREATE.CREATE_TOPIC;
        // convert array to list
        ArrayList userList = new ArrayList(Arrays.asList(userIds));

        // Walks a copy of the given entries. Each is used directly as a UserKey id, so an unknown
        // id raises NoSuchObjectException or InvalidUsernameException to the caller.
        Iterator iterator = userList.iterator();

        String currentId = null;
        StringBuffer inValidUsers = new StringBuffer();
        UserDO userDO = null;
        boolean hasEmailPostPermission = false;
        while (iterator.hasNext()) {
            currentId = (String) iterator.next();
            userDO = getUserService().getUserData(new UserKey(currentId),
                    new UserSessionKey[]{sessionKey});

            // Users allowed to create topics in this forum pass
            if (!getAccessControlService().hasGeneralPermission(userDO.getUsername(), projectPath,
                    forumOperation, new UserSessionKey[]{sessionKey})) {
                // Reset for each user so a previous user's trusted status never carries over.
                hasEmailPostPermission = false;
                if (!isModerator) {
                    try {
                        hasEmailPostPermission = discussion.isTrustedUser(currentId, forumId,
                                new UserSessionKey[]{sessionKey});
                    } catch (PermissionDeniedException e) {
                        // Permission failure on the trusted lookup is rethrown wrapped, as in
                        // protectedExecute.
                        throw new SfSystemException(e);
                    }
                    if (hasEmailPostPermission) {
                        // A trusted user is skipped and not added to the invalid list.
                        continue;
                    }
                }
                // Separator only between names, so one invalid user gives no leading comma.
                if (inValidUsers.length() > 0) {
                    inValidUsers.append(", ");
                }
                inValidUsers.append(userDO.getFullName());
            }
        }
        return inValidUsers.toString();
    }

    /**
     * Checks entries only for moderated forums and non-empty lists. The private or public field
     * pair is chosen by the form's forum type. Invalid names are reported under "moderatorError"
     * or "trustedUsersError" with the names as message argument.
     */
    private void validateModeratorsTrustedUsers(ForumForm form, ActionErrors errors, String forumId) {
        try {
            // Check if valid moderators
            if (form.isForumModerated()
                    && !StringUtil.isEmpty((form.getForumType().equals("private")) ? form
                            .getModeratorsPrivate() : form.getModerators())) {
                String userNames[] = (form.getForumType().equals("private")) ? form
                        .getModeratorsPrivate().split(",") : form.getModerators().split(",");
                String invalidUsers = checkIfValidModeratorsTrustedUsers(userNames, form
                        .getForumType().equals("private"), true, forumId);
                if (invalidUsers.length() > 0) {

                    errors.add("moderatorError", new ActionMessage("error.invalidModerators",
                            invalidUsers));
                }
            }

            // Check if valid Trusted users
            if (form.isForumModerated()
                    && !StringUtil.isEmpty((form.getForumType().equals("private")) ? form
                            .getTrustedUsersPrivate() : form.getTrustedUsers())) {
                String userNames[] = (form.getForumType().equals("private")) ? form
                        .getTrustedUsersPrivate().split(",") : form.getTrustedUsers().split(",");

                String invalidUsers = checkIfValidModeratorsTrustedUsers(userNames, form
                        .getForumType().equals("private"), false, forumId);
                if (invalidUsers.length() > 0) {

                    errors.add("trustedUsersError", new ActionMessage(
                            "error.invalidTrustedUsers", invalidUsers));
                }

            }
        } catch (NoSuchObjectException e) {
            // A lookup failure in either list gives one generic "invalidModerators" error under
            // "moderators", without names, even when it came from the trusted-user check.
            errors.add("moderators", new ActionMessage("error.invalidModerators"));
        } catch (InvalidUsernameException e) {
            errors.add("moderators", new ActionMessage("error.invalidModerators"));
        }
    }
}
