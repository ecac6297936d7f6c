/*
 * Serves the page that creates a forum in a project's discussion application. Every request puts
 * the editor type, an attachment URL and the captcha, posting and monitoring option maps into
 * request attributes, and checks the create-forum permission on the project's discussion folder.
 * On a submission it validates the form. A valid form creates the forum through the discussion
 * service, adds inline images and any moderators and trusted users, stores a session message and
 * forwards to "success". Invalid input or a rejected list name is saved as errors, and the page is
 * shown again through the "create" forward.
 */
package com.jalvinex.sf.client.apps.discussion;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.ObjectUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.discussion.permission.ForumPermissionSettingUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.NameUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.discussion.DuplicateListNameException;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.discussion.InvalidListNameException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.types.DiscussionAppFolderType;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ForumType;
import com.jalvinex.sf.server.types.SfNameHandler;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Struts action whose work runs in protectedExecute; the helper methods below only publish option
 * maps that the page renders.
 */
public class CreateForumAction extends AbstractAction {

    private static final Logger smLogger =
            Logger.getLogger(CreateForumAction.class);

    /**
     * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse)
     */
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException, NoSuchObjectException {
        DiscussionService discussion = ServiceUtil.getDiscussionService();
        UserSessionKey sessionKey = getSessionKey();
        ConfigurationDO configDO = SfConfiguration.getConfiguration();
        
        //retrieve the editor type and save it as request attribute
        request.setAttribute("description_editor", configDO.getDiscussionForumEditor());
        // The attachment URL is built from fixed path parts plus the current folder path, so the
        // page's attachment control posts to the addAttachment action for this folder.
        String url = UiUtil.generateUrlForJavascript("/sf", "/sfmain", "/do/addAttachment", getFolderPath(), null);
        request.setAttribute("attachmentIdString", url);

        // forumRoot is the project's discussion application folder. Its key, forumId, is the
        // parent used below to make the new forum's folder name unique.
        FolderPath forumRoot = DiscussionApplication.getApplicationFolder(getProjectPath());
        FolderKey forumId = getCoreService().getFolderKey(forumRoot, new UserSessionKey[]{sessionKey});
      
        // The permission is checked before the form is read or anything is created.
        AccessControl.checkPermission(request, DiscussionAppFolderType.CATEGORY_CREATE.CREATE_FORUM, forumRoot);

        ForumForm form = (ForumForm) actionForm;
        // The option maps are set on every request, including failed submissions, so a redisplayed
        // page still has its choices. The email and web maps depend on the form's forum type, so
        // their "public"-only options appear only when that type is "public".
        setCaptchaOptions(request);
        setEmailPostingOptions(request, form);
        setEmailMonitoringOptions(request, form);
        setWebPostingOptions(request, form);
        if (isSubmitted()) {
            // Filled by processImages with the stored files of images found in the description,
            // then attached to the forum once it exists.
            ArrayList inlineImages = new ArrayList();
            // Error checking
            ActionErrors errors = new ActionErrors();
            // The chosen reply-to value is sent back so a redisplayed form keeps the selection.
            request.setAttribute("replyTo", (form.getReplyTo()));
            try {
                // Check name is valid
                String name = SfNameHandler.convertToValidSfName(form.getTitle());
                if (name != null) {
                    name = getCoreService().makeUniqueFolderName(forumId, name, new UserSessionKey[]{sessionKey});
                }
                
                String listName = form.getListName();
                boolean isListEnabled = form.isListEnabled();
                // Defaults to 1 (reply to list) when no reply-to parameter was sent. A non-numeric
                // value makes parseInt throw NumberFormatException, which none of the catch blocks
                // below handle.
                int replyTo = 1;
    
                if (form.getReplyTo() != null) {
                    replyTo = Integer.parseInt(form.getReplyTo());
                }
    
                // The list name and the custom reply-to address are validated only for a
                // list-enabled forum. Both values are still passed to createForum when the list is
                // disabled.
                if (isListEnabled) {
                    // Check listName is valid
                    if (listName == null || listName.length() < 1) {
                        errors.add("listName", new ActionMessage("error.emptyListName"));
                    } else if (!NameUtil.isValidSfName(listName)) {
                        errors.add("listName", new ActionMessage("error.invalidListName"));
                    }
    
                    // Option 2 means a custom reply-to address. It is echoed back so the field
                    // keeps its text if the form is redisplayed.
                    if (replyTo == 2) {
                        request.setAttribute("replyToEmail", (request.getParameter("replyToEmail")));
                        if (!isValidEmail(request.getParameter("replyToEmail"))) {
                            errors.add("replyTo", new ActionMessage("error.invalidEmail"));
                        }
                    }
                }
                // Inline images are gathered only for the rich text editor, and only when the
                // description contains an img tag.
                if("RichText".equals(configDO.getDiscussionForumEditor())){
                    if(form.getDescription().contains("<img")){
                        ObjectUtil.processImages(sessionKey,inlineImages,form.getDescription());
                    }
                }
                // Check footer length does not exceed 255
                if (!StringUtil.isEmpty(form.getFooter()) && form.getFooter().length() > 255) {
                    errors.add("footer", new ActionMessage("errors.invalid_footer_length"));
                }
                // The forum is created only when no field error was found. createForum receives
                // "MF" or "UF" from the moderated flag, true for the private flag only when the
                // forum type equals "private", and the prefix with surrounding spaces trimmed.
                if (errors.isEmpty()) {
                    ForumDO forumData = null;
                    String replyToValue = "";
                    
                    // Maps the numeric choice to the stored value: 0 gives REPLYTOSENDER, 1 gives
                    // REPLYTOLIST, 2 gives the raw replyToEmail parameter, and any other number,
                    // such as 3, gives NOREPLYTO.
                    switch (replyTo) {
                        case 0:
                            replyToValue = "REPLYTOSENDER";
                            break;
                        case 1:
                            replyToValue = "REPLYTOLIST";
                            break;
                        case 2:
                            replyToValue = request.getParameter("replyToEmail");
                            break;
                        default:
                            replyToValue = "NOREPLYTO";
    
                    }
                    //make sure to remove any leading and trailing spaces from custom email outer prefix input.
                    forumData = discussion.createForum(getProjectPath(), name, form.getListName(), 
                    		form.getTitle(), form.getDescription(), 
                    		form.isListEnabled(), form.getPrefix().trim(), form.getFooter(), 
                    		(form.isForumModerated() ? "MF" : "UF"), (form.getForumType().equals("private")), 
                    		replyToValue, form.getMessageSize(), form.getEmailPosting(), form.getEmailMonitoring(), 
                    		form.getWebPosting(), form.getCaptcha(), new UserSessionKey[]{sessionKey});
                    // The images are added after createForum because addImages needs the new
                    // forum's data object.
                    if("RichText".equals(configDO.getDiscussionForumEditor())){
                        //Add the images in the list to the forumEntity
                        getCoreService().addImages(getProjectKey(), (StoredFileDO[])inlineImages.toArray(new StoredFileDO[0]), forumData, new UserSessionKey[]{getSessionKey()});
                    }
    
                    // Moderators are added only for a moderated forum, and only from the list that
                    // matches the forum type: the private field when the type is "private",
                    // otherwise the public one. Example: "u1, u2" splits on commas into "u1" and
                    // "u2" after trimming, and each name is resolved to an object key whose GUID
                    // is registered.
                    if (form.isForumModerated() && !StringUtil.isEmpty(form.getForumType().equals("private") ? form.getModeratorsPrivate() : form.getModerators())) {
                        String[] userNames = (form.getForumType().equals("private") ? form.getModeratorsPrivate() : form.getModerators()).split(",");
                        for (int i = 0; i < userNames.length; i++) {
                            String userName = userNames[i].trim();
                            discussion.createModerator(forumData.getId().getGuid(),
                                    getCoreService().getObjectKey(userName, new
                                            UserSessionKey[]{sessionKey}).getGuid(), new
                                    UserSessionKey[]{sessionKey});
    
                        }
    
                        // Trusted users are read only inside the moderated branch, so for an
                        // unmoderated forum they are ignored even when filled in. They are split
                        // and trimmed the same way as moderators.
                        if (!StringUtil.isEmpty(form.getForumType().equals("private") ? form.getTrustedUsersPrivate() : form.getTrustedUsers())) {
                            String[] trustedUsers = (form.getForumType().equals("private") ? form.getTrustedUsersPrivate() : form.getTrustedUsers()).split(",");
                            for (int i = 0; i < trustedUsers.length; i++) {
                                String trustedUser = trustedUsers[i].trim();
                                discussion.createTrustedUser(forumData.getId().getGuid(),
                                        getCoreService().getObjectKey(trustedUser, new
                                                UserSessionKey[]{sessionKey}).getGuid(), new
                                        UserSessionKey[]{sessionKey});
    
                            }
                        }
                    }
                    // The success message and the new forum's id are kept in the session so they
                    // survive the forward.
                    SessionMessages.addSessionMessage(request, "create_forum.message.create.success");
                    SessionMessages.addSessionResult(request, forumData.getId());

                    return findForward(actionMapping, "success");
                }
            } catch (InvalidNameException e) {
                // A name rejected as invalid, or a folder that already exists, is not shown as a
                // field error. It is rethrown as a system exception.
                throw new SfSystemException(e);
            } catch (ObjectAlreadyExistsException e) {
                throw new SfSystemException(e);
            } catch (DuplicateListNameException e) {
                // Duplicate or invalid list names and a denied permission from the service all
                // become errors on the listName field, and the page is redisplayed.
                errors.add("listName", new ActionMessage("error.duplicateListName"));
            } catch (InvalidListNameException e) {
                errors.add("listName", new ActionMessage("error.invalidListName"));
            } catch (PermissionDeniedException e) {
                errors.add("listName", new ActionMessage("error.permissionDenied"));
            }
            // Saves both validation errors and errors from caught service exceptions, then falls
            // through to redisplay the form.
            saveErrors(request, errors);
        }
        else {
            //set the replyTo radio button selection
            form.setReplyTo("1");
        }
        // These attributes are set both on first display and on redisplay after errors.
        String projectName = forumRoot.getProjectPath().getProjectName();
        String mtaHostname = SfConfiguration.getConfiguration().getEmailFqdn();
        request.setAttribute("projectName", projectName);
        request.setAttribute("MTAHost", mtaHostname);
        request.setAttribute("createTopicOperation", ForumType.CATEGORY_CREATE.CREATE_TOPIC);
        request.setAttribute("createPrivateTopicOperation", ForumType.CATEGORY_CREATE.CREATE_PRIVATE_TOPIC);

        // The same forward serves the first display and every redisplay after a failed submission.
        return findForward(actionMapping, "create");
    }

