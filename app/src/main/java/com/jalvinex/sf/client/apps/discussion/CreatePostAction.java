/*
 * Handles the reply-to-post page of a discussion topic. Without a submission it puts the post
 * being replied to into the request, with its title prefixed "Re: " and its content optionally
 * quoted, and shows the input page. On submission it checks the CAPTCHA, inline images, uploaded
 * files, MIME filters and size rules in turn, then asks the discussion service to create the post
 * as a reply. Each path that returns to the input page first calls loadPostDataFormForm to put the
 * typed-in title, content and CC back into the request, then clears the form's CAPTCHA answer.
 */
package com.jalvinex.sf.client.apps.discussion;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.jalvinex.sf.client.struts.CtfCommonsMultipartRequestHandler.CtfCommonsFormFile;
import com.jalvinex.sf.client.util.ObjectUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.InvalidFileUploadException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.TagUtils;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.discussion.InvalidMessageIdException;
import com.jalvinex.sf.server.services.discussion.PendingPostStatusException;
import com.jalvinex.sf.server.services.discussion.PostDO;
import com.jalvinex.sf.server.services.discussion.PostRejectContentException;
import com.jalvinex.sf.server.services.discussion.PostRejectHeaderException;
import com.jalvinex.sf.server.services.discussion.PostRejectMimeTypeException;
import com.jalvinex.sf.server.services.discussion.PostRuleRejectException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PostKey;
import com.jalvinex.sf.server.types.TopicType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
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
 * Struts action for creating a reply. getFolderPath, getItemPath and getItemData are inherited:
 * they give the topic folder, the post being replied to and the optional "quote" flag.
 */
public class CreatePostAction extends AbstractDiscussionAction {

