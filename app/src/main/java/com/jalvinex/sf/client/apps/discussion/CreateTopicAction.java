/*
 * Shows the create-topic form for a forum and, when it is submitted, validates and creates the
 * topic. protectedExecute loads the forum, puts the editor setting, attachment URL and permission
 * and captcha flags in the request, and then either renders the form or handles the submission. A
 * submission runs these checks in order: captcha, invalid files, MIME filters, storing the
 * uploads, then the size rules. Any failure fills the form data, clears the captcha answer and
 * returns to the input page. Only after all checks pass does it call createTopic, link the inline
 * images and forward to "success".
 */
package com.jalvinex.sf.client.apps.discussion;

import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.jalvinex.sf.client.struts.CtfCommonsMultipartRequestHandler.CtfCommonsFormFile;
import com.jalvinex.sf.client.util.ObjectUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.InvalidFileUploadException;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.discussion.InvalidMessageIdException;
import com.jalvinex.sf.server.services.discussion.PostRejectContentException;
import com.jalvinex.sf.server.services.discussion.PostRejectHeaderException;
import com.jalvinex.sf.server.services.discussion.PostRejectMimeTypeException;
import com.jalvinex.sf.server.services.discussion.PostRuleRejectException;
import com.jalvinex.sf.server.services.discussion.TopicDO;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.ForumType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.captcha.Captcha;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action class for creating a new topic
 */
public class CreateTopicAction extends AbstractDiscussionAction {
    public static final String CREATE_TOPIC = "ceateTopic";

    private static final Logger smLogger = Logger.getLogger(CreateTopicAction.class);

    public static final String FORUM_TITLE = "forumTitle";
    
    /**
     * Serves both as the request parameter that carries the chosen subject prefix (read at
     * submission) and as the request attribute that holds the forum's prefix for the form.
     */
    public static final String PREFIX_NAME = "subjectprefix";
    