    /**
     * Builds the email posting choices allowed by the project's most restrictive setting. Key 0 is
     * always present, and keys 1, 4 and 5 are added when that setting is at least the key. Key 6
     * is added only for a public forum. Example: a setting of 4 yields keys 0, 1 and 4. A HashMap
     * is used, so the order of entries is not fixed.
     */
    private void setEmailPostingOptions(HttpServletRequest request, ForumForm form) {

        int mostRestrictive = ForumPermissionSettingUtil.getMostRestrictiveProjectEmailPosting(getProjectPath());
        Map<Integer, String> postingMap = new HashMap<Integer, String>();
        postingMap.put(0, MessageUtil.renderString(request, "discussion", "Forum.defaultOption0"));

        if (mostRestrictive >= 1) {
            postingMap.put(1, MessageUtil.renderString(request, "discussion", "Forum.defaultOption1"));
        }
        if (mostRestrictive >= 4) {
            postingMap.put(4, MessageUtil.renderString(request, "discussion", "Forum.defaultOption4"));
        }
        if (mostRestrictive >= 5) {
            postingMap.put(5, MessageUtil.renderString(request, "discussion", "Forum.defaultOption5"));
        }
        if (mostRestrictive >= 6 && "public".equals(form.getForumType())) {
            postingMap.put(6, MessageUtil.renderString(request, "discussion", "Forum.defaultOption6"));
        }

        request.setAttribute("emailPostingOptions", postingMap);
    }

