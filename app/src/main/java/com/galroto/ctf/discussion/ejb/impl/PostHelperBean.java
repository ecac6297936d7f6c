/*
 * Creates, lists, approves, rejects and deletes discussion posts, and sends the moderator and
 * rejection emails that go with them. Creating a post runs in a fixed order. First the size rules
 * run, and a failure emails the poster and throws before anything is stored. Then come the content
 * and header filters, message-id assignment or the duplicate check, persistence of the post and
 * its item extension, and attachment archiving. Last, an approved ("A") post updates the forum
 * summary and fires a create event, while a waiting ("W") post triggers a moderator notification.
 * Listing methods build Query objects whose status, privacy, deletion and permission clauses come
 * mainly from getPostListQuery. The "PostFeed" cache entry, keyed by forum GUID, is filled by
 * listFeedPosts and cleared by createPost, createInitialPost, approvePost and deletePost.
 */
package com.galroto.ctf.discussion.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.auditing.service.AuditingService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.GuidGenerator;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.model.Item;
import com.galroto.ctf.discussion.model.Post;
import com.galroto.ctf.discussion.model.Topic;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.server.apps.discussion.DiscussionApplicationManager;
import com.jalvinex.sf.server.apps.discussion.PostsPerMinuteQuery;
import com.jalvinex.sf.server.apps.sfmain.core.FolderLockManager;
import com.jalvinex.sf.server.apps.sfmain.messaging.EmailBodyPart;
import com.jalvinex.sf.server.apps.sfmain.messaging.EmailMimeMessage;
import com.jalvinex.sf.server.apps.sfmain.messaging.MessagingPreferenceUtil;
import com.jalvinex.sf.server.apps.sfmain.monitoring.MonitoringEventFilter;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.QueryUtils;
import com.jalvinex.sf.server.common.querygenerator.clause.AndCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.fields.discussion.ForumFields;
import com.jalvinex.sf.server.fields.discussion.PostFields;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.discussion.CannotDeleteFirstPostException;
import com.jalvinex.sf.server.services.discussion.DiscussionUtil;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.discussion.InvalidMessageIdException;
import com.jalvinex.sf.server.services.discussion.InvalidPostApprovalException;
import com.jalvinex.sf.server.services.discussion.MimePartList;
import com.jalvinex.sf.server.services.discussion.PendingPostStatusException;
import com.jalvinex.sf.server.services.discussion.PostDO;
import com.jalvinex.sf.server.services.discussion.PostList;
import com.jalvinex.sf.server.services.discussion.PostRejectContentException;
import com.jalvinex.sf.server.services.discussion.PostRejectHeaderException;
import com.jalvinex.sf.server.services.discussion.PostRow;
import com.jalvinex.sf.server.services.discussion.PostRuleRejectException;
import com.jalvinex.sf.server.services.discussion.TopicDO;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.messaging.CouldNotSendMessageException;
import com.jalvinex.sf.server.services.messaging.GenericMessage;
import com.jalvinex.sf.server.services.messaging.InvalidMessageDestinationException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageSourceException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageTransportException;
import com.jalvinex.sf.server.services.messaging.MessageDestination;
import com.jalvinex.sf.server.services.messaging.MessageSource;
import com.jalvinex.sf.server.services.messaging.MessageTransport;
import com.jalvinex.sf.server.services.messaging.MessagingConstants;
import com.jalvinex.sf.server.services.messaging.TextMessage;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PostKey;
import com.jalvinex.sf.server.types.PostType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.persistence.NoResultException;

/**
 * CDI dependent-scoped helper, so each injection point gets its own instance tied to the owner's
 * lifecycle. coreService, postRepo and topicRepo, and the getPostLocal, getTopicLocal, getPostData
 * and getTopicData lookups used throughout, are inherited through DiscussionHelperBean rather than
 * declared here.
 */
@Dependent
public class PostHelperBean extends DiscussionHelperBean {

    /**
     * Supplies forum data, the initial post status for a given user in a forum, and the forum
     * summary updates made after a post is created or deleted.
     */
    @Inject
    private ForumHelperBean mForumHelperLocal;

    @Inject
    private MimePartHelperBean mMimePartHelperLocal;

    @EJB
    private AuthenticationService authService;

    @EJB
    private CacheService cacheService;

    @EJB
    private DiscussionService discussionService;

    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    /**
     * Used for poster lookups when building the pending and reject notifications. approvePost
     * declares a local variable with this same name but a different service type, which shadows
     * this field inside that method.
     */
    @EJB
    private UserService userService;

    @EJB
    private AccessControlService accessControlService;

    @EJB
    private MessagingService messagingService;

    @EJB
    private AttachmentService attachmentService;

    @EJB
    private MonitoringService monitoringService;

    @EJB
    private AuditingService auditService;

    @EJB
    private ApplicationRegistryService appRegistryService;

    @EJB
    private FileStorageService fileStorageService;

    @Inject
    private Logger smLogger;

    /**
     * Matches a reply marker at the start of a subject: re, Re or RE, optionally followed by
     * bracketed digits such as [2], or aw, Aw or AW. It is followed by a colon and any spaces or
     * tabs. createPost appends "(.*)" so the whole title must match; for example "Re[2]: build
     * broken" matches, while "Reply: x" does not.
     */
    private static final String smReplyToPattern = "((re|Re|RE)([\\[0-9\\]]+)*|(aw|Aw|AW)):[ \\t]*";

    /**
     * Poster id shown for guest posts that arrive without their own sender address: the fixed
     * local part "webpost" at the configured email domain.
     */
    private String getGuestEmailId() {
        return "webpost@" + SfConfiguration.getConfiguration().getEmailFqdn();
    }

    /**
     * Checks how many posts the current user made in the topic's forum during the last minute,
     * blacklists the user's email when the configured limit is exceeded, then delegates to
     * createPost with no cc recipients. Blacklisting does not stop this call, so the post is still
     * created after it.
     */
    public PostDO createPostWithCountCheck(FolderPath topicPath, String posterId,
                                           String messageId, String postTitle, String message,
                                           PostKey parentPostKey,
                                           StoredFileDO[] attachments, MimeMessage mimeMessage)
        throws NoSuchObjectException, InvalidMessageIdException,
        PendingPostStatusException, PostRuleRejectException,
        PostRejectContentException, PostRejectHeaderException,
        PermissionDeniedException {
        // Retrieve the config info
        ConfigurationDO configDO = configurationHelperBean.getConfiguration();

        // Check the validity of the count
        User userData = authService.getCurrentUserPOJO();
        // The forum is the topic folder's parent; its GUID scopes the per-minute count to that one
        // forum.
        FolderPath forumPath = topicPath.getParentFolderPath();
        FolderDO forumData =
            coreService
                .getFolderData(coreService.getFolderKey(forumPath));
        // Counts by username, so guest posts made under the shared guest account all add to one
        // counter.
        int count = PostsPerMinuteQuery.execute(userData.getUsername(),
                                                forumData.getId().getGuid());
        // Strictly greater than: with a limit of 5, a count of 6 blacklists the address and a
        // count of 5 does not.
        if (count > configDO.getMaxPostsPerMinute()) {
            try {
                //TODO: log a message
                messagingService.blacklistEmailAddress(userData.getEmail());
            } catch (InvalidMessageDestinationException e) {
                // A failed blacklist is only logged as a warning; the post creation that follows
                // goes ahead either way.
                smLogger.warn("Could not blacklist email: " +
                            userData.getEmail(), e);
            }
        }

        // ccRecipients is null here, so a web-built MIME message from createMessage gets no Cc
        // header.
        return createPost(topicPath, posterId, messageId, postTitle, message,
                    parentPostKey, attachments, null, mimeMessage);
    }

    /**
     * Persists the post entity through the repository, then registers the item extension that
     * holds the title under the topic folder. The title is stored on the item extension, not on
     * the post entity itself.
     */
    private Post create(IFolder topicFolder ,
                        String messageId, String title, String content, Post replyToPost, String status, String posterId, String posterType) {
        //Create the post and set its createdBy field.
        Post post = postRepo.create(messageId, content, replyToPost, status, posterId, posterType);

        // Truncate overly long titles
        if (title != null && title.length() > 255) {
             // Titles over 255 characters keep their first 250 characters plus three dots; for
             // example, a 300-character title becomes 253 characters.
             title = title.substring(0, 250) + "...";
        }
        // Must follow postRepo.create because the extension is keyed by the new post's id; the
        // topic folder becomes the item's parent folder.
        coreService.createItemExtension(new PostKey(post.getId()), topicFolder, title);
        return post;
    }


    /**
     * Adds a reply to an existing topic. Validation and the rule checks run before any write, so a
     * rejected post leaves no stored data. Whether the post goes live ("A") or waits for
     * moderation ("W") comes from the forum helper's status for the current user.
     */
    public PostDO createPost(FolderPath topicPath, String posterId,
                             String messageId, String postTitle, String message,
                             PostKey parentPostKey,
                             StoredFileDO[] attachmentFiles, String ccRecipients, MimeMessage mimeMessage)
        throws NoSuchObjectException, InvalidMessageIdException,
        PendingPostStatusException, PostRuleRejectException,
        PostRejectContentException, PostRejectHeaderException,
        PermissionDeniedException {
        // Retrieve the configuration POJO to use throughout this method
        ConfigurationDO configurationDO = configurationHelperBean.getConfiguration();

        // Resolved up front because an approved post must be recorded as the topic's last post
        // right after creation.
        Topic topicLocal = getTopicLocal(topicPath);

        // Ensure that the parent posting is not blocking
        Post parentPost = getPostLocal(parentPostKey);
        // A reply to a post still waiting for moderation is refused, with the parent's id in the
        // exception, so no thread can hang off an unapproved post.
        if (parentPost.getStatus().equals("W")) {
            throw new PendingPostStatusException(parentPost.getId());
        }

        //TODO: better to check for Topic instead of Folder containing a parent,
        //      TK folder table too generic to have entries inserted via SQL directly
        IFolder topicFolder = coreService.getFolderHandle(topicPath);
        // The Folder cast gives access to the parent folder's id below; coreService returns the
        // topic handle through the IFolder interface.
        Folder topicFolderLocal = (Folder) topicFolder;

        // Verify whether the post should be WAIT_LOCK or APPROVED
        //TODO: use caching to make it a little faster
        User userData = authService.getCurrentUserPOJO();
        FolderPath forumPath = topicPath.getParentFolderPath();
        // Forum data supplies the status rule, the subject prefix, the total message size limit
        // and the mailing-list name used in rejection notices.
        ForumDO forumDO = mForumHelperLocal.getForumData(forumPath);
        String status = mForumHelperLocal.getStatus(forumDO, userData);

        // Forum id taken from the topic's parent folder; it scopes the duplicate message-id check
        // and the moderator lookup for pending posts.
        String forumId = topicFolderLocal.getParentFolder().getId();
        String pfx = forumDO.getPrefix();
        // check if Prefix is set
        if ((pfx != null) && (pfx.length() > 0) && (postTitle != null)) {
            // A title that already contains the prefix anywhere is left untouched, so replies to
            // prefixed subjects do not collect repeated prefixes.
            if (postTitle.indexOf(pfx) == -1) {
                // For reply-style titles the prefix goes after the first colon; with prefix
                // "[dev]", "Re: build broken" becomes "Re: [dev] build broken".
                if (postTitle.matches(smReplyToPattern + "(.*)")) {
                    postTitle = postTitle.replaceFirst(":", ": " + pfx);
                } else {
                    // Other titles get the prefix in front; with prefix "[dev]", "build broken"
                    // becomes "[dev] build broken".
                    postTitle = pfx + " " + postTitle;
                }
            }
        }
        //check Attachment size rule
        Object args[] = new Object[1];
        // Collects the localized reasons of every size rule that fails, so the poster learns about
        // all violations in one notice; args is reused to carry each message's single parameter.
        StringBuilder reason = new StringBuilder();
        // True means at least one attachment exceeds the per-file limit of the discussion
        // application; the message shows the configured maximum attachment size.
        if (attachmentService.checkAttachSizeRule(attachmentFiles,
                                                  DiscussionApplication.getName())) {
            args[0] = configurationDO.getDiscussionMaxAttachmentSize();
            reason.append(Localizer.getLocalizedApplicationString("error.attach.file.exceeded",
                                                                    args, "discussion",
                                                                    configurationDO.getSystemDefaultLocale()));
        }

        //check Total Attachment and Post sizes rule
        if (checkAttachTotalSizeRule(attachmentFiles, forumDO.getMessageSize(), message)) {
            // The total rule counts the message body plus all attachments against the forum's
            // message size, in megabytes; see checkAttachTotalSizeRule.
            args[0] = forumDO.getMessageSize();
            // When both rules fail, the two reasons are joined with " and " into one sentence.
            if (!reason.toString().isEmpty()) {
                reason.append(" and ");
            }
            reason.append(Localizer.getLocalizedApplicationString("error.total.size.exceeded",
                                                                   args, "discussion",
                                                                   configurationDO.getSystemDefaultLocale()));
        }

        // Any reason means rejection: the poster is emailed and PostRuleRejectException is thrown,
        // before the filters run and before anything is persisted.
        if (!reason.toString().isEmpty()) {
            ProjectDO projectDO = coreService.getProjectData(forumDO.getProjectId());
            // The list address takes the form listName-projectTitle at the email domain, and it is
            // shown to the poster as the list the post was addressed to.
            String listaddr = forumDO.getListName() + "-" + projectDO.getTitle() + "@" +
                configurationDO.getEmailFqdn();
            // The notice goes to the current user, not to posterId, so guest rejections go to the
            // guest account's username.
            sendRuleRejectPostMessage(postTitle, listaddr, userData,
                                      reason.toString());
            throw new PostRuleRejectException(reason.toString());
        }

        // Apply email filter settings
        applyMessageFilters(postTitle, message, mimeMessage);

        //If messageID is null, create a messageId
        if (messageId == null) {
            // A generated id is a fresh GUID followed by "@" and the configured email domain,
            // unique without a lookup.
            String messageIdSuffix = "@" + configurationDO.getEmailFqdn();
            messageId = GuidGenerator.newGuid() + messageIdSuffix;
        } else {
            //Check if message id already exists
            try {
                smLogger.debug("looking for post with message: "+ messageId + " and  forumId:" + forumId);
                // Supplied ids must be unique within the forum. If the lookup finds a post it
                // falls through to the throw; if not, NoResultException is swallowed and creation
                // continues. The InvalidMessageIdException is not caught by that handler.
                postRepo.findByMessageIdAndForumId(messageId,forumId);
                smLogger.error("found a post with message: "+ messageId + " and  forumId:" + forumId);
                throw new InvalidMessageIdException(messageId);
            } catch (NoResultException e) {
            }
        }

        //Create new Post Item
        Post postLocal;
        // Every failure while resolving the poster and persisting the post or item extension is
        // wrapped in SfSystemException below.
        try {
            //TODO: use enum
            String posterType;
            String userName = userData.getUsername();
            // If the post comes from the guest account, set the posterid
            // to an email address to be displayed.
            if ("nobody".equals(userName)) {
                // The "nobody" username marks the shared guest account; a supplied posterId,
                // typically the sender address of an incoming email, is kept, otherwise the guest
                // web-post address is used.
                if (posterId == null) {
                    posterId = getGuestEmailId();
                }
                posterType = "String";
            } else {
                // For registered users, any posterId passed in is replaced by the user's id, so
                // callers cannot post under another user's name.
                posterId = userData.getId();
                posterType = "SfUser";
            }
            // Stores the (possibly prefixed) title and links the new post to parentPost as its
            // reply target.
            postLocal = create(topicFolder, messageId, postTitle, message, parentPost, status, posterId, posterType);
            // If approved, set the posts as the last post
            if (status.equals("A")) {
                // Only approved posts become the topic's last post; a waiting post is set as last
                // post later, in approvePost.
                topicLocal.setLastPost(postLocal);
            }
        } catch (Exception e) {
            smLogger.error("Error creating Post Item.");
            // The original exception is kept as the cause; the log line carries no details.
            throw new SfSystemException(e);
        }

        // Archive the attachments
        try {
            // Web posts arrive without a MIME message, so one is built from the title, body,
            // stored attachment files and cc list, giving archiving a uniform input.
            if (mimeMessage == null) {
                mimeMessage = createMessage(postTitle, message, attachmentFiles, ccRecipients);
            }
            // Attachments are archived under the new post's key, so this must run after the post
            // has been persisted.
            mMimePartHelperLocal.archiveAttachments(mimeMessage, new PostKey(postLocal.getId()), attachmentFiles);
        } catch (NoSuchObjectException e) {
            // A missing object during archiving is reported as InvalidMessageIdException carrying
            // the original message text.
            throw new InvalidMessageIdException("Post not found:" +
                                                e.getMessage());
        }  catch (Exception e) {
            throw new SfSystemException(e);
        }

        // Converts the persisted entity to the PostDO returned to callers and used for the
        // summary, events and notifications.
        PostDO postData = getPostData(postLocal);

        // debug an information message
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Created Post Item " + postData.getPath().toStringItemPath());
        }