    /**
     * Throws PermissionDeniedException unwrapped; other checked service failures are wrapped in
     * SfSystemException, and user-correctable failures return the input forward.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws InvalidPathException, PermissionDeniedException {

        DiscussionService dService = ServiceUtil.getDiscussionService();

        UserSessionKey sessionKey = getSessionKey();
        //Checks permission and forum details.
        ForumDO forumData = dService.getForumData(getFolderPath(), sessionKey);
        ConfigurationDO configurationDO = SfConfiguration.getConfiguration();
        request.setAttribute("content_editor", configurationDO.getDiscussionPostEditor());
        // Builds a URL to the addAttachment action for this forum's folder and stores it in the
        // request for the editor's scripts.
        String path = UiUtil.generateUrlForJavascript("/sf", "/sfmain", "/do/addAttachment", getFolderPath(), null);
        request.setAttribute("attachmentIdString", path);
        // put permission flags in request scope so that they can be accessed
        // directly in the JSP
        Operation permOp = forumData.getPrivateForum() ? ForumType.CATEGORY_CREATE.CREATE_PRIVATE_TOPIC
                : ForumType.CATEGORY_CREATE.CREATE_TOPIC;

        // A private forum checks the private-topic create operation; any other forum checks the
        // normal create-topic operation.
        ListTopicsAction.populatePostPermissionMap(request, forumData, getProjectPath(), permOp);
        //If logged in then user can select CC option among the selected User groups.
        boolean showCCField = isLoggedIn();
        // A captcha is required when the forum's captcha setting is "AL", or when it is "AN" and
        // the user is not logged in; any other value needs none.
        boolean doCaptcha = ("AL".equals(forumData.getCaptcha()) || ("AN".equals(forumData.getCaptcha()) && !isLoggedIn()));

        request.setAttribute("doCaptcha", doCaptcha);
        request.setAttribute("showCCField", showCCField);

        // A request that is not a submission skips this block and goes to the "create" forward at
        // the end of the method.
        if (isSubmitted()) {
            CreateTopicForm createTopicForm = (CreateTopicForm) actionForm;

            TopicDO topicDO = null;

            // Stays null unless the user is logged in and entered a non-empty CC value (see the
            // check before createTopic).
            String ccUserGroups = null;
            ActionErrors errors = new ActionErrors();
            // Filled by processImages with the images embedded in the content. These are counted
            // in the size checks but linked to the topic only after it is created.
            ArrayList inlineAttachments = new ArrayList();

            try {
                String message = "";

                if (doCaptcha) {
                    // The expected answer lives in the session under "simpleCaptcha". If it is
                    // missing, as when no captcha was generated, the post is rejected just as a
                    // wrong answer is.
                    Captcha secretcaptcha = (Captcha) SessionManager.getSession(request).getAttribute("simpleCaptcha");
                    if (secretcaptcha == null || !secretcaptcha.isCorrect(createTopicForm.getCaptcha())) {
                        SessionMessages.addSessionMessage(request, "discussion", "error.invalid.captcha");
                        loadTopicDataForForm(request, dService, sessionKey, forumData);
                        // Each failure path clears the captcha field so the form does not
                        // redisplay the old answer.
                        createTopicForm.clearCaptchaField();
                        return findInputForward(mapping);

                    }
                }

                if (createTopicForm.getContent().contains("<img") ){
                    ObjectUtil.processImages(sessionKey, inlineAttachments, createTopicForm.getContent());       
                }
                
                // Reject the upload if any of the files is invalid.
                List<CtfCommonsFormFile> attachments = createTopicForm.getFormFiles(); 
                CtfCommonsFormFile formFile;
                // This runs before any file is stored, so one invalid file rejects the whole post
                // with nothing saved.
                for (Iterator it = attachments.iterator(); it.hasNext();) {
                    formFile = (CtfCommonsFormFile) it.next();  
                    if (ObjectUtil.isInvalidFile(formFile)) {
                        loadTopicDataForForm(request, dService, sessionKey, forumData);
                        errors.add("file", new ActionError("errors.invalid-file"));
                        saveErrors(request, errors);
                        createTopicForm.clearCaptchaField();
                        return findInputForward(mapping);
                     }
                }
                // Applying prefix for the topic title.
                if (request.getParameter(PREFIX_NAME) != null) {
                    message = request.getParameter(PREFIX_NAME);
                }
                // A prefix that is empty or only whitespace is used as is. Otherwise it is trimmed
                // and one space is added: a " [Q] " prefix and the title "Crash" give the subject
                // "[Q] Crash".
                message = (message.trim().equals("")) ? message : message.trim() + " ";
                // Throws PostRejectMimeTypeException before storing, and the catch below turns it
                // into a form error.
                applyMimeTypeFilters(configurationDO, attachments);
                StoredFileDO[] storedFiles = null;
                try {
                    // A restricted upload makes this throw InvalidFileUploadException, whose file
                    // name appears in the error message.
                    storedFiles = ObjectUtil.getStoredFileList(sessionKey, attachments);
                } catch (InvalidFileUploadException e) {
                    loadTopicDataForForm(request, dService, sessionKey, forumData);
                    errors.add("file", new ActionError("error.file.upload.restricted", e.getFileName()));
                    saveErrors(request, errors);
                    createTopicForm.clearCaptchaField();
                    return findInputForward(mapping);
                }
                List attachedFiles = Arrays.asList(storedFiles);
                List allattachments = new ArrayList();
                allattachments.addAll(attachedFiles);
                allattachments.addAll(inlineAttachments);
                // Uploaded and inline files together, used only for the two size rules below.
                // createTopic receives just the uploaded files.
                StoredFileDO[] sfiles = (StoredFileDO[]) allattachments.toArray(new StoredFileDO[0]);

                int maxMessageSize = forumData.getMessageSize();

                // Validate Attachment Size Rule.
                AttachmentService attachmentService = ServiceUtil.getAttachmentService();
                // Each check returns true when its rule is broken. If both fail, both messages go
                // into the session; if only one fails, one of the branches below reports it.
                // Example: a file over the per-file limit inside a message still under the total
                // size hits only the first else-if.
                if (attachmentService.checkAttachSizeRule(sfiles, DiscussionApplication.getName(),
                        new UserSessionKey[] { sessionKey })
                        && dService.checkAttachTotalSizeRule(sfiles, maxMessageSize, createTopicForm.getContent(),
                                new UserSessionKey[] { sessionKey })) {

                    loadTopicDataForForm(request, dService, sessionKey, forumData);
                    SessionMessages.addSessionMessage(request, "discussion", "error.attach.file.excess",
                            new Double(configurationDO.getDiscussionMaxAttachmentSize()));
                    SessionMessages.addSessionMessage(request, "discussion", "error.total.size.exceed", new Integer(
                            maxMessageSize));
                    createTopicForm.clearCaptchaField();
                    return findInputForward(mapping);
                }
                else if (attachmentService.checkAttachSizeRule(sfiles, DiscussionApplication.getName(),
                        new UserSessionKey[] { sessionKey })) {
                    loadTopicDataForForm(request, dService, sessionKey, forumData);
                    errors
                            .add("file", new ActionError("error.attach.file.excess", new Double(configurationDO
                                    .getDiscussionMaxAttachmentSize())));
                    saveErrors(request, errors);
                    createTopicForm.clearCaptchaField();
                    return findInputForward(mapping);
                }
                else if (dService.checkAttachTotalSizeRule(sfiles, maxMessageSize, createTopicForm.getContent(),
                        new UserSessionKey[] { sessionKey })) {
                    loadTopicDataForForm(request, dService, sessionKey, forumData);
                    SessionMessages.addSessionMessage(request, "discussion", "error.total.size.exceed", new Integer(
                            maxMessageSize));
                    createTopicForm.clearCaptchaField();
                    return findInputForward(mapping);
                }
                if (showCCField && !StringUtil.isEmpty(createTopicForm.getCc())) {
                    ccUserGroups = createTopicForm.getCc();
                }
                // The subject is the normalized prefix followed by the form title. The topic must
                // exist before addImages can attach the inline images to it.
                topicDO = dService.createTopic(getFolderPath(), null, message + createTopicForm.getTitle(), createTopicForm
                        .getContent(), storedFiles, ccUserGroups, new UserSessionKey[] { sessionKey });
                // The inline images are linked in a separate call on the core service, keyed by
                // the project and the new topic.
                getCoreService().addImages(getProjectKey(), 
                        ( StoredFileDO[]) inlineAttachments.toArray(new StoredFileDO[0]), topicDO, new UserSessionKey[] {getSessionKey()});
              }
            catch (InvalidNameException e) {
                throw new SfSystemException(e);
            }
            catch (ObjectAlreadyExistsException e) {
                throw new SfSystemException(e);
            }
            catch (InvalidMessageIdException e) {
                throw new SfSystemException(e);
            }
            catch (PostRuleRejectException e) {
                //Should not reach the state; treated as a system error
                throw new SfSystemException(e);
            } catch (PostRejectMimeTypeException e) {
                loadTopicDataForForm(request, dService, sessionKey, forumData);
                errors.add("file", new ActionError("error.mimeTypes.invalid", e.getMessage()));
                saveErrors(request, errors);
                createTopicForm.clearCaptchaField();
                return findInputForward(mapping);
            } catch (PostRejectContentException e) {
                loadTopicDataForForm(request, dService, sessionKey, forumData);
                errors.add("content", new ActionError("error.content.invalid"));
                saveErrors(request, errors);
                createTopicForm.clearCaptchaField();
                return findInputForward(mapping);
            } catch (PostRejectHeaderException e) {
                //Should not reach the state; treated as a system error
                throw new SfSystemException(e);
            } catch (NoSuchObjectException e) { 
                throw new SfSystemException(e);
            } catch (PermissionDeniedException e) {
                // Rethrown as is so the permission failure reaches the caller without being
                // wrapped as a system error.
                throw e;
            }
            
            // Reached only when the try block ends normally, after createTopic has assigned
            // topicDO.
            SessionMessages.addSessionMessage(request, "create_topic.message.create.success");

            // The new topic's id is stored as the session result for the success page.
            SessionMessages.addSessionResult(request, topicDO.getId());
            return findForward(mapping, "success");
        }
        loadTopicDataForForm(request, dService, sessionKey, forumData);
        return findForward(mapping, "create");
    }

    /**
     * Puts the forum title and prefix in the request. It is called before every return to the
     * form, so a redisplayed form still shows them.
     */
    private void loadTopicDataForForm(HttpServletRequest request, DiscussionService dService,
            UserSessionKey sessionKey, ForumDO forumData) {
        request.setAttribute(FORUM_TITLE, forumData.getTitle());
        request.setAttribute(PREFIX_NAME, forumData.getPrefix());
    }