    /**
     * Builds the email monitoring choices in the same way as posting. The public-only key 5
     * carries the option 6 label text.
     */
    private void setEmailMonitoringOptions(HttpServletRequest request, ForumForm form) {

        int mostRestrictive = ForumPermissionSettingUtil.getMostRestrictiveProjectEmailMonitoring(getProjectPath());
        Map<Integer, String> monitoringMap = new HashMap<Integer, String>();
        monitoringMap.put(0, MessageUtil.renderString(request, "discussion", "Forum.defaultOption0"));

        if (mostRestrictive >= 1) {
            monitoringMap.put(1, MessageUtil.renderString(request, "discussion", "Forum.defaultOption1"));
        }
        if (mostRestrictive >= 4) {
            monitoringMap.put(4, MessageUtil.renderString(request, "discussion", "Forum.defaultOption4"));
        }
        if (mostRestrictive >= 5 && "public".equals(form.getForumType())) {
            monitoringMap.put(5, MessageUtil.renderString(request, "discussion", "Forum.defaultOption6"));
        }

        request.setAttribute("emailMonitoringOptions", monitoringMap);
    }

    /**
     * Builds the web posting choices. Keys 2 and 3 need both a high enough project setting and a
     * public forum, and they reuse the option 4 and option 6 labels. The raw project setting is
     * also exposed as projectWpValue.
     */
    private void setWebPostingOptions(HttpServletRequest request, ForumForm form) {

        int mostRestrictive = ForumPermissionSettingUtil.getMostRestrictiveProjectWebPosting(getProjectPath());
        Map<Integer, String> postingMap = new HashMap<Integer, String>();
        postingMap.put(0, MessageUtil.renderString(request, "discussion", "Forum.defaultOption0"));

        if (mostRestrictive >= 1) {
            postingMap.put(1, MessageUtil.renderString(request, "discussion", "Forum.defaultOption1"));
        }
        if (mostRestrictive >= 2 && "public".equals(form.getForumType())) {
            postingMap.put(2, MessageUtil.renderString(request, "discussion", "Forum.defaultOption4"));
        }
        if (mostRestrictive >= 3 && "public".equals(form.getForumType())) {
            postingMap.put(3, MessageUtil.renderString(request, "discussion", "Forum.defaultOption6"));
        }

        request.setAttribute("projectWpValue", mostRestrictive);
        request.setAttribute("webPostingOptions", postingMap);
    }
    
    /**
     * Static and package-visible. The LinkedHashMap keeps the NO, AN, AL order for display.
     */
    static void setCaptchaOptions(HttpServletRequest request) {
        Map<String, String> captchaOptions = new LinkedHashMap<String, String>(3);
        captchaOptions.put("NO", MessageUtil.renderString(request, "discussion", "Forum.noCaptcha"));
        captchaOptions.put("AN", MessageUtil.renderString(request, "discussion", "Forum.anonymousCaptcha"));
        captchaOptions.put("AL", MessageUtil.renderString(request, "discussion", "Forum.allCaptcha"));
        request.setAttribute("captchaOptions", captchaOptions);
    }
}