    /**
     * Request attribute that holds the PostDO being replied to; both loader methods set it.
     */
    public static final String REPLY_TO_POST = "replyToPost";

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws NoSuchObjectException, PermissionDeniedException {
        // load the discussion service
        DiscussionService discussion = ServiceUtil.getDiscussionService();
        // get current key
        UserSessionKey sessionKey = getSessionKey();

        // Retrieve the form
        CreatePostForm form = (CreatePostForm) actionForm;
        // Figure out the itemPath
        FolderPath topicFolder = getFolderPath();
        // Get the enclosing category info
        ForumDO forumDO = discussion.getForumData(topicFolder
                .getParentFolderPath(), new UserSessionKey[] { sessionKey });
        // The configuration supplies the editor setting, the MIME drop and reject lists and the
        // maximum attachment size shown in error messages.
        ConfigurationDO configDO = SfConfiguration.getConfiguration();
        // The forum's message size limit is passed to checkAttachTotalSizeRule and also shown in
        // the total-size error.
        int messageSize = forumDO.getMessageSize();

        request.setAttribute("content_editor", configDO
                .getDiscussionPostEditor());

        // URL that the page's script calls to add attachments to the current item.
        String url = UiUtil.generateUrlForJavascript("/sf", "/sfmain",
                "/do/addAttachment", getItemPath(), null);
        request.setAttribute("attachmentIdString", url);

        // Determine the operation being invoked and get appropriate rights info
        Operation operation = forumDO.getPrivateForum() ? TopicType.CATEGORY_CREATE.CREATE_PRIVATE_POST
                : TopicType.CATEGORY_CREATE.CREATE_POST;
        // Populate user rights
        ListTopicsAction.populatePostPermissionMap(request, forumDO,
                getProjectPath(), operation);

        // if user is logged in, display the "CC:" field
        boolean showCCField = isLoggedIn();
        // The forum setting "AL" asks every user for a CAPTCHA, and "AN" asks only users who are
        // not logged in; any other value turns it off. For example, "AN" with a logged-in user
        // gives false.
        boolean doCaptcha = ("AL".equals(forumDO.getCaptcha()))
                || ("AN".equals(forumDO.getCaptcha()) && !isLoggedIn());

        // Both flags are set on every request, submitted or not, so a page redisplayed after an
        // error renders the same fields.
        request.setAttribute("doCaptcha", doCaptcha);
        request.setAttribute("showCCField", showCCField);

        // If the form is submitted, create the post
        if (isSubmitted()) {
        	// Raw list passed to processImages, which collects the StoredFileDO of the inline
        	// images found in the content. These are merged with the uploads for the size checks
        	// and linked to the post after it is created.
        	ArrayList inlineImages = new ArrayList();
            // Retrieve form data
            String title = form.getTitle();
            String content = form.getContent();
            // The reply-to id from the form becomes the key the new post is created under as a
            // reply.
            PostKey replyToKey = new PostKey(form.getReplyToId());
            String ccMailIds = null;
            ActionErrors errors = new ActionErrors();

            // The expected answer is read from the session under "simpleCaptcha". A missing object
            // counts as a wrong answer. This failure is reported as a session message, not as an
            // ActionError.
            if (doCaptcha) {
                // Validate the CAPTCHA
                Captcha secretcaptcha = (Captcha) SessionManager.getSession(request).getAttribute("simpleCaptcha");
                if (secretcaptcha == null || !secretcaptcha.isCorrect(form.getCaptcha())) {
                    loadPostDataFormForm(request, discussion, sessionKey, form);
                    SessionMessages.addSessionMessage(request, "discussion", "error.invalid.captcha");
                    form.clearCaptchaField();
                    return findInputForward(actionMapping);
                }
            }
            // Plain substring test: content without a literal "<img" skips image processing
            // entirely.
            if(form.getContent().contains("<img"))
            {
            	ObjectUtil.processImages(sessionKey, inlineImages, form.getContent());
            }
			List<CtfCommonsFormFile> attachments = form.getFormFiles();
			// The first invalid file stops processing with one generic error, before the MIME
			// filters or file storage run.
			for (CtfCommonsFormFile formFile : attachments) {
				if (ObjectUtil.isInvalidFile(formFile)) {
					loadPostDataFormForm(request, discussion, sessionKey, form);
					errors.add("file", new ActionError(
							"errors.invalid-file"));
					saveErrors(request, errors);
					form.clearCaptchaField();
					return findInputForward(actionMapping);
				}
			}

            // MIME rejection and upload restriction are both recorded in the same errors object,
            // so a single redisplay can report both.
            try {
                applyMimeTypeFilters(configDO, attachments);
            } catch (PostRejectMimeTypeException e) {
                errors.add("file", new ActionError("error.mimeTypes.invalid", e.getMessage()));
            }
            // Put the attachment(s) in the file storage
            StoredFileDO[] storedFiles = null;
            try {
                // If this throws, storedFiles stays null, but errors is then non-empty, so the
                // method returns before Arrays.asList is reached.
                storedFiles = ObjectUtil.getStoredFileList(sessionKey, attachments);
            } catch (InvalidFileUploadException e1) {
                errors.add("file",  new ActionError("error.file.upload.restricted", e1.getFileName()));
            }
            if (!errors.isEmpty()) {
                // Don't bother going to the discussion service
                loadPostDataFormForm(request, discussion, sessionKey, form);
                saveErrors(request, errors);
                form.clearCaptchaField();
                return findInputForward(actionMapping);
            }
            // add to the attached stored files the inline images
            List stfdoList = Arrays.asList(storedFiles);
            ArrayList<StoredFileDO> newStfdoList = new ArrayList();
            newStfdoList.addAll(stfdoList);
            newStfdoList.addAll(inlineImages);
            StoredFileDO[] allStoredFiles = newStfdoList.toArray(new StoredFileDO[]{});
            // Each check returns true when its rule is broken. Breaking both rules gives two
            // session messages, breaking only the per-file rule gives an ActionError, and breaking
            // only the total rule gives one session message. In the first two cases the per-file
            // check can run twice.
            if (ServiceUtil.getAttachmentService().checkAttachSizeRule(allStoredFiles, DiscussionApplication.getName(), new UserSessionKey[]{sessionKey})
                    && discussion.checkAttachTotalSizeRule(allStoredFiles, messageSize, form.getContent(),  new UserSessionKey[]{sessionKey})) {
                 loadPostDataFormForm(request, discussion, sessionKey, form);
                 SessionMessages.addSessionMessage(request, "discussion", "error.attach.file.excess", new Double(configDO.getDiscussionMaxAttachmentSize()));
                 SessionMessages.addSessionMessage(request, "discussion", "error.total.size.exceed", new Integer(messageSize));
                 form.clearCaptchaField();
                 return findInputForward(actionMapping);
            } else if (ServiceUtil.getAttachmentService().checkAttachSizeRule(allStoredFiles, DiscussionApplication.getName(), new UserSessionKey[]{sessionKey})) {
                loadPostDataFormForm(request, discussion, sessionKey, form);
                errors.add("file", new ActionError("error.attach.file.excess", new Double(configDO.getDiscussionMaxAttachmentSize())));
                saveErrors(request, errors);
                form.clearCaptchaField();
                return findInputForward(actionMapping);
            } else if (discussion.checkAttachTotalSizeRule(allStoredFiles, messageSize, form.getContent(), new UserSessionKey[]{sessionKey})) {
                loadPostDataFormForm(request, discussion, sessionKey, form);
                SessionMessages.addSessionMessage(request, "discussion", "error.total.size.exceed", new Integer(messageSize));
                form.clearCaptchaField();
                return findInputForward(actionMapping);
            } else if (showCCField && !StringUtil.isEmpty(form.getCc())) {
                ccMailIds = form.getCc();
            }
            // Create the post
            PostDO postData = null;

            try {
                // A null is passed in the second argument. After creation the collected inline
                // images are registered against the new post in the current project.
                postData = discussion.createPost(topicFolder, null, title,
                        content, replyToKey, storedFiles, ccMailIds,
                        new UserSessionKey[] { sessionKey });
                getCoreService().addImages(getProjectKey(), (StoredFileDO[]) inlineImages.toArray(new StoredFileDO[]{}), postData, new UserSessionKey[] { getSessionKey() });
            } catch (InvalidMessageIdException e) {
                throw new SfSystemException(e);
            } catch (PendingPostStatusException pe) {
				throw new SfSystemException(pe);
			} catch (PostRuleRejectException e) {
                // Don't report any errors here
            } catch (PostRejectContentException e) {
				loadPostDataFormForm(request, discussion, sessionKey, form);
				errors.add("content", new ActionError(
						"error.content.invalid"));
				saveErrors(request, errors);
				form.clearCaptchaField();
				return findInputForward(actionMapping);
            } catch (PostRejectHeaderException e ) {
                // Don't report any errors here
            } catch (NoSuchObjectException e) {
                // Don't report any errors here
            }

            // Add a message to the session
            SessionMessages.addSessionMessage(request,
                    "create_post.message.create.success");

            if (postData != null) {
                // The new post's id is recorded as the session result only when creation returned
                // a post.
                SessionMessages.addSessionResult(request, postData.getId());
            }

            // The success forward is resolved against the topic folder, not the reply-to item.
            return findForward(actionMapping, topicFolder, "success");
        }

        // Not submitted - display the input form
        loadPostDataInRequest(request, discussion, sessionKey, form);
        
        // The first display of the page uses the mapping's plain input forward.
        return actionMapping.getInputForward();
    }