        // If approved, set the lastPost value in the item forum
        if (status.equals("A")) {
            try {
                // The forum summary is updated with the new post; the flag true and offset 0 are
                // the same values createInitialPost and approvePost pass, whereas deletePost
                // passes false.
                mForumHelperLocal.setForumSummary(postData, forumPath, true, 0);
            } catch (VersionMismatchException e) {
                // This should never happen
                throw new SfSystemException(e);
            } catch (NoSuchObjectException e) {
                // This should never happen
                throw new SfSystemException(e);
            }

            // Notify the monitoring layer
            ItemEvent.notifyCreate(postData);

        }
        else if (status.equals("W")) {
            // Send the approval email to the moderators
            sendPendingPostMessage(forumId, postData);
        }

        // Invalidate the caches
        cacheService.removeCachedObject("PostFeed", forumDO.getId().getGuid());

        
        // The PostFeed entry for this forum's GUID was removed just above, so the next
        // listFeedPosts call rebuilds the feed with this post if it is approved.
        return postData;
    }

 
    /**
     * Creates the first post of a new topic. It follows createPost with these differences: there
     * is no parent post, the forum id is passed in, a generated message id takes its domain from
     * the system email address, and the post always becomes the topic's last post whatever its
     * status.
     */
    public PostDO createInitialPost(String forumId, FolderPath topicPath,
                                    String posterId,
                                    String messageId, String postTitle,
                                    String message,
                                    StoredFileDO[] attachmentFiles,
                                    String ccRecipients,
                                    MimeMessage mimeMessage)
        throws InvalidMessageIdException, PostRuleRejectException,
        PostRejectContentException, PostRejectHeaderException, PermissionDeniedException{

        ConfigurationDO configurationDO = configurationHelperBean.getConfiguration();
        // Resolved first so the new post can be set as the topic's last post after creation.
        Topic topicLocal = getTopicLocal(topicPath);


        // Verify whether the post should be WAIT_LOCK or APPROVED
        FolderPath forumPath = topicPath.getParentFolderPath();
        // Forum data supplies the status rule, the size limit and the list address for rejection
        // notices.
        ForumDO forumDO = mForumHelperLocal.getForumData(forumPath);
        //TODO: use caching to make this little faster
        User userData = authService.getCurrentUserPOJO();
        // Same status rule as for replies: "A" for immediate publication, "W" when moderation
        // applies to this user.
        String status = mForumHelperLocal.getStatus(forumDO, userData);

        //check Attachment size rule and Total send
        // size rule
        try {
            // The project lookup for the rejection list address sits inside this try, so a missing
            // project surfaces as InvalidMessageIdException rather than NoSuchObjectException.
            Object args[] = new Object[1];
            StringBuilder reason = new StringBuilder();
            // Per-file size rule of the discussion application; a true result adds a localized
            // reason showing the configured maximum.
            if (attachmentService.checkAttachSizeRule(attachmentFiles, DiscussionApplication.getName())) {
                args[0] = configurationDO.getDiscussionMaxAttachmentSize();
                reason.append(Localizer.getLocalizedApplicationString("error.attach.file.exceeded", args, "discussion",
                                                                        configurationDO.getSystemDefaultLocale()));
            }
            // Total size of body plus attachments against the forum's message size, in megabytes.
            if (checkAttachTotalSizeRule(attachmentFiles, forumDO.getMessageSize(), message)) {
                args[0] = forumDO.getMessageSize();
                // Reasons here are separated by a line break, appended whenever the total rule
                // fails, even when no per-file reason came before it.
                reason.append("\n");
                reason.append(Localizer.getLocalizedApplicationString("error.total.size.exceeded", args, "discussion",
                                                                        configurationDO.getSystemDefaultLocale()));
            }
            // Any collected reason rejects the topic's first post: the poster is emailed and the
            // exception is thrown before anything is stored.
            if (!reason.toString().isEmpty()) {
                // The project title forms part of the list address shown in the rejection notice.
                ProjectDO projectDO = coreService.getProjectData(forumDO.getProjectId());
                String listaddr = forumDO.getListName() + "-" + projectDO.getTitle() + "@" +
                    configurationDO.getEmailFqdn();
                sendRuleRejectPostMessage(postTitle, listaddr, userData,
                                          reason.toString());
                // Thrown inside the try, but only NoSuchObjectException is caught below, so this
                // exception reaches the caller unchanged.
                throw new PostRuleRejectException(reason.toString());


            }
        } catch (NoSuchObjectException e) {
            // This should never happen since we have already got the forum data
            throw new InvalidMessageIdException("Project not found");
        }

        // Apply email filter settings
        applyMessageFilters(postTitle, message, mimeMessage);

        //If messageID is null, create a messageId
        if (messageId == null) {
            // Generated ids reuse the domain part of the configured system email: substring from
            // "@" keeps the "@" itself, so a system address name@domain yields the suffix @domain
            // after the GUID.
            String systemEmail = configurationDO.getSystemEmail();
            String messageIdSuffix = systemEmail.substring(systemEmail.indexOf("@"));
            messageId = GuidGenerator.newGuid() + messageIdSuffix;
        } else {
            //Check if message id already exists
            try {
                // A supplied message id that already exists in the forum rejects the post;
                // NoResultException means the id is unused and creation continues.
                postRepo.findByMessageIdAndForumId(messageId,forumId);
                //TODO: log an error message, message exists
                throw new InvalidMessageIdException(messageId);
            } catch (NoResultException e) {
            }
        }

        //Create new Post Item
        Post postLocal=null;
        try {
              String posterType = null;
            //TODO: need a constants class or enum
            String userName = userData.getUsername();
            // If the post comes from the guest account, set the posterid
            // to an email address to be displayed.
            if ("nobody".equals(userName)) {
                // Guest account: keep the supplied sender address as poster id, or fall back to
                // the web-post address.
                if (posterId == null) {
                    posterId = getGuestEmailId();
                }
                posterType = "String";
            } else {

            // Registered users are always recorded by their own user id, overriding any posterId
            // argument.
            posterId = userData.getId();
            posterType = "SfUser"  ;
            }

            // The topic folder handle becomes the parent of the new post's item extension.
            IFolder topicFolder = coreService.getFolderHandle(topicPath);

            // set the posts as the last post
            postLocal = create(topicFolder, messageId, postTitle, message, null, status, posterId, posterType);
            // Unlike createPost, the first post is made the topic's last post even while it waits
            // for moderation.
            topicLocal.setLastPost(postLocal);

        } catch (Exception e) {
            smLogger.error("Error creating Post Item.");
            throw new SfSystemException(e);
        }

        // Archive the attachments
        try {
            // Web-created topics have no incoming MIME message, so one is built so that
            // attachments can be archived the same way as for email posts.
            if (mimeMessage == null) {
                mimeMessage = createMessage(postTitle, message, attachmentFiles, ccRecipients);
            }
            // Archiving needs the persisted post's id, which is why it follows creation.
            mMimePartHelperLocal.archiveAttachments(mimeMessage, new PostKey(postLocal.getId()), attachmentFiles);
        } catch (NoSuchObjectException e) {
            throw new InvalidMessageIdException("Post not found:" +
                                                e.getMessage());
        } catch (Exception e) {
            throw new SfSystemException(e);
        }

        // PostDO of the stored post, used for the summary update, the create event, the moderator
        // email and the return value.
        PostDO postData = getPostData(postLocal);

        // debug an information message
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Created Initial Post Item " + postData.getPath().toStringItemPath());
        }

        // Approved first posts update the forum summary and fire a create event; waiting ones
        // notify the moderators instead.
        if (status.equals("A")) {
            try {
                // Arguments match those used by createPost for a new approved post.
                mForumHelperLocal.setForumSummary(postData, forumPath, true, 0);
            } catch (VersionMismatchException e) {
                // This should never happen
                throw new SfSystemException(e);
            } catch (NoSuchObjectException e) {
                // This should never happen
                throw new SfSystemException(e);
            }

            // Notify the monitoring layer
            ItemEvent.notifyCreate(postData);
        } else if (status.equals("W")) {
            // Send the approval email to the moderators
            sendPendingPostMessage(forumId, postData);
        }

        // Invalidate the caches
        cacheService.removeCachedObject("PostFeed", forumDO.getId().getGuid());


        // The forum's PostFeed cache entry has already been cleared above.
        return postData;
    }

    /**
     * Overwrites the stored message id of an existing post so it matches the id of the email that
     * carried it; throws NoSuchObjectException when the key resolves to no post.
     */
    public void setPostMessageId(PostKey postKey, String messageId)
        throws NoSuchObjectException {


        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Setting post message id to match email message id.  PostId: " +
                        postKey.getGuid() + ", Message Id: " + messageId);
        }
        Post postLocal = getPostLocal(postKey);
        postLocal.setMessageId(messageId);

    }
    

    /**
     * Prepends a moderation comment to the post's content, keeping the original text below a
     * separator line.
     */
    public void setPostComment(PostKey postKey, String postComment)
        throws NoSuchObjectException {

        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Setting post comment during moderation.  PostId: " +
                        postKey.getGuid() + "comment:" + postComment);
        }
        ConfigurationDO configuration = configurationHelperBean.getConfiguration();
        Post postLocal = getPostLocal(postKey);
        // The prefix label is localized with the system default locale, not the moderator's or the
        // poster's locale.
        String commentPrefixText = Localizer.getLocalizedApplicationString("moderatedPost.comment.prefix",
                                                                   "discussion",
                                                                   configuration.getSystemDefaultLocale());
        // With prefix P, comment "spam" and content "Hi", the content becomes P, a line break,
        // "spam", a space and a line break, "------", a line break, then "Hi"; repeated calls
        // stack comments on top.
        postLocal.setContent(commentPrefixText + "\n" + postComment + " \n------\n" +
                             postLocal.getContent());
    }

    /**
     * Looks up a post by its email message id within one forum, the same scope that createPost
     * uses to reject duplicate ids.
     */
    public PostDO getPostDataFromMessageId(String messageId, String forumId)
        throws NoSuchObjectException {
        try {
            // The repository signals absence with NoResultException, which is turned into the
            // checked NoSuchObjectException naming both ids.
            Post postLocal = postRepo.findByMessageIdAndForumId(messageId,forumId);
            return getPostData(postLocal);
        } catch (NoResultException e) {
            throw new NoSuchObjectException("messageId = " + messageId + " ;forumId=" + forumId);
        }
    }

    /**
     * Resolves an item path to post data; a path whose key has no post surfaces as the unchecked
     * InvalidPathException carrying the path.
     */
    public PostDO getPostData(ItemPath postPath) {
        // The cast assumes the path points at a post item; a path to another item type fails here
        // with ClassCastException.
        PostKey postKey = (PostKey) coreService.getItemKey(postPath);
        try {
            return getPostData(postKey);
        } catch (NoSuchObjectException e) {
            throw new InvalidPathException(postPath, e);
        }
    }

    /**
     * Flat, date-ordered posts of one topic from public forums only; the folder handle lookup runs
     * just to validate the topic path before the query is built.
     */
    public PostList listPosts(FolderPath topicPath, Filter filter,
                              boolean isModerator)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        // Make sure the TopicPath is valid to throw errors
        coreService.getFolderHandle(topicPath);

        // isPrivate false restricts the result to topics of non-private forums.
        return getPostList(topicPath, filter, isModerator, false);
    }

    /**
     * Same as the three-argument variant, but the caller chooses between private and public
     * forums.
     */
    public PostList listPosts(FolderPath topicPath, Filter filter,
                              boolean isModerator, boolean isPrivate)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        // Make sure the TopicPath is valid to throw errors
        coreService.getFolderHandle(topicPath);

        return getPostList(topicPath, filter, isModerator, isPrivate);
    }

    /**
     * Posts of one topic in thread order: the query is ordered by reply path, then regrouped by
     * getSortedByReplyToList.
     */
    public PostList listThreadedPosts(FolderPath topicPath, Filter filter,
                                      boolean isModerator)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        // Make sure the TopicPath is valid to throw errors
        coreService.getFolderHandle(topicPath);

        // Public forums only; deleted posts are included so they can be shown as "Post Deleted"
        // placeholders in the thread.
        return getThreadedPostList(topicPath, filter, isModerator, false);
    }

    /**
     * Threaded listing with an explicit private or public forum choice; the folder handle call
     * still validates the path first.
     */
    public PostList listThreadedPosts(FolderPath topicPath, Filter filter,
                                      boolean isModerator, boolean isPrivate)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        // Make sure the TopicPath is valid to throw errors
        coreService.getFolderHandle(topicPath);

        return getThreadedPostList(topicPath, filter, isModerator, isPrivate);
    }

    /**
     * Project-wide listing, with the permission check on, deleted posts excluded and public forums
     * only.
     */
    public PostList listPosts(ProjectPath projectPath, Filter filter,
                              boolean orderByReplyPath, boolean recursive,
                              boolean onlyApprovedPosts)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        // The last three flags are isPrivate false, addPermissionCheck true and includeDeletedPost
        // false.
        return getPostList(projectPath, filter, orderByReplyPath, recursive,
                           onlyApprovedPosts, false, true, false);
    }

    /**
     * Project-wide listing for either private or public forums, with the permission check on and
     * deleted posts excluded.
     */
    public PostList listPosts(ProjectPath projectPath, Filter filter,
                              boolean orderByReplyPath, boolean recursive,
                              boolean onlyApprovedPosts, boolean isPrivate)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        return getPostList(projectPath, filter, orderByReplyPath, recursive,
                           onlyApprovedPosts, isPrivate, true, false);
    }

    /**
     * Returns at most two approved, non-deleted posts from undeleted topics across the whole forum
     * that contains the given topic, not just that topic. deletePost uses them to find the post
     * that replaces a deleted one in the forum summary.
     */
    public PostList listLast2Posts(FolderPath topicPath)
                throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        Query query = new Query();
        PostFields postFields = new PostFields();
        ForumFields forumFields = new ForumFields();

        // Members become query fields under the given aliases; only those passed to addSelect
        // appear in the result rows.
        FieldElement id = query.addMember(postFields.id(), "id");
        query.addMember(postFields.extensionItem().createdBy().id(),
                        "createdById");
        FieldElement createdByUsername = query.addMember(postFields.extensionItem().
                                                         createdBy().username(),
                                                         "createdByUserName");
        FieldElement createdByFullname = query.addMember(postFields.extensionItem().
                                                         createdBy().fullName(),
                                                         "createdByFullName");
        FieldElement createdDate = query.addMember(postFields.extensionItem().
                                                   dateCreated(),
                                                   "createdDate");
        query.addMember(postFields.extensionItem().folder().project().path(),
                        "projectPathString");
        // Restricts to the topic's project by matching the project path string.
        query.addWhere(new EqualityClause(query.getFieldElement("projectPathString"),
                                          EqualityClause.EQUALS,
                                          topicPath.getProjectPathString()));
        query.addMember(postFields.extensionItem().folder().parentFolder().
                        path(),
                        "forumPathString");
        // Scopes to the parent forum's folder path, so posts from every topic in that forum are
        // candidates.
        query.addWhere(new EqualityClause(query.getFieldElement("forumPathString"),
                                          EqualityClause.EQUALS,
                                          topicPath.getParentFolderPath().
                                          getFolderPathString()));
        FieldElement topicDeleted = query.addMember(postFields.extensionItem().
                                                    folder().deleted(),
                                                    "topicDeleted");
        // Posts inside a deleted topic are excluded even when the post row itself is not marked
        // deleted.
        query.addWhere(new EqualityClause(topicDeleted, EqualityClause.EQUALS,
                                          QueryConstants.BOOLEAN_FALSE));
        FieldElement postStatus = query.addMember(postFields.status(), "status");
        // Only approved posts count, so pending posts never become the forum's last post here.
        query.addWhere(new EqualityClause(postStatus, EqualityClause.EQUALS,
                                          "A"));
        FieldElement deleted = query.addMember(postFields.extensionItem().deleted(),
                                                   "deleted");
        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS,
                                          QueryConstants.BOOLEAN_FALSE));

        // The selected columns (id, username, full name and created date) are what
        // getTheSecondLastPost reads from each PostRow.
        query.addSelect(id);
        query.addSelect(createdByUsername);
        query.addSelect(createdByFullname);
        query.addSelect(createdDate);

        // Primary order is created date with flag 1, and ties are broken by id with flag 0, so the
        // two returned rows are deterministic.
        query.addOrderByColumn(createdDate, 1);
        query.addOrderByColumn(id, 0);
        // Two rows suffice: if the post being deleted is one of them, the other is its
        // replacement.
        query.setLimit(2);
        return (PostList) query.execute(new PostList());
    }

    /**
     * Project-wide listing for copying: no permission check, and deleted posts are included.
     */
    public PostList listPostsToCopy(ProjectPath projectPath, Filter filter,
                              boolean orderByReplyPath, boolean recursive,
                              boolean onlyApprovedPosts, boolean isPrivate)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        return getPostList(projectPath, filter, orderByReplyPath, recursive,
                           onlyApprovedPosts, isPrivate, false, true);
    }

    /**
     * Returns the forum's feed from the cache when present. The key is only the forum id, so a
     * cached list is returned regardless of the filter and numRows of the current call, until one
     * of the invalidating methods removes it.
     */
    public PostList listFeedPosts(ProjectPath projectPath, String forumId,
                                  Filter filter, int numRows)
        throws SearchQuerySyntaxException, RBACPermissionDeniedException {
        // First check the cache
        PostList postList =
            (PostList) cacheService.getCachedObject("PostFeed", forumId);

        // Cache miss: the query runs with this call's filter and row count, and its result is
        // stored for later callers.
        if (postList == null) {
            postList = getFeedPosts(projectPath, forumId, filter, numRows);
            // The key here is the forumId argument; the invalidating methods use the forum's GUID,
            // so both must be the same string for invalidation to reach this entry.
            cacheService.putCachedObject("PostFeed", forumId, postList);
        }

        return postList;
    }

    /**
     * Lists the forum's posts waiting for moderation ("W"), ordered by creation date and then id,
     * with a view permission check based on whether the forum is private.
     */
    public PostList listApprovalMails(ProjectPath projectPath, String forumId,
                          Filter filter)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        return getPendingPostList(projectPath, forumId, filter);
    }
    

    /**
     * Moves a waiting post to approved. It updates the topic's last post and the forum summary,
     * sets up topic monitoring when this is the topic's only post, fires a create event, clears
     * the feed cache and records recent access for the post's creator.
     */
    public void approvePost(ItemPath postPath)
        throws InvalidPostApprovalException {

        // Local lookup of a different user service, used only to turn the creator's username into
        // a key for the recent-access update.
        com.galroto.ctf.common.services.user.UserService userService =
            NewServiceLookupUtil.getInstance().getNewUserService();

        try {
            // Get the POJOs to work with
            PostDO postDO = getPostData(postPath);
            // The entity is needed to persist the status change; postDO carries the in-memory copy
            // used for the summary and the event.
            Post post = getPostLocal((PostKey) postDO.getId());
            PostKey postKey =
                (PostKey) coreService.getItemKey(postPath);
            // The item handle is where the last-modified date is set, since post and item are
            // separate records.
            Item postItemLocal = (Item) coreService.getItemHandle(postKey);


            // Ensure that the post item is in the correct state to 
            // approve
            if (!postDO.getStatus().equals("W")) {
                // Only waiting posts can be approved; approving an approved or other post throws
                // with the post's GUID.
                throw new InvalidPostApprovalException(postDO.getId().getGuid());
            }

            // Approve it on both the post item, the thread

            postDO.setStatus("A");
            // The status is updated on both the DO and the entity so the summary and event below
            // see "A" without reloading.
            Calendar now = Calendar.getInstance();
            postItemLocal.setDateLastModified(now.getTime());
            post.setStatus("A");

            // Set the last post on the topic pojo
            FolderPath topicPath = postDO.getPath().getFolderPath();
            Topic topicLocal = getTopicLocal(topicPath);

            // If there are no other posts (other than this one), this is the first post for this topic.
            TopicDO topicData = getTopicData(topicPath);
            // Other non-deleted posts of the topic, of any status, excluding this one; null means
            // this is the topic's only post.
            List postInfoList = getLastPostInfo(topicPath, (PostKey)postDO.getId());

            FolderPath forumPath = topicPath.getParentFolderPath();
            // Forum data is needed only for the cache key invalidated after approval.
            ForumDO forumDO = discussionService.getForumData(forumPath);

            // Update the last post and, for the first post, monitor the topic
            if (postInfoList == null) {
                // Sole post: it becomes the last post, and the topic creator is subscribed to the
                // topic.
                topicLocal.setLastPost(post);
                if ("nobody".equals(topicData.getCreatedBy())) {
                    // Guest-created topics subscribe the poster's address (posterId) as a guest
                    // subscription, passing 1 and "A".
                    monitoringService.createGuestMonitoringSubscription(topicPath,
                                                            topicData.getId(),
                                                            postDO.getPosterId(),
                                                            1,
                                                            "A");
                } else {
                // Registered creators get a normal subscription on the topic, stored under the
                // creator recorded on the topic data.
                monitoringService.createMonitoringSubscription(topicPath,
                                               topicData.getId(),
                                               topicData.getCreatedBy());
                }
            } else {
                //setting the last post info
                PostKey lastPostId = new PostKey(topicLocal.getLastPost().getId());
                // Loads the topic's current last post to compare creation times.
                PostDO currentLastPost = getPostData(lastPostId);
                // An older post approved late does not displace a newer last post; only a strictly
                // later creation date replaces it.
                if (postDO.getCreatedDate().after(currentLastPost.getCreatedDate())) {
                    topicLocal.setLastPost(post);
                }

            }

            try {
                // Here the forum summary goes through discussionService rather than the forum
                // helper, with the same flag true and offset 0 as post creation.
                discussionService.setForumSummary(postDO, forumPath, true, 0);
            } catch (VersionMismatchException e) {
                // This should never happen
                throw new SfSystemException(e);
            } catch (NoSuchObjectException e) {
                // This should never happen
                throw new SfSystemException(e);
            } catch (PermissionDeniedException e) {
                // This should never happen
                throw new SfSystemException(e);
            }

            // Notify the monitoring service with a create
            ItemEvent.notifyCreate(postDO);

            // Invalidate the caches
            cacheService.removeCachedObject("PostFeed",
                                            forumDO.getId().getGuid());

            // Make sure that recent access is updated
            auditService.updateRecentAccess(new UserKey(userService.getUserKey(postDO.getCreatedBy())), postDO.getId());
        } catch (NoSuchObjectException e) {
            // Every checked failure during approval is rethrown as SfSystemException;
            // InvalidPostApprovalException is the only checked exception that reaches the caller.
            throw new SfSystemException(e);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        } catch (PermissionDeniedException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Rejects a waiting post: the poster is emailed with the comment, then the post is removed, or
     * the whole topic when no other non-deleted post exists in it.
     */
    public void rejectPostWithComment(ItemPath postPath, String comment)
        throws InvalidPostApprovalException {

        try {
            // Get the POJO to work with
            PostDO postData = getPostData(postPath);
            Post postLocal = getPostLocal((PostKey) postData.getId());

            // Ensure that the item is in the correct state to drop
            if (!postData.getStatus().equals("W")) {
                // Only waiting posts can be rejected; other statuses throw with the post's GUID
                // before any email or deletion.
                throw new InvalidPostApprovalException(postData.getId().getGuid());
            }


            // Set the last post on the topic pojo
            FolderPath topicPath = postData.getPath().getFolderPath();
            Topic topicLocal = getTopicLocal(topicPath);

            // Null when the topic holds no other non-deleted post, in which case the topic would
            // be left empty.
            List postInfoList = getLastPostInfo(topicPath, (PostKey)postData.getId());

            // Sent before removal, while the post's data and creator can still be resolved for the
            // template.
            sendRejectPostMessage(comment, postData);

            if (postInfoList == null) {
                FolderKey topicFolderKey = coreService.getFolderKey(topicPath);
                // Removes the topic's one remaining post, its subscriptions and the topic folder
                // under a parent-folder lock, then the topic entity below.
                removeTopic(topicPath);
                // The topic entity is removed separately because removeTopic deletes only the core
                // folder and its item.
                topicRepo.remove(topicLocal);
            } else {
                // Other posts remain, so only this post, its subscriptions and its item are
                // removed.
                removePost(postPath);
            }
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }


    /**
     * Sends the reject notification for a post without changing or deleting it.
     */
    public void sendRejectMessage(ItemPath postPath, String comment) {

        // Get the POJO to work with
        PostDO postData = getPostData(postPath);

        sendRejectPostMessage(comment, postData);
    }

    /**
     * Returns true when the body plus all attachments exceed messageSize megabytes. A messageSize
     * of 0 or below disables the rule, and a null attachment array counts as no attachments.
     */
    public boolean checkAttachTotalSizeRule(StoredFileDO[] attachmentFiles,
                                            int messageSize, String message) {
        boolean attachExceeded = false;
        if (messageSize > 0) {
            double denom = 1024 * 1024;
            // Body size uses the platform default charset's byte length, divided by 1048576 to get
            // megabytes.
            double totalSizeInMB = message.getBytes().length / denom;
            if (attachmentFiles != null) {
                long fileSize = 0;
                for (int i = 0; i < attachmentFiles.length; i++) {
                    StoredFileDO storedFile = attachmentFiles[i];
                    fileSize += storedFile.getFileSize();
                }
                // Example: a 2 MB limit with a 1 KB body and attachments of 1.5 MB and 0.6 MB
                // totals about 2.1 MB, so the rule fails.
                double fileSizeInMB = fileSize / denom;
                totalSizeInMB += fileSizeInMB;
            }
            // Strictly greater: a total of exactly messageSize megabytes is still accepted.
            if (totalSizeInMB > messageSize) {
                attachExceeded = true;
            }
        }

        return attachExceeded;
    }

    /**
     * Runs before a post item is deleted. If the post is its topic's last post, another post of
     * the topic is made last post, then a delete event is fired with the project-deletion context
     * flag.
     */
    public void prepareForDeletePost(IItem post, boolean projectDeleteContext) {
        ItemPath postPath = coreService.getItemPath(post);
        try {
            PostDO postData = getPostData(postPath);
          
            IFolder folder = coreService.getFolderHandle(post);
            Topic topicLocal = null;
            try {
                // The topic entity is looked up by the folder's GUID; a missing topic is a system
                // error.
                topicLocal = topicRepo.find(coreService.getFolderKey(folder).getGuid());
            } catch (NoResultException e) {
                throw new SfSystemException(e);
            }
    
            // A topic without a last post needs no repair.
            if ((topicLocal.getLastPost() != null)) {
                PostKey lastPostId = new PostKey(topicLocal.getLastPost().getId());
                // Only the topic's current last post needs replacing; deleting any other post
                // leaves the pointer valid.
                if (lastPostId != null && lastPostId.equals(postData.getId())) {
                    // Other non-deleted posts of the topic, excluding the one being deleted, in
                    // createdDate-then-id order.
                    List lastPostInfoList = getLastPostInfo(coreService.getFolderPath(folder),
                                                            (PostKey) postData.getId());
                    if (lastPostInfoList != null && lastPostInfoList.size() > 0) {
                        // Each row is an Object array in select order, so index 0 is the post id
                        // used as the replacement's key.
                        Object[] lastPostInfo = (Object[]) lastPostInfoList.get(0);
                        if (lastPostInfo != null) {
                            try {
                                Post lastPostLocal =
                                    getPostLocal((PostKey) lastPostInfo[0]);
                                // The first row of the list becomes the new last post. If no other
                                // post exists, the pointer keeps referring to the deleted post.
                                topicLocal.setLastPost(lastPostLocal);
                            } catch (NoSuchObjectException e) {
                                // This should never happen since
                                // lastPostInfo is calculated from existing
                                // ones
                                throw new SfSystemException(e);
                            }
                        }
                    }
                }
            }
            // Fired after the last-post repair so listeners see the topic already pointing at a
            // remaining post.
            ItemEvent.notifyDelete(postData, projectDeleteContext);
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        }
    }


    /**
     * Builds the flat listing for one topic: the shared post query, narrowed to the topic's
     * project and folder path, plus the caller's filter.
     */
    private PostList getPostList(FolderPath topicPath, Filter filter,
                                 boolean isModerator, boolean isPrivate)
        throws RBACPermissionDeniedException,
                SearchQuerySyntaxException {
        ProjectPath[] projectPaths = new ProjectPath[1];
        projectPaths[0] = topicPath.getProjectPath();
        // Flags: no reply-path order, deleted posts excluded, moderator visibility as given, not
        // only approved, and the chosen forum privacy.
        Query query =
            getPostListQuery(projectPaths, false, false, isModerator, false, isPrivate);

        // Both path clauses together pin the result to exactly this topic.
        query.addWhere(new EqualityClause(query.getFieldElement("projectPathString"),
                                          EqualityClause.EQUALS,
                                          topicPath.getProjectPathString()));
        query.addWhere(new EqualityClause(query.getFieldElement("folderPathString"),
                                          EqualityClause.EQUALS,
                                          topicPath.getFolderPathString()));

        if (filter != null) {
            query.addFilter(filter);
        }

        PostList resultList = (PostList) query.execute(new PostList());

        return resultList;
    }

    /**
     * Like the flat topic listing, but ordered by reply path with deleted posts kept, then
     * regrouped into thread order.
     */
    private PostList getThreadedPostList(FolderPath topicPath, Filter filter,
                                         boolean isModerator, boolean isPrivate)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        ProjectPath[] projectPaths = new ProjectPath[1];
        projectPaths[0] = topicPath.getProjectPath();
        // Deleted posts are included so the thread structure stays intact; getSortedByReplyToList
        // blanks their content.
        Query query = getPostListQuery(projectPaths, true, true, isModerator, false, isPrivate);

        query.addWhere(new EqualityClause(query.getFieldElement("projectPathString"),
                                          EqualityClause.EQUALS,
                                          topicPath.getProjectPathString()));
        query.addWhere(new EqualityClause(query.getFieldElement("folderPathString"),
                                          EqualityClause.EQUALS,
                                          topicPath.getFolderPathString()));
        if (filter != null) {
            query.addFilter(filter);
        }

        PostList postList = (PostList) query.execute(new PostList());

        // Reply-path order is turned into a tree walk in which each direct reply to the first post
        // is followed by its own subtree.
        return getSortedByReplyToList(postList);
    }

    /**
     * Method traverses through a PostList, and returns sorted PostList.
     *
     */
    private PostList getSortedByReplyToList(PostList originalList) {
        // A null list passes through as null.
        if (originalList == null) {
            return null;
        } else if (originalList.size() < 3) {
            // sort has to occur if there are at least 3 items existing
            for (int i = 1; i < originalList.size(); i++) {
                // Lists of one or two rows are returned as given, only replacing the content of
                // deleted rows after the first with "Post Deleted".
                PostRow postRow = (PostRow) originalList.get(i);
                if (postRow.getDeleted()) {
                    postRow.setContent("Post Deleted");
                }
            }
            return originalList;
        }

        // Row 0 is the thread root; rows that reply directly to it start new chunks holding each
        // reply and its descendants.
        PostRow topPostRow = (PostRow) originalList.get(0);
        // GUID of the root, compared against each row's reply-to GUID to detect the start of a new
        // chunk.
        String commonReplyTo = topPostRow.getId().getGuid();
        // Index in originalList of the row that opened the current chunk; that row's key labels
        // the chunk in childListMap.
        int chunkStart = 1;
        // Maps each chunk's first PostKey to the recursively sorted chunk, so the chunks can be
        // emitted in key order afterwards.
        HashMap childListMap = new HashMap();
        PostList chunkList = new PostList();

        // Assumes the input keeps each reply's descendants contiguous after it, as the reply-path
        // ordering of the threaded query provides.
        for (int i = 1; i < originalList.size(); i++) {
            PostRow postRow = (PostRow) originalList.get(i);
            if (postRow.getDeleted()) {
                postRow.setContent("Post Deleted");
            }
            // Example: rows [P, A replying to P, A1 replying to A, B replying to P]. At B the
            // chunk [A, A1] is stored under A's key and a new chunk starts at B.
            if (i > 1 && postRow.getReplyToId().getGuid().equals(commonReplyTo)) {
                childListMap.put(((PostRow) originalList.get(chunkStart)).getId(),
                                 getSortedByReplyToList(chunkList));
                // The new chunk starts at the current row, which is added to it below.
                chunkStart = i;
                chunkList = new PostList();
            }
            // The last row closes the final chunk: in the example, [B] is stored under B's key,
            // and the loop ends before the add below runs.
            if (i == originalList.size() - 1) {
                chunkList.add(postRow);
                // Each chunk is sorted recursively with its first row as root; a two-row chunk
                // such as [A, A1] comes back unchanged.
                childListMap.put(((PostRow) originalList.get(chunkStart)).getId(),
                                 getSortedByReplyToList(chunkList));
                break;
            }
            chunkList.add(postRow);
        }

        // The result begins with the root, followed by every chunk.
        PostList resultList = new PostList();
        resultList.add(topPostRow);

        // Orders chunks by the PostKey's own compareTo, not by position in the input, so sibling
        // order follows key order.
        Comparator postKeyComparator = new Comparator() {
                public int compare(Object o1, Object o2) {
                    return ((PostKey) o1).compareTo(o2);
                }
            };
        // The keys are copied into an array so they can be sorted, since the key set of a HashMap
        // has no defined order.
        PostKey[] postKeys = (PostKey[]) childListMap.keySet().toArray(new PostKey[0]);
        Arrays.sort(postKeys, postKeyComparator);

        // Chunks are appended whole, so each reply is immediately followed by its subtree; for the
        // example, P, A, A1, B if A's key sorts before B's.
        for (int i = 0; i < postKeys.length; i++) {
            PostKey postKey = postKeys[i];
            resultList.addAll((PostList) childListMap.get(postKey));
        }

        return resultList;
    }

    /**
     * General project listing. The project paths come from the filter and project, and the project
     * condition either includes subprojects (recursive) or matches the project alone.
     */
    private PostList getPostList(ProjectPath projectPath, Filter filter,
                                 boolean orderByReplyPath, boolean recursive,
                                 boolean onlyApprovedPosts,
                                 boolean isPrivate, boolean addPermissionCheck,
                                 boolean includeDeletedPost)
        throws RBACPermissionDeniedException,
                SearchQuerySyntaxException {

        // The filter may select projects other than the given one; these paths feed the permission
        // check.
        ProjectPath[] projectPaths = QueryUtils.getProjectPathsSelected(filter, projectPath);
        // Unlike the topic listings, moderator visibility is always off here, so waiting posts
        // appear only for their own creator unless onlyApprovedPosts hides them altogether.
        Query query =
            getPostListQuery(projectPaths, orderByReplyPath, includeDeletedPost, false, onlyApprovedPosts, isPrivate,
                             addPermissionCheck);

        // Matches the project path string exactly or as a subproject prefix, depending on
        // recursive.
        query.addProjectOrSubprojectCondition("projectPathString",
                                              projectPath.getProjectPathString(),
                                              recursive, false);

        if (filter != null) {
            // Filters carrying RBAC parameters get the forum path member added first, so that
            // field already exists when addFilter applies the filter.
            if (((Object) filter instanceof FilterCombiner) && ((FilterCombiner) (Object) filter).hasRBACParameters()) {
                PostFields postFields = new PostFields();
                query.addMember(postFields.extensionItem().folder().parentFolder().path(),
                                "forumPathString");
            }
            // The caller's filter is added after all structural clauses.
            query.addFilter(filter);
        }
        PostList resultList = (PostList) query.execute(new PostList());

        return resultList;
    }

    /**
     * Builds the feed: approved, non-deleted posts of non-deleted topics in one forum,
     * newest-first ordering flag on created date, with a view permission check chosen by the
     * forum's privacy, capped at numRows rows.
     */
    private PostList getFeedPosts(ProjectPath projectPath, String forumId, Filter filter, int numRows)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {

        Query query = new Query();
        PostFields postFields = new PostFields();
        FieldElement id = query.addMember(postFields.id(), "id");
        FieldElement title = query.addMember(postFields.extensionItem().title(),
                                             "title");
        FieldElement content = query.addMember(postFields.content(),
                                               "content");
        FieldElement createdByFullname = query.addMember(postFields.extensionItem().
                                                         createdBy().fullName(),
                                                         "createdByFullName");
        FieldElement createdDate = query.addMember(postFields.extensionItem().dateCreated(),
                                                   "createdDate");
        FieldElement projectPathString =
            query.addMember(postFields.extensionItem().folder().project().path(),
                            "projectPathString");
        FieldElement deleted = query.addMember(postFields.extensionItem().
                                                   deleted(),
                                                   "deleted");
        FieldElement topicDeleted = query.addMember(postFields.extensionItem().
                                                    folder().deleted(),
                                                    "topicDeleted");
        FieldElement postStatus = query.addMember(postFields.status(),
                                                  "status");
        FieldElement forumID = query.addMember(postFields.extensionItem().folder().parentFolder().id(),
                                                    "forumId");
        // The feed is scoped by the forum folder's id, the parent of each post's topic folder.
        query.addWhere(new EqualityClause(forumID, EqualityClause.EQUALS, forumId));
        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS,
                                          QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(postStatus, EqualityClause.EQUALS,
                                          "A"));
        query.addWhere(new EqualityClause(topicDeleted, EqualityClause.EQUALS,
                                          QueryConstants.BOOLEAN_FALSE));

        query.addSelect(id);
        query.addSelect(title);
        query.addSelect(content);
        query.addSelect(createdByFullname);
        query.addSelect(createdDate);
        query.addSelect(deleted);
        query.addSelect(postStatus);

        // Created date with flag 1 is the only ordering, with no id tie-break.
        query.addOrderByColumn(createdDate, 1);

        if (filter != null) {
            query.addFilter(filter);
        }

        ForumDO forumData = null;
        try {
            // Forum data is loaded from the forum id only to decide which permission operation
            // applies; a missing forum is a system error.
            FolderKey forumKey = coreService.getFolderKey(forumId);
            Folder folder = (Folder) coreService.getFolderHandle(forumKey);
            forumData = mForumHelperLocal.getForumData(coreService.getFolderPath(folder));
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        // Private forums require the private-post view permission; others require the plain view
        // permission.
        if (forumData.getPrivateForum()) {
            accessControlService.addPermissionCheckToQuery(query, postFields,
                                                     projectPathString,
                                                     projectPath,
                                                     PostType.CATEGORY_VIEW.VIEW_PRIVATE_POST);
        } else {
            accessControlService.addPermissionCheckToQuery(query, postFields,
                                                     projectPathString,
                                                     projectPath,
                                                     PostType.CATEGORY_VIEW.VIEW);
        }

        // Row range 0 to numRows - 1; for numRows 10 the bounds passed are 0 and 9.
        PostList resultList = (PostList) query.execute(new PostList(), 0, numRows - 1);

        return resultList;
    }

    /**
     * Runs the pending-post query as built, with no further narrowing.
     */
    private PostList getPendingPostList(ProjectPath projectPath, String forumId,
                                 Filter filter)
        throws RBACPermissionDeniedException,
                SearchQuerySyntaxException {

        Query query = getPendingPostListQuery(projectPath, forumId, filter);
        return (PostList) query.execute(new PostList());
    }

    /**
     * Query for waiting posts of one forum within non-deleted topics, with a permission check on
     * the given project. Deleted posts are not filtered out; their deleted flag is only selected.
     */
    private Query getPendingPostListQuery(ProjectPath projectPath, String fromForumId, Filter filter)
            throws RBACPermissionDeniedException,
             SearchQuerySyntaxException {

        Query query = new Query();
        PostFields postFields = new PostFields();
        FieldElement id = query.addMember(postFields.id(), "id");
        FieldElement title = query.addMember(postFields.extensionItem().title(),
                                             "title");
        FieldElement content = query.addMember(postFields.content(),
                                               "content");
        FieldElement status = query.addMember(postFields.status(), "status");
        FieldElement posterId = query.addMember(postFields.posterId(), "posterId");

        FieldElement createdByUsername = query.addMember(postFields.extensionItem().
                                                         createdBy().username(),
                                                         "createdByUserName");
        FieldElement createdByFullname = query.addMember(postFields.extensionItem().
                                                         createdBy().fullName(),
                                                         "createdByFullName");
        FieldElement createdDate = query.addMember(postFields.extensionItem().
                                                   dateCreated(), "createdDate");
        FieldElement replyPath = query.addMember(postFields.replyPath(),
                                                 "replyPath");
        FieldElement projectTitle = query.addMember(postFields.extensionItem().folder().project().title(),
                                                    "projectTitle");
        FieldElement projectId = query.addMember(postFields.extensionItem().folder().project().id(),
                                                 "projectId");
        FieldElement forumTitle = query.addMember(postFields.extensionItem().folder().parentFolder().title(),
                                                  "forumTitle");
        FieldElement forumId = query.addMember(postFields.extensionItem().folder().parentFolder().id(),
                                               "forumId");

        FieldElement topicTitle = query.addMember(postFields.extensionItem().folder().title(),
                                                  "topicTitle");
        FieldElement topicId = query.addMember(postFields.extensionItem().folder().id(),
                                               "topicId");

        FieldElement projectPathString = query.addMember(postFields.extensionItem().folder().project().path(),
                                                         "projectPathString");
        FieldElement folderPathString =  query.addMember(postFields.extensionItem().folder().path(),
                                                         "folderPathString");

        FieldElement name = query.addMember(postFields.extensionItem().name(),
                                            "name");
        FieldElement deleted = query.addMember(postFields.extensionItem().
                                               deleted(),
                                               "deleted");
        FieldElement topicDeleted = query.addMember(postFields.extensionItem().
                                                    folder().deleted(),
                                                    "topicDeleted");


        query.addSelect(id);
        query.addSelect(name);
        query.addSelect(projectPathString);
        query.addSelect(projectTitle);
        query.addSelect(projectId);
        query.addSelect(forumTitle);
        query.addSelect(forumId);
        query.addSelect(topicTitle);
        query.addSelect(topicId);
        query.addSelect(folderPathString);
        query.addSelect(title);
        query.addSelect(content);
        query.addSelect(status);
        query.addSelect(replyPath);
        query.addSelect(posterId);
        query.addSelect(createdByUsername);
        query.addSelect(createdByFullname);
        query.addSelect(createdDate);
        query.addSelect(deleted);

        // Posts of deleted topics are hidden even while they still wait for moderation.
        query.addWhere(new EqualityClause(topicDeleted, EqualityClause.EQUALS,
                                          QueryConstants.BOOLEAN_FALSE));
        
        // get the list of pending post
        query.addWhere(new EqualityClause(status,
                                          EqualityClause.EQUALS,
                                          "W"));
        // fromForumId is the forum folder id; it is compared with each post's topic's parent
        // folder id.
        query.addWhere(new EqualityClause(forumId, EqualityClause.EQUALS, fromForumId));
        

        ForumDO forumData = null;
        try {
            // Forum data decides which view permission the moderator needs; a missing forum is
            // logged and turned into a system error.
            FolderKey forumKey = coreService.getFolderKey(fromForumId);
            Folder folder = (Folder) coreService.getFolderHandle(forumKey);
            forumData = mForumHelperLocal.getForumData(coreService.getFolderPath(folder));
        } catch (NoSuchObjectException e) {
            // this should never happen
            smLogger.error(e.getMessage(), e);
            throw new SfSystemException(e);
        }

        // Private forums require the private-post view permission; public forums require plain
        // view.
        if (forumData.getPrivateForum()) {
            accessControlService.addPermissionCheckToQuery(query, postFields,
                                                     projectPathString,
                                                     projectPath,
                                                     PostType.CATEGORY_VIEW.VIEW_PRIVATE_POST);
        } else {
             accessControlService.addPermissionCheckToQuery(query, postFields,
                                                      projectPathString,
                                                      projectPath,
                                                      PostType.CATEGORY_VIEW.VIEW);
        }

        // The caller's filter is applied after the permission check.
        if (filter != null) {
            query.addFilter(filter);
        }


        // Order by created date ascending, ensuring unique ordering
        query.addOrderByColumn(createdDate,
                                0);
        // Id breaks ties between posts created at the same instant, so paging stays stable.
        query.addOrderByColumn(id, 0);
        return query;
    }

    /**
     * Convenience overload: public forums only, with the permission check on.
     */
    private Query getPostListQuery(ProjectPath[] projectPaths, boolean orderByReplyPath,
                                   boolean includeDeletedPosts,
                                   boolean isModerator, boolean onlyApprovedPosts)
                throws RBACPermissionDeniedException {
        return getPostListQuery(projectPaths, orderByReplyPath, includeDeletedPosts, isModerator, onlyApprovedPosts, false);
    }

    /**
     * Convenience overload with the permission check on.
     */
    private Query getPostListQuery(ProjectPath[] projectPaths, boolean orderByReplyPath,
                                   boolean includeDeletedPosts,
                                   boolean isModerator, boolean onlyApprovedPosts, boolean isPrivate)
                throws RBACPermissionDeniedException {
        return getPostListQuery(projectPaths, orderByReplyPath, includeDeletedPosts, isModerator, onlyApprovedPosts, isPrivate, true);
    }

    /**
     * Shared builder for post listings. It selects the full post row, joins the forum record to
     * read its privacy, keeps either private or public forums, applies the deletion and status
     * visibility rules, orders the rows and optionally adds the view permission check over
     * projectPaths.
     */
    private Query getPostListQuery(ProjectPath[] projectPaths, boolean orderByReplyPath,
                                   boolean includeDeletedPosts,
                                   boolean isModerator, boolean onlyApprovedPosts, boolean isPrivate,
                                   boolean addPermissionCheck)
                throws RBACPermissionDeniedException {

        Query query = new Query();
        PostFields postFields = new PostFields();
        ForumFields forumFields = new ForumFields();
        FieldElement id = query.addMember(postFields.id(), "id");
        FieldElement title = query.addMember(postFields.extensionItem().title(),
                                             "title");
        FieldElement content = query.addMember(postFields.content(),
                                               "content");
        FieldElement replyToId = query.addMember(postFields.replyToPost().id(),
                                                 "replyToId");
        FieldElement replyPath = query.addMember(postFields.replyPath(),
                                                 "replyPath");
        FieldElement posterId = query.addMember(postFields.posterId(), "posterId");
        FieldElement createdById =
            query.addMember(postFields.extensionItem().createdBy().id(),
                            "createdById");
        FieldElement createdByUsername = query.addMember(postFields.extensionItem().
                                                         createdBy().username(),
                                                         "createdByUserName");
        FieldElement createdByFullname = query.addMember(postFields.extensionItem().
                                                         createdBy().fullName(),
                                                         "createdByFullName");
        FieldElement createdDate = query.addMember(postFields.extensionItem().
                                                   dateCreated(),
                                                   "createdDate");
        FieldElement projectTitle =
            query.addMember(postFields.extensionItem().folder().project().title(),
                            "projectTitle");
        FieldElement projectId =
            query.addMember(postFields.extensionItem().folder().project().id(),
                            "projectId");
        FieldElement forumTitle =
            query.addMember(postFields.extensionItem().folder().parentFolder().title(),
                            "forumTitle");
        FieldElement forumId =
            query.addMember(postFields.extensionItem().folder().parentFolder().id(),
                            "forumId");
        FieldElement topicTitle =
            query.addMember(postFields.extensionItem().folder().title(),
                            "topicTitle");
        FieldElement topicId =
            query.addMember(postFields.extensionItem().folder().id(),
                            "topicId");
        FieldElement projectPathString =
            query.addMember(postFields.extensionItem().folder().project().path(),
                            "projectPathString");
        FieldElement folderPathString =
            query.addMember(postFields.extensionItem().folder().path(),
                            "folderPathString");
        FieldElement name = query.addMember(postFields.extensionItem().name(),
                                            "name");
        FieldElement deleted = query.addMember(postFields.extensionItem().
                                               deleted(),
                                               "deleted");
        FieldElement isPrivateForum = query.addMember(forumFields.privateForum(),
                                               "privateForum");
        FieldElement topicDeleted = query.addMember(postFields.extensionItem().
                                                    folder().deleted(),
                                                    "topicDeleted");
        FieldElement postStatus = query.addMember(postFields.status(),
                                                  "status");
        FieldElement forumFieldsId = query.addMember(forumFields.id(), "forumFolderId");
        // Joins the post's forum (its topic's parent folder) to the forum record so the
        // privateForum flag can be filtered.
        query.addWhere(new JoinClause(forumId, forumFieldsId));
        // Private and public listings are disjoint, which lets listSearchPosts concatenate both
        // without duplicates.
        if (isPrivate) {
            query.addWhere(new EqualityClause(isPrivateForum, EqualityClause.EQUALS, QueryConstants.BOOLEAN_TRUE));
        } else {
            query.addWhere(new EqualityClause(isPrivateForum, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        }
        
        // Deleted posts are kept only for threaded and copy listings.
        if (!includeDeletedPosts) {
            query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS,
                                              QueryConstants.BOOLEAN_FALSE));
        }

        // Visibility by status: only approved posts; or, for moderators, approved or waiting; or
        // else approved posts plus the current user's own waiting posts.
        if (onlyApprovedPosts) {
            query.addWhere(new EqualityClause(postStatus,
                                              EqualityClause.EQUALS,
                                              "A"));
        } else if (isModerator) {
            // If is moderator, then post must either be APPROVED
            // or WAITING.
            OrCombiner orCombiner = new OrCombiner();
            orCombiner.add(new EqualityClause(postStatus,
                                              EqualityClause.EQUALS,
                                              "A"));
            orCombiner.add(new EqualityClause(postStatus,
                                              EqualityClause.EQUALS,
                                              "W"));
            query.addWhere(orCombiner);
        } else {
            // If is not a moderator, then status must be APPROVED
            // or WAITING AND created by the current user.
            String userId = authService.getCurrentUserPOJO().getId();
            // For non-moderators, the current user's id is matched against the item creator, so
            // posters see their own posts awaiting moderation.
            OrCombiner orCombiner = new OrCombiner();
            orCombiner.add(new EqualityClause(postStatus,
                                              EqualityClause.EQUALS,
                                              "A"));
            // The waiting branch requires both the "W" status and the current user as creator.
            AndCombiner waitStatus = new AndCombiner();
            waitStatus.add(new EqualityClause(postStatus,
                                              EqualityClause.EQUALS,
                                              "W"));
            waitStatus.add(new EqualityClause(createdById,
                                              EqualityClause.EQUALS,
                                              userId));
            // Either an approved post or the user's own waiting post passes.
            orCombiner.add(waitStatus);
            query.addWhere(orCombiner);
        }

        // The column set is what PostRow is filled from; getSortedByReplyToList relies on the id,
        // replyToId and deleted columns.
        query.addSelect(id);
        query.addSelect(name);
        query.addSelect(projectPathString);
        query.addSelect(projectTitle);
        query.addSelect(projectId);
        query.addSelect(forumTitle);
        query.addSelect(forumId);
        query.addSelect(topicTitle);
        query.addSelect(topicId);
        query.addSelect(folderPathString);
        query.addSelect(title);
        query.addSelect(content);
        query.addSelect(replyToId);
        query.addSelect(replyPath);
        query.addSelect(posterId);
        query.addSelect(createdByUsername);
        query.addSelect(createdByFullname);
        query.addSelect(createdDate);
        query.addSelect(deleted);
        query.addSelect(postStatus);

        // Posts in deleted topics are excluded regardless of includeDeletedPosts.
        query.addWhere(new EqualityClause(topicDeleted, EqualityClause.EQUALS,
                                          QueryConstants.BOOLEAN_FALSE));

        // Order by replyPath, or by createdDate and then id, ensuring unique ordering.
        if (orderByReplyPath) {
            // Reply-path order keeps each reply's descendants contiguous, as
            // getSortedByReplyToList requires.
            query.addOrderByColumn(replyPath, 0);
        } else {
            query.addOrderByColumn(createdDate, 0);
            query.addOrderByColumn(id, 0);
        }
        // Copy listings skip the check; otherwise the view operation matches the forum privacy
        // chosen above.
        if (addPermissionCheck) {
            if (isPrivate) {
                accessControlService.addPermissionCheckToQuery(query, postFields,
                                                               query.getFieldElement("projectPathString"),
                                                               projectPaths,
                                                               PostType.CATEGORY_VIEW.VIEW_PRIVATE_POST);
            } else {
                accessControlService.addPermissionCheckToQuery(query, postFields,
                                                               query.getFieldElement("projectPathString"),
                                                               projectPaths,
                                                               PostType.CATEGORY_VIEW.VIEW);
            }
        }
        return query;
    }

    /**
     * Lists the other non-deleted posts of a topic, whatever their status, optionally excluding
     * one post. Each row holds id, creator username and created date, in createdDate-then-id
     * order. It returns null instead of an empty list, and callers test for null to detect a topic
     * with no other post.
     */
    private List getLastPostInfo(FolderPath topicPath,
                                 PostKey excludePostKey) {


        Query query = new Query();
        PostFields postFields = new PostFields();


        FieldElement id = query.addMember(postFields.id(), "id");
        FieldElement createdByUsername = query.addMember(postFields.extensionItem().createdBy().username(),
                                                         "createdBy");
        FieldElement createdDate = query.addMember(postFields.extensionItem().dateCreated(),
                                                   "createdDate");
        FieldElement projectPathString = query.addMember(postFields.extensionItem().folder().project().path(),
                                                         "projectPathString");
        FieldElement folderPathString = query.addMember(postFields.extensionItem().folder().path(),
                                                        "folderPathString");
        FieldElement deleted = query.addMember(postFields.extensionItem().deleted(), "deleted");

        // Deleted posts never count as candidates for last post or as remaining posts.
        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(projectPathString, EqualityClause.EQUALS, topicPath.getProjectPathString()));
        query.addWhere(new EqualityClause(folderPathString, EqualityClause.EQUALS, topicPath.getFolderPathString()));

        // A null key excludes nothing.
        if (excludePostKey != null) {
            query.addWhere(new EqualityClause(id, EqualityClause.NOT_EQUALS, excludePostKey.getGuid()));
        }

        query.addSelect(id);
        query.addSelect(createdByUsername);
        query.addSelect(createdDate);

        // The first row is the one prepareForDeletePost uses as the new last post.
        query.addOrderByColumn(createdDate, 1);
        query.addOrderByColumn(id, 0);

        // Rows come back as Object arrays in select order: id, username, created date.
        List results = query.selectMultiple(null);
        if (results.size() >= 1) {
            return results;
        } else {
            return null;
        }
    }

    /**
     * Emails the forum's moderators about a post awaiting approval. For list-enabled forums, the
     * notification wraps the pending post as an embedded message and carries reply and cc
     * addresses built from the post GUID. Lookup failures skip sending; send failures are only
     * logged.
     */
    private void sendPendingPostMessage(String forumId, PostDO postData) {
        //TODO: need to verify query/call used to retrieve the list of users
        ConfigurationDO configuration = configurationHelperBean.getConfiguration();
        UserDO[] moderators = null;
        // Falls back to the project name from the path when the project lookup below fails.
        String projectName = postData.getPath().getProjectPath().getProjectName();

        ProjectDO projectDO = null;
        ForumDO forumDO = null;
        FolderDO topicDO = null;
        // The moderators are fetched last, so any earlier NoSuchObjectException leaves them null
        // and the method returns before forumDO or topicDO is used.
        try {
            ProjectKey projectKey = coreService.getProjectKey(postData.getPath().getProjectPath());
            projectDO = coreService.getProjectData(projectKey);
            topicDO = coreService.getFolderData(postData.getFolderId());
            forumDO = discussionService.getForumData(coreService.getFolderPath(topicDO.getParentFolderId()));
            projectName = projectDO.getTitle();
            // Passes the forum id with true to the moderator lookup.
            moderators = discussionService.getUserDataForModerators(forumId, true);
        } catch (NoSuchObjectException e) {
            // No moderators are notified in this case
        } catch (PermissionDeniedException e) {
            // This should never happen
            throw new SfSystemException(e);
        }

        // Do not generate email if no moderators
        if ((moderators == null) || (moderators.length <= 0)) {
            // No moderators means no email at all.
            return;
        }

        // Prepare to send email
        MessageTransport transport;
        try {
            // A missing email transport is a system error, since the notification cannot be sent
            // at all.
            transport =
                    messagingService.getMessageTransport("EmailTransport");
        } catch (InvalidMessageTransportException e) {
            throw new SfSystemException(e);
        }
        // The notification is sent from the transport's system source, not from the poster.
        MessageSource messageSource = transport.createSystemSource();
        // One destination per moderator, addressed by username; all receive the same message.
        MessageDestination[] destination = new MessageDestination[moderators.length];
        for (int i = 0; i < moderators.length; i++) {
            destination[i] =
                    transport.createUserDestination(moderators[i].getUsername());
        }

        // Prepare the context to generate the text message
        HashMap context = new HashMap();
        // Templates see the list name only for list-enabled forums, and a fixed "no-List"
        // placeholder otherwise.
        if (forumDO.getListEnabled()) {
            context.put("listName", forumDO.getListName());
        } else {
            context.put("listName", "no-List");
        }
        context.put("projectName", projectName);
        context.put("post", postData);

        // Additional values available to the templates
        context.put("requestId", postData.getId().getGuid());
        // Project, topic folder and post are exposed under generic keys for templates shared with
        // other item types.
        context.put("project", projectDO);
        context.put("folder", topicDO);
        context.put("item", postData);
        context.put("host", configuration.getServerName());

        try {
            User poster = null;

            // Feed in the ID of the user creating the post
            //TODO: we need to have a constants class or enum
            if ("SfUser".equals(postData.getPosterType())) {
                // Registered posters are looked up by creator so the template can show their full
                // name and email; poster stays null for guests.
                poster = userService.
                        getUserPOJOUsingCache(postData.getCreatedBy());
                context.put("posterName", poster.getFullName());
                context.put("posterEmail", poster.getEmail());
            } else {
                // Guests are shown with fixed text and their poster id, normally the sender
                // address, as email.
                context.put("posterName", "a Guest user");
                context.put("posterEmail", postData.getPosterId());
            }
            // Use the first moderator's locale for the text message
            Locale locale = moderators[0].getLocale();
            // The text uses the first moderator's locale, or the system default when that
            // moderator has none; every moderator receives that language.
            if (locale == null) {
                // Use the system default locale
                locale = configuration.getSystemDefaultLocale();
            }
            //TODO: put this in a constant or enum
            TextMessage message = messagingService.getTextMessageFromTemplate("pending_post_notification", context,
                                                                              null, null, locale, null, null);
            // List-enabled forums get a richer message with reply-able moderation addresses.
            if (forumDO.getListEnabled()) {
                //Create an email alias that can be used to approve a post
                String replyToAddress = postData.getId().getGuid() + "-accept@" + configuration.getEmailFqdn();
                // Address aliases built from the post GUID: the "-accept" one becomes Reply-to and
                // the "-allow" one becomes Cc, each at the email domain.
                String ccToAddress = postData.getId().getGuid() + "-allow@" + configuration.getEmailFqdn();
                Address toAddress = null;
                Address ccAddress = null;
                String listName = null;

                try {
                    ProjectPath projectPath = forumDO.getPath().getProjectPath();
                    listName = DiscussionUtil.getFullForumListName(projectPath,
                                                                   forumDO.getListName());
                    // The full list name is used as the display name of both aliases.
                    toAddress = new InternetAddress(replyToAddress, listName);
                    ccAddress = new InternetAddress(ccToAddress, listName);
                } catch (UnsupportedEncodingException e) {
                    //Use the email address without the listName
                    try {
                        // If the display name cannot be encoded, the reply alias is rebuilt
                        // without it.
                        toAddress = new InternetAddress(replyToAddress);
                    } catch (AddressException e1) {
                        throw new SfSystemException(e1);
                    }
                }
                // Wrap the notification together with the pending post
                message = getModeratorMessage(message, forumDO, postData, poster, projectName, listName, context, locale, transport);

                // Properties are set after getModeratorMessage because it may return a new message
                // object, which would otherwise lose them.
                message.setProperty("Reply-to", replyToAddress);
                message.setProperty("Cc", ccToAddress);

                // Replies carry the parent's email message id as In-Reply-To, so mail clients
                // thread the notification.
                PostKey replyToKey = postData.getReplyToId();
                if (replyToKey != null) {
                    // The parent post is loaded only to read its message id.
                    PostDO replyToDO =  discussionService.getPostData(replyToKey);
                    String inReplyTo = replyToDO.getMessageId();
                    message.setProperty("In-Reply-To", inReplyTo);
                }

            }


            // Send the message
            messagingService.sendMessage(message, messageSource, destination);
        } catch (TemplateDisabledException e) {
            // If disabled, just don't send any messages!
        } catch (InvalidMessageDestinationException e) {
            smLogger.warn("Destination Invalid", e);
        } catch (NoSuchObjectException e) {
            smLogger.warn("Template not found", e);
        } catch (InvalidMessageSourceException e) {
            smLogger.warn("Invalid Message Source", e);
        } catch (CouldNotSendMessageException e) {
            smLogger.warn("Could Not Send Message", e);
        } catch (InvalidUsernameException e) {
            smLogger.warn("Invalid user name", e);
        } catch (PermissionDeniedException e) {
            smLogger.warn("Permission Denied", e);
        }
    }

    /**
     * Wraps the moderator notification and the pending post into one multipart/mixed message. The
     * first part is the notification text, and the second is the pending post rendered as a full
     * MIME message with its original parts. Any MIME, template or permission failure is logged and
     * the message built so far is returned.
     */
    private TextMessage getModeratorMessage(TextMessage message, ForumDO forumDO, PostDO postData, User poster,
                                            String projectName, String listName, HashMap context,
                                            Locale locale, MessageTransport transport) {
        ConfigurationDO configuration = configurationHelperBean.getConfiguration();

        try {
            // A post with no stored MIME parts leaves the notification unchanged.
            MimePartList mBodyParts = discussionService.listMimeParts(postData.getId());

            if (mBodyParts != null) {
                String postId = postData.getId().getGuid();

                // The unsubscribe address follows the pattern listName-projectName-unsubscribe at
                // the email domain.
                context.put("unsubscribe", forumDO.getListName() + "-" + projectName + "-unsubscribe@" +
                            configuration.getEmailFqdn());
                context.put("configuration", configuration);
                context.put("forum", forumDO);
                // Direct link to the post: the root URL plus "/go/" and the post GUID.
                context.put("url", configuration.getRootUrl() + "/go/" + postId);
                String lastModifiedBy = null;
                // Registered posters show their full name; guests show their poster id.
                if (poster != null) {
                    lastModifiedBy = poster.getFullName();
                } else {
                    lastModifiedBy = postData.getPosterId();
                }
                context.put("lastModifiedBy", lastModifiedBy);

                // The mailing-list template renders the pending post's body as list subscribers
                // would receive it.
                TextMessage pendingTxtMsg = messagingService.getTextMessageFromTemplate("discussion_mailinglist_post_template", context,
                                                              null, null,
                                                              locale,
                                                              null,
                                                              null);

                // Convert the post's MIME parts into email body parts
                DiscussionApplicationManager mgr = (DiscussionApplicationManager) (Object) appRegistryService.getApplicationManager("Discussion");
                // The discussion application manager merges the rendered body with the post's
                // stored MIME parts into email body parts.
                List<EmailBodyPart> bodyParts = mgr.convert(pendingTxtMsg.getBody(), mBodyParts);

                // System.getProperties returns the live JVM property set, so the host and port set
                // here remain in effect process-wide after this call.
                Properties prop = System.getProperties();
                // A host configured on the transport overrides the existing system value; without
                // one the system value is kept.
                String smtphost = transport.getParameter("mail.smtp.host");
                if (smtphost != null) {
                    prop.setProperty("mail.smtp.host", smtphost);
                }
                // system property setting has priority over that of transport's
                String smtpport = System.getProperty("mail.smtp.port");
                // For the port, an existing system property wins, and the transport value is only
                // a fallback.
                if (smtpport == null) {
                    smtpport = transport.getParameter("mail.smtp.port");
                }
                // No port from either source is fatal, and the whole notification attempt fails
                // with SfSystemException.
                if (smtpport == null) {
                    smLogger.error("SMTP port not set!");
                    throw new SfSystemException();
                }
                prop.setProperty("mail.smtp.port", smtpport);

                // The mail session is built only to construct the MIME message; sending goes
                // through the messaging service.
                Session session = Session.getInstance(prop);

                // Pick the charset depending on whether the body has multibyte characters
                String mimeType = pendingTxtMsg.getMimeType();
                String multibyteContentType = MessagingPreferenceUtil.getMultibyteEncodingString();
                String contentTransferEncoding;
                // A body with multibyte characters gets the multibyte charset and its transfer
                // encoding; otherwise the plain-text settings apply.
                if (StringUtil.hasMultibyteCharacter(pendingTxtMsg.getBody())) {
                    mimeType += "; charset=" + multibyteContentType;
                    contentTransferEncoding = MessagingPreferenceUtil.getContentTransferEncodingMultibyte();
                } else {
                    String asciiContentType = MessagingPreferenceUtil.getUnicodeEncodingString();
                    mimeType += "; charset=" + asciiContentType;
                    contentTransferEncoding = MessagingPreferenceUtil.getContentTransferEncodingText();
                }

                //Encode subject if it has Local characters.
                String pendingSubject = pendingTxtMsg.getTitle();
                try {
                    // Multibyte subjects become B-encoded words in the multibyte charset; if that
                    // charset is unsupported, the raw subject is kept and a warning logged.
                    if (StringUtil.hasMultibyteCharacter(pendingSubject)) {
                        pendingSubject = MimeUtility.encodeText(pendingSubject, multibyteContentType, "B");
                    }
                } catch (UnsupportedEncodingException e) {
                    smLogger.warn("Could not encode subject with multi-byte in moderation message", e);
                }

                // Line breaks are stripped from the subject so it cannot spill into other headers.
                MimeMessage pendingMimeMessage = EmailMimeMessage.createMessage(session, StringUtil.replaceCRLF(pendingSubject, ""), mimeType,
                                                                          contentTransferEncoding, null, bodyParts);

                // set From header if it doesn't have one
                if(pendingMimeMessage.getHeader("From",null) == null) {
                    // A From is set only when the rendered message lacks one: the poster's email
                    // for users, or the poster id for guests.
                    InternetAddress from = new InternetAddress();

                    // Guests get a bare address with no personal name.
                    from.setAddress(poster != null ? poster.getEmail() : postData.getPosterId());
                    try {
                        // A multibyte full name is B-encoded in the multibyte charset before being
                        // used as the personal name.
                        if (poster != null) {
                            if (StringUtil.hasMultibyteCharacter(poster.getFullName())) {
                                from.setPersonal(MimeUtility.encodeWord(poster.getFullName(), multibyteContentType, "B"));
                            } else {
                                from.setPersonal(poster.getFullName());
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        smLogger.warn("Could not set message poster name in the moderation message", e);
                    }

                    pendingMimeMessage.setFrom(from);
                }
                //set recipients only if missing
                if(pendingMimeMessage.getHeader("To",null) == null) {
                    try {
                        // Without a To header, the message is addressed to the post GUID at the
                        // email domain, with the list name as display name.
                        String to = postId + "@" + configuration.getEmailFqdn();
                        InternetAddress recipient = new InternetAddress(to, listName);
                        pendingMimeMessage.setRecipients(Message.RecipientType.TO, new InternetAddress[]{recipient});
                    } catch (UnsupportedEncodingException e) {
                        smLogger.warn("Could not set recipients in the moderation message", e);
                    }
                }

                // Three parts: the multipart/mixed root, the plain-text notification, and the
                // pending message as an embedded part.
                List<EmailBodyPart> mixedBodyParts = new ArrayList<EmailBodyPart>();
                List<Header> headers = new ArrayList<Header>();
                // The root's only header declares the multipart/mixed container.
                headers.add(new Header("Content-Type", "multipart/mixed"));
                EmailBodyPart root = EmailBodyPart.getRoot(headers, "");
                mixedBodyParts.add(root);
                // The notification body goes in as a plain-text child, first, so moderators read
                // it before the embedded post.
                mixedBodyParts.add(root.getChild("text/plain", null, message.getBody()));
                // The rendered pending post is embedded whole, titled with its possibly encoded
                // subject.
                mixedBodyParts.add(root.getChild(pendingMimeMessage, pendingSubject));
                
                // Get custom email headers from textMessage.
                Map<String, String> customHeaders = getCustomProperties(message);

                // Create a new generic message for attachment
                message = new GenericMessage(StringUtil.replaceCRLF(message.getTitle(), ""), message.getBody(), mixedBodyParts);

                // Set custom email headers to generic message.
                setCustomProperties(customHeaders, message);
            }
        } catch (MessagingException e) {
            smLogger.warn("Could not send moderation message", e);
        } catch (NoSuchObjectException e) {
            smLogger.warn("Template not found", e);
        } catch (TemplateDisabledException e) {
            smLogger.warn("Template disabled!", e);
        } catch (PermissionDeniedException e) {
            smLogger.warn("Permission denied", e);
        }
        // Returns the multipart message on success, otherwise the notification passed in or
        // whatever was assigned before the failure.
        return message;
    }

    /**
     * Copies the configured custom X- headers that have values from a text message into a map, so
     * they survive replacing the message object.
     */
    private Map<String, String> getCustomProperties(TextMessage txtMessage) {
        Map<String, String> customHeaders = new HashMap<String, String>();
        for (int i = 0; i < MessagingConstants.HEADER_X_CUSTOM_LIST.length; i++) {
            String name = MessagingConstants.HEADER_X_CUSTOM_LIST[i];
            String value = txtMessage.getProperty(name);
            if (!StringUtil.isEmpty(value)) {
                // Values are cleaned with replaceCRLF before copying, so carried-over headers
                // cannot contain line breaks; empty values are skipped.
                customHeaders.put(name, StringUtil.replaceCRLF(value));
            }
        }
        return customHeaders;
    }

    /**
     * Writes each collected header back onto the replacement message as a property.
     */
    private void setCustomProperties(Map<String, String> headers, TextMessage message) {
        for (Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> entry = it.next();
            message.setProperty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Emails the post's creator the reject notification with the moderator's comment and project
     * title. A disabled template sends nothing, and a lookup failure is logged.
     */
    private void sendRejectPostMessage(String comment, PostDO postData) {
        HashMap context = new HashMap();
        UserDO poster;
        try {
            // The recipient is the user recorded as the post's creator, which for guest posts is
            // the guest account, not the sender address.
            poster = userService.getUserData(postData.getCreatedBy(),
                                             false, false);
            ProjectKey projectKey = coreService.getProjectKey(postData.getPath().getProjectPath());
            ProjectDO projectDO = coreService.getProjectData(projectKey);

            context.put("projectName", projectDO.getTitle());
            context.put("post", postData);
            context.put("comment", comment);

        

            // Reject the message
            //TODO: put this in a constant or enum
            messagingService.sendTemplatedSystemEmail(poster,
                                                      "reject_post_notification",
                                                      context);
        } catch (TemplateDisabledException e) {
            // If disabled, just don't send any messages!
        } catch (InvalidUsernameException e) {
            // Failures are logged and not rethrown, so rejection or removal of the post continues.
            smLogger.error("Could not send reject post notification", e);
        } catch (NoSuchObjectException e) {
            smLogger.error("Could not send reject post notification", e);
        }
    }

    /**
     * Tells the poster that a size rule rejected the post, naming the subject, the list address
     * and the collected reasons. It addresses the user by username with a null locale.
     */
    private void sendRuleRejectPostMessage(String postSubj, String listAddr,
                                           User poster, String reason) {

        HashMap context = new HashMap();
        context.put("postTitle", postSubj);
        context.put("postList", listAddr);
        context.put("postReason", reason);

        // Unlike the other notices, no exception is caught here; any failure reaches the post
        // creation method that called it.
        messagingService.sendTemplatedEmailTransportSystemSourceMessage("rule_reject_post_notification",
                                               context, null, null, null, false, poster.getUsername(), null);

    }

    /**
     * Tells a poster their email post was stopped by a content or header filter. The reason is
     * localized from bundleKey, with args when given, in the poster's locale. Guests are addressed
     * by their poster id.
     */
    public void sendEmailFilterRejectPostMessage(ForumDO forumDO,
                                                 PostDO replyToPostDO,
                                                 String subject,
                                                 String posterId,
                                                 String bundleKey,
                                                 Object[] args) {
        ConfigurationDO configDO = configurationHelperBean.getConfiguration();
        try {
            // Get the pieces of additional information
            ProjectDO projectDO = coreService.getProjectData(forumDO.getProjectId());
            String listAddr = null;

            // New topics show the forum list address (listName-projectTitle at the email domain);
            // replies show the parent post's GUID address at the email domain.
            if (replyToPostDO == null) {
                listAddr = forumDO.getListName() + "-" + projectDO.getTitle() + "@" +
                    configDO.getEmailFqdn();
            } else {
                listAddr = replyToPostDO.getId().getGuid() + "@" +
                    configDO.getEmailFqdn();
            }

            // The current user decides both locale and recipient.
            UserDO userData = authService.getCurrentUserData(false);

            // Select the default locale based on current user locale
            Locale locale = null;
            boolean isGuest = false;
            // The guest account has no usable locale, so the system default applies.
            if ("nobody".equals(userData.getUsername())) {
                isGuest = true;
                locale = configDO.getSystemDefaultLocale();
            } else {
                locale = userData.getLocale();
                if (locale == null) {
                    locale = configDO.getSystemDefaultLocale();
                }
            }

            String reason = null;
            // Without arguments, the plain bundle lookup is used, so a message with placeholders
            // keeps them unfilled.
            if (args == null) {
                reason = Localizer.getLocalizedApplicationString(bundleKey,
                                                                 "discussion",
                                                                 locale);
            } else {
                reason = Localizer.getLocalizedApplicationString(bundleKey, 
                                                                 args,
                                                                 "discussion",
                                                                 locale);
            }

            // Prepare the template and send it
            HashMap context = new HashMap();
            // The context keys match those of the size-rule notice, so the two templates read the
            // same names.
            context.put("postTitle", subject);
            context.put("postList", listAddr);
            context.put("postReason", reason);

            // Send the message
            //TODO: put this in a constants class or enum
            messagingService.sendTemplatedEmailTransportSystemSourceMessage("email_filter_reject_post_notification",
                                                   context, null, null, locale, isGuest,
                                                   isGuest ? posterId:userData.getUsername(),
                                                   null);
        } catch (NoSuchObjectException e) {
            // A missing project is a system error, since no list address can be built.
            throw new SfSystemException(e);
        }
    }

    /**
     * Deletes one post completely: its monitoring subscriptions, its core item and its entity, in
     * that order.
     */
    private void removePost(ItemPath postPath) {
        try {

            // Get the POJO to work with
            PostDO postData = getPostData(postPath);
            Post postLocal = getPostLocal((PostKey)postData.getId());
            PostKey postKey = (PostKey) coreService.getItemKey(postPath);

            // Both normal and guest subscriptions keyed on the post are removed first, so none are
            // left behind.
            monitoringService.deleteSubscriptionsByObject(postData.key());
            monitoringService.deleteGuestSubscriptionsByObject(postData.key());

            // The core item goes before the entity.
            coreService.deleteItem(postKey);
            postRepo.remove(postLocal);

        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Removes a topic holding at most one post, under the parent folder's monitor lock and with
     * monitoring events suppressed. The caller's bypass setting is restored afterwards, even when
     * an exception is thrown.
     */
    private void removeTopic(FolderPath topicPath) {

        // A marker to signify that these operations must bypass monitoring
        boolean bypassingMonitoring = MonitoringEventFilter.isBypassingMonitoring();
        // Stays null if setup fails before the lock is taken, so the finally block unlocks only a
        // lock it actually holds.
        FolderLockManager.MonitorLock monitorLock = null;

        // The previous bypass value was saved above so nested callers that already bypass
        // monitoring keep that state afterwards.
        try {

            // We want to prevent all monitoring until after we finish this transaction
            MonitoringEventFilter.setBypassingMonitoring(true);

            // The key and data are read before deletion; the folder path is needed afterwards to
            // drop the topic's own monitor lock.
            FolderKey topicKey = coreService.getFolderKey(topicPath);
            FolderDO folderData = coreService.getFolderData(topicKey);
            Folder topicLocal = (Folder) coreService.getFolderHandle(topicKey);

            // Lock the parent folder while the topic is removed
            FolderLockManager folderLockMgr =
                FolderLockManager.getInstance();
            // The lock guards the parent forum while the topic leaves it and sibling display
            // positions shift.
            monitorLock =
                folderLockMgr.acquireMonitorLock(topicPath.getParentFolderPath());
            // Locked inside the try so the finally block always releases it.
            monitorLock.lock();
            // Saved before deletion, because reordering closes the gap left at this position.
            int displayPosition = topicLocal.getDisplayPosition();
            FolderKey parentFolderKey =
                coreService.getFolderKey(topicPath.getParentFolderPath());

            // First check if there are any child folders (which should not be
            // possible, but check anyway)
            Collection childFolders = coreService.getChildFolders(topicLocal);
            // Child folders block deletion with SfSystemException, leaving everything in place.
            if (childFolders.size() > 0) {
                // One or more child folders, don't delete
                throw new SfSystemException("Topic has child folders and hence could not be deleted.");
            }

            // Check if there are two or more item contained within (which is also
            // not possible)
            Collection items = coreService.getItems(topicLocal);
            // More than one item blocks deletion; only a topic with zero or one post proceeds.
            if (items.size() > 1) {
                // More than one child item, so don't delete
                throw new SfSystemException("Topic multiple posts could not be deleted");
            }

            // Remove the remaining post of the topic
            Iterator iterator = items.iterator();
            // The single remaining post is removed with its subscriptions before the folder is
            // deleted.
            while (iterator.hasNext()) {
                Item item = (Item) iterator.next();
                removePost(coreService.getItemPath(item));
            }

            // Delete any direct monitoring subscriptions to the folder
            monitoringService.deleteSubscriptionsByObject(topicKey);
            // Subscriptions on the topic itself are removed too, both normal and guest.
            monitoringService.deleteGuestSubscriptionsByObject(topicKey);

            // Delete the Topic folder
            coreService.deleteFolder(topicKey);

            // Now we need to adjust the display positions of other child
            // entries to prevent gaps and continue on
            coreService.reorderDisplayPosition(parentFolderKey.getGuid(), displayPosition);

            // The topic's own monitor lock entry is dropped, since its folder no longer exists.
            FolderLockManager.getInstance().deleteMonitorLock(folderData.getPath());
        } catch (NoSuchObjectException e) {
            // This should never happen
            throw new SfSystemException(e);
        } finally {
            // Always reset the bypassing monitoring flag
            MonitoringEventFilter.setBypassingMonitoring(bypassingMonitoring);
            // Releases the parent lock after the bypass flag has been restored.
            if (monitorLock != null) {
                monitorLock.unlock();
            }
        }
    }

    /**
     * Search listing that merges public-forum posts, fetched without a permission check, and
     * private-forum posts, fetched with the private-post view check. A permission denial on either
     * side yields an empty part instead of failing the search.
     */
    public PostList listSearchPosts(ProjectPath projectPath, Filter filter,
                              boolean orderByReplyPath, boolean recursive,
                              boolean onlyApprovedPosts)
                throws RBACPermissionDeniedException, SearchQuerySyntaxException  {

        PostList postList = new PostList();
        PostList publicList = null;
        PostList pvtList = null;

        //get public posts
        try {
            // Flags: public forums, no permission check, deleted posts excluded.
            publicList = getPostList(projectPath, filter, orderByReplyPath, recursive,
                               onlyApprovedPosts, false, false, false);
        } catch (RBACPermissionDeniedException e) {
            // seems like the user dont have permission to acces any post,
            // we still need to get private posts, where he might have permissions to view them.
            publicList = new PostList();
        }
        // Public results come first, then private ones; the privacy clause keeps the two parts
        // disjoint.
        postList.addAll(publicList);

        //get private posts
        try {
            // if filter has a clause, set operation to VIEW_PRIVATE_POST
            if (((Object) filter instanceof FilterCombiner) && ((FilterCombiner) (Object) filter).hasRBACParameters()) {
                ((FilterCombiner) (Object) filter).setOperation(PostType.CATEGORY_VIEW.VIEW_PRIVATE_POST);
            }
            // This modifies the caller's filter object: a FilterCombiner with RBAC parameters now
            // carries the private-post view operation.
            pvtList = getPostList(projectPath, filter, orderByReplyPath, recursive,
                               onlyApprovedPosts, true, true, false);
        } catch (RBACPermissionDeniedException e) {
            // seems like the user dont have permission to acces any post,
            pvtList = new PostList();
        }
        // No re-sorting across the two parts, so any ordering holds only within each part.
        postList.addAll(pvtList);
        return postList;
    }

    /**
     * Builds a MIME message from a web post: the body and title, one data source per stored
     * attachment, and a Cc header when recipients are given. A missing stored file or a MIME
     * failure is logged and rethrown as SfSystemException.
     */
    private EmailMimeMessage createMessage(String title, String message, StoredFileDO[] attachmentFiles, String ccRecipients) {
        EmailMimeMessage mMimeMessage;
        try {
            // A null or empty attachment array builds a message with no attachment parts.
            if ((attachmentFiles != null) && (attachmentFiles.length > 0)) {
                DataSource sources[] = new DataSource[attachmentFiles.length];
                for (int i =0; i< attachmentFiles.length; i++) {
                    final StoredFileDO fileData = attachmentFiles[i];
                    // need to encode filename if it is having multibyte character
                    String encodeFileName = fileData.getFileName();
                    try {
                        // Multibyte file names are B-encoded in the configured multibyte mail
                        // charset; if that fails, the raw name is kept.
                        if (StringUtil.hasMultibyteCharacter(encodeFileName)) {
                            ConfigurationDO config = configurationHelperBean.getConfiguration();
                            encodeFileName = MimeUtility.encodeText(encodeFileName, config.getMailCharacterEncodingMultibyte(), "B");
                        }
                    } catch (UnsupportedEncodingException e) {
                        // nothing much we can do here
                    }
                    // Final copies are needed because the anonymous data source below captures
                    // them.
                    final String fileName = encodeFileName;
                    final String contentType = fileData.getMimeType();
                    RawFileStorage rawFileStorage = fileStorageService.getRawFileStorage();
                    // The data source reads the stored raw file but reports the post's file name
                    // and stored MIME type instead of those derived from the disk file.
                    DataSource ds = new FileDataSource(rawFileStorage.fetchStoredFile(fileData.getRawFileId())) {
                        public String getName() {
                            return fileName;
                        }
                        public String getContentType() {
                            return contentType;
                        }
                    };
                    sources[i] = ds;
                }
                // Each data source becomes an attachment part of the message.
                mMimeMessage = EmailMimeMessage.createMessage(new ArrayList<Header>(),
                        message, title, sources, null, null, false);
            } else {
                // Without attachments, only the body and title go into the message.
                mMimeMessage = EmailMimeMessage.createMessage(new ArrayList<Header>(),
                        message, title, null, null, false);
            }

            // A cc list, if present, also adds the web-post marker header.
            if (!StringUtil.isEmpty(ccRecipients)) {
                // Semicolons and whitespace become commas; "x;y z" becomes "x,y,z", and "x; y"
                // becomes "x,,y".
                mMimeMessage.setHeader("Cc", ccRecipients.replaceAll("[;\\s]", ","));
                mMimeMessage.setHeader("X-TeamForge-WebPost", "true");
            }
        } catch (FileNotFoundException e) {
            smLogger.error("Error creating EmailMimeMessage for Post Item:" +
                           e.getMessage());
            throw new SfSystemException(e);
        } catch (MessagingException e) {
            smLogger.error("Error creating EmailMimeMessage for Post Item:" +
                           e.getMessage());
            throw new SfSystemException(e);
        }
        return mMimeMessage;
    }

    /**
     * Apply the defined rules to deal with the email header/content
     * to the newley created or replied post
     *
     * @param title the subject of the newley created or replied post
     * @param message the message body of the newley created or replied post
     * @param mimeMessage the original received email
     */
    public void applyMessageFilters(String title, String message, MimeMessage mimeMessage)
        throws PostRejectContentException, PostRejectHeaderException {

        // Get the current configuration
        ConfigurationDO configDO = configurationHelperBean.getConfiguration();

        // Content rules run on every post; header rules need the original email, so web posts skip
        // them.
        rejectContent(title, message, configDO);
        // Header rejection runs before header removal, so a removed header can still cause a
        // rejection.
        if (mimeMessage != null) {
            rejectHeaders(mimeMessage, configDO);
            removeHeaders(mimeMessage, configDO);
        }
    }

    /**
     * Strips the headers named in the configured comma-separated list from the message before it
     * is archived; names are trimmed and empty entries skipped.
     */
    private void removeHeaders(MimeMessage mimeMessage,
                                    ConfigurationDO configDO) {
        // Gather a list of the header removal rules
        String removeHeaders = configDO.getDiscussionRemoveHeaders();
        // An empty configuration removes nothing.
        if (!StringUtil.isEmpty(removeHeaders)) {
            // Example: " X-Spam-Flag , Received" removes X-Spam-Flag and Received.
            String[] remHeaders = removeHeaders.split(",");
            for (int i = 0; i < remHeaders.length; i++) {
                String headerName = remHeaders[i];
                if (!StringUtil.isEmpty(headerName)) {
                    try {
                        // A MIME failure while removing a header is a system error and aborts post
                        // creation.
                        mimeMessage.removeHeader(headerName.trim());
                    } catch (MessagingException e) {
                        throw new SfSystemException(e);
                    }
                }
            }
        }
    }

    /**
     * Rejects a post whose title or body fully matches any of the configured comma-separated
     * regular expressions.
     */
    private void rejectContent(String title, String message,
                                   ConfigurationDO configDO)
            throws PostRejectContentException {
        // Gather a list of entries to prevent spamming
        String rejectContents = configDO.getDiscussionRejectContent();
        // No configured patterns means nothing is rejected.
        if (!StringUtil.isEmpty(rejectContents)) {
            // Splitting on commas means a single pattern cannot itself contain a comma.
            String[] rejContents = rejectContents.split(",");
            for (int i = 0; i < rejContents.length; i++) {
                String regex = rejContents[i];
                // String.matches needs the whole text to match, so a pattern like ".*buy now.*" is
                // needed to catch the phrase anywhere in a single-line text.
                if (!StringUtil.isEmpty(regex)) {
                    // Test against the title and the message
                    if (title.matches(regex) ||
                        message.matches(regex)) {
                        // Match, so throw an exception
                        throw new PostRejectContentException();
                    }
                }
            }
        }
    }

    /**
     * Rejects an email whose headers match any configured "Name:regex" entry; entries are
     * comma-separated.
     */
    private void rejectHeaders(MimeMessage mimeMessage, ConfigurationDO configDO)
            throws PostRejectHeaderException {

        // Gather a list of entries to prevent spamming
        String rejectHeaders = configDO.getDiscussionRejectHeaders();
        // Without configured entries, headers are never read.
        if (!StringUtil.isEmpty(rejectHeaders)) {
            String[] rejHeaders = rejectHeaders.split(",");
            List headers;
            try {
                // Get the list of headers once
                headers = mMimePartHelperLocal.getHeaders(mimeMessage);
            } catch (MessagingException e) {
                // This should never happen
                return;
            }

            // Headers are read once above and reused for every rule.
            for (int i = 0; i < rejHeaders.length; i++) {

                // Split at the first colon only, so the value pattern may itself contain colons;
                // entries without a colon are ignored.
                int index = rejHeaders[i].indexOf(":");
                if (index != -1) {
                    // Valid spam content expression found
                    String headerName = rejHeaders[i].substring(0,index).trim();
                    String headerValue = rejHeaders[i].substring(index + 1).trim();
                    // Spaces around the colon are dropped: "X-Spam-Flag : YES" becomes
                    // "X-Spam-Flag:YES", matched against each header rebuilt as name, colon,
                    // value.
                    String regex = headerName + ":" + headerValue;
                    
                    // The first matching rule throws, so later rules are not evaluated.
                    rejectHeader(regex, headers);
                }
            }
        }
    }

    /**
     * Throws when any header, rendered as name, colon and value with no space, fully matches the
     * regex.
     */
    private void rejectHeader(String regex, List headers) throws
            PostRejectHeaderException {
        for (Iterator i = headers.iterator(); i.hasNext(); ) {
            Header h = (Header) i.next();
            // The name is part of the matched text, so one rule can target a single header by
            // name.
            String hdr = h.getName() + ":" + h.getValue();
            // Full match again: the value must match completely, not just contain the pattern.
            if (hdr.matches(regex)) {
                // Match, so throw an exception
                throw new PostRejectHeaderException();
            }
        }
    }

    /**
     * Deletes a reply post: the forum summary is updated from the newest approved post other than
     * this one, then the item is deleted and the feed cache cleared. The topic's first post cannot
     * be deleted this way.
     */
    public void deletePost(ItemPath postPath)
        throws CannotDeleteFirstPostException {
        PostDO postData = getPostData(postPath);
        // A post with no reply target is the topic's first post, which is refused.
        if(postData.getReplyToId() == null ) {
            throw new CannotDeleteFirstPostException();
        }
        // Forum data is needed for the feed cache key cleared after deletion.
        ForumDO forumDO = mForumHelperLocal.getForumData(postPath.getFolderPath().getParentFolderPath());

        // Get the item key
        ItemKey postKey = coreService.getItemKey(postPath);

        try {
            // Read before deletion, so the post being deleted may be one of the two rows.
            PostList postList = listLast2Posts(postPath.getFolderPath());
            // Picks whichever of the two rows is not this post; null when fewer than two rows
            // exist.
            PostDO newLastPost = getTheSecondLastPost(postList, postData.getId());
            if (newLastPost != null) {
                // The deleted post's DO is reused as the summary input, with the replacement's
                // date and creator copied in.
                postData.setLastModifiedDate(newLastPost.getCreatedDate());
                postData.setCreatedBy(newLastPost.getCreatedBy());
            }
            // Flag false, unlike the true used when posts are created or approved.
            mForumHelperLocal.setForumSummary(postData, postPath.getFolderPath().getParentFolderPath(), false, 0);
            // The item is deleted only after the summary has been updated.
            coreService.deleteItem(postKey);
            cacheService.removeCachedObject("PostFeed", forumDO.getId().getGuid());
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (VersionMismatchException ve) {
            throw new SfSystemException(ve);
        } catch (RBACPermissionDeniedException ce) {
            throw new SfSystemException(ce);
        } catch (SearchQuerySyntaxException fe) {
            throw new SfSystemException(fe);
        }
    }

    /**
     * Builds a minimal PostDO (id, created date, creator username) for the forum summary from the
     * two rows of listLast2Posts, choosing the row that is not the deleted post.
     */
    private PostDO getTheSecondLastPost(PostList postList, ObjectKey currentPostId) {
        PostDO postDO = new PostDO();
        // With zero or one row, no replacement exists and null is returned.
        if (postList.size() > 1) {
            // The last row is the default choice.
            PostRow postRow = (PostRow)postList.get(postList.size()-1); // ideally - last
            // If the last row is the post being deleted, the row before it is used instead.
            if (currentPostId.getGuid().equals(postRow.getId().getGuid())) {
                postRow = (PostRow)postList.get(postList.size() -2);
            }
            // Only the fields the summary update reads are copied from the row.
            postDO.setCreatedDate(postRow.getCreatedDate());
            postDO.setId(postRow.getId());
            // Set createdBy
            postDO.setCreatedBy(postRow.getCreatedByUserName());

            return postDO;
        }
        // Null tells deletePost to keep the deleted post's own date and creator for the summary.
        return null;
    }


}