    /**
     * Checks each non-empty uploaded file's content type against the configured drop list and then
     * the reject list. Both are comma-separated, and the match is exact but ignores case. The
     * first match throws with that content type, and empty files are skipped.
     */
    private void applyMimeTypeFilters(ConfigurationDO configurationDO, List<CtfCommonsFormFile> attachments)
            throws PostRejectMimeTypeException {

        String dropRejectMime = null;
        String rejectedMimes = null;
        String[] mimeTypeArray;

        for (CtfCommonsFormFile formFile : attachments) {
             if (!ObjectUtil.isEmptyFile(formFile)) {
                 //get the dropped MIME type
                 dropRejectMime = configurationDO.getDiscussionDropMimeTypes();
                 // An empty or unset list applies no filtering; for example, "image/gif" in the
                 // list rejects a file whose content type is "IMAGE/GIF".
                 if (!StringUtil.isEmpty(dropRejectMime)) {
                     mimeTypeArray = dropRejectMime.split(",");
                     for (int i = 0; i < mimeTypeArray.length; i++) {
                         if (formFile.getContentType().equalsIgnoreCase(mimeTypeArray[i])) {
                             throw new PostRejectMimeTypeException(formFile.getContentType());
                         }
                     } // End of for
                 }
    
                 //get the rejected MIME type
                 rejectedMimes = configurationDO.getDiscussionRejectMimeTypes();
                 if (!StringUtil.isEmpty(rejectedMimes)) {
                     mimeTypeArray = rejectedMimes.split(",");
                     for (int i = 0; i < mimeTypeArray.length; i++) {
                         if (formFile.getContentType().equalsIgnoreCase(mimeTypeArray[i])) {
                             throw new PostRejectMimeTypeException(formFile.getContentType());
                         }
                     } // End of for
                 }
             }
        }
    }
}