    /**
     * Load data in the request
     * 
     * @param request
     * @param discussion
     * @param sessionKey
     * @throws PermissionDeniedException
     */
    private void loadPostDataInRequest(HttpServletRequest request,
            DiscussionService discussion, UserSessionKey sessionKey,
            CreatePostForm form) throws PermissionDeniedException {

        // The post being replied to is looked up by the current item path.
        PostDO replyToPostDO = discussion.getPostData(getItemPath(),
                new UserSessionKey[] { sessionKey });

        request.setAttribute(REPLY_TO_POST, replyToPostDO);

        String prefix = "Re: ";
        String title = replyToPostDO.getTitle();

        // "Re: " is added only once. For example, "Build fails" becomes "Re: Build fails", and
        // "Re: Build fails" stays unchanged.
        if (!title.startsWith(prefix)) {
            title = prefix + title;
        }
        request.setAttribute("replyToPostTitle", title);

        // Quoting happens only when the item data is exactly "quote". One trailing newline is
        // dropped, the text is wrapped at 78 columns, and every line gets "> ". For example,
        // "a\nb\n" becomes "> a\n> b\n\n\n", which leaves blank lines under the quote for the
        // reply.
        if ("quote".equals(getItemData())) {
            String quote = replyToPostDO.getContent();
            
            if (quote.endsWith("\n")) {
                quote = quote.substring(0, quote.length() - 1);
            }
            quote = TagUtils.wordWrap(quote, 78, "\n");

            String content = "> "
                    + quote.replaceAll("\n", "\n> ")
                    + "\n\n\n";

            request.setAttribute("replyToPostContent", content);
        }

    }

    /**
     * Redisplays the page after a rejected submission. The reply-to post is reloaded, but the
     * title, content and CC come from the submitted form, so the user's input is kept. It uses the
     * same attribute names as loadPostDataInRequest, so the page reads a single set of attributes.
     */
    private void loadPostDataFormForm(HttpServletRequest request, DiscussionService discussion, UserSessionKey sessionKey,
            CreatePostForm form) throws PermissionDeniedException {

        PostDO replyToPostDO = discussion.getPostData(getItemPath(),
                new UserSessionKey[] { sessionKey });

        request.setAttribute(REPLY_TO_POST, replyToPostDO);
        request.setAttribute("replyToPostTitle", form.getTitle());
        request.setAttribute("replyToPostContent", form.getContent());
        request.setAttribute("replyToPostCc", form.getCc());
    }

    /**
     * Empty files are skipped. Each other file's content type is compared case-insensitively to
     * each entry of the comma-separated drop list, then of the reject list, and the first match
     * throws with that content type. Entries are compared exactly as split, without trimming, so
     * in "text/html, image/gif" the entry " image/gif" does not match "image/gif". Here both lists
     * lead to the same exception.
     */
    private void applyMimeTypeFilters(ConfigurationDO configDO, List<CtfCommonsFormFile> files)
            throws PostRejectMimeTypeException {

        for (CtfCommonsFormFile formFile : files) {
            if (ObjectUtil.isEmptyFile(formFile))
                continue;

            // Both lists are read from the configuration again for each file.
            String dropMimeTypeFilters = configDO.getDiscussionDropMimeTypes();

            if (!StringUtil.isEmpty(dropMimeTypeFilters)) {
                String[] filters = dropMimeTypeFilters.split(",");

                for (int i = 0; i < filters.length; i++) {
                    if (formFile.getContentType().equalsIgnoreCase(filters[i])) {
                        throw new PostRejectMimeTypeException(formFile.getContentType());
                    }
                }
            }

            String rejectMimeTypeFilters = configDO.getDiscussionRejectMimeTypes();

            if (!StringUtil.isEmpty(rejectMimeTypeFilters)) {
                String[] filters = rejectMimeTypeFilters.split(",");

                for (int i = 0; i < filters.length; i++) {
                    if (formFile.getContentType().equalsIgnoreCase(filters[i])) {
                        throw new PostRejectMimeTypeException(formFile.getContentType());
                    }
                }
            }
        }
    }
}
