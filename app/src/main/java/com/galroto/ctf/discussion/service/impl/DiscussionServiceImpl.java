/*
 * Implements the discussion service as one EJB singleton that handles forums, topics, posts,
 * moderators, trusted users and stored MIME parts, mostly by passing each call to a matching
 * injected helper bean. A few methods add their own logic. The folder-based post listings first
 * work out whether the current user moderates the forum. The project-wide private listing fills in
 * RBAC parameters on a combining filter. The moderator and trusted-user updates remove everyone
 * and then recreate the given names. Bulk approval walks the pending list and approves each post.
 * Startup runs inside a system-user transaction and links a messaging template to monitoring
 * events for forum updates.
 */
package com.galroto.ctf.discussion.service.impl;

import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.annotation.RequiredLicenseTypes;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.interceptor.LicenseInterceptor;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.discussion.ejb.impl.ForumHelperBean;
import com.galroto.ctf.discussion.ejb.impl.MimePartHelperBean;
import com.galroto.ctf.discussion.ejb.impl.ModeratorHelperBean;
import com.galroto.ctf.discussion.ejb.impl.PostHelperBean;
import com.galroto.ctf.discussion.ejb.impl.TopicHelperBean;
import com.galroto.ctf.discussion.ejb.impl.TrustedUserHelperBean;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.galroto.ctf.discussion.service.DiscussionServiceRemote;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.discussion.CannotDeleteFirstPostException;
import com.jalvinex.sf.server.services.discussion.DiscussionConstants;
import com.jalvinex.sf.server.services.discussion.DuplicateListNameException;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.discussion.ForumList;
import com.jalvinex.sf.server.services.discussion.ForumSummaryDO;
import com.jalvinex.sf.server.services.discussion.ForumSummaryList;
import com.jalvinex.sf.server.services.discussion.InvalidListNameException;
import com.jalvinex.sf.server.services.discussion.InvalidMessageIdException;
import com.jalvinex.sf.server.services.discussion.InvalidPostApprovalException;
import com.jalvinex.sf.server.services.discussion.MimePartList;
import com.jalvinex.sf.server.services.discussion.PendingPostStatusException;
import com.jalvinex.sf.server.services.discussion.PostDO;
import com.jalvinex.sf.server.services.discussion.PostList;
import com.jalvinex.sf.server.services.discussion.PostListFilter;
import com.jalvinex.sf.server.services.discussion.PostRejectContentException;
import com.jalvinex.sf.server.services.discussion.PostRejectHeaderException;
import com.jalvinex.sf.server.services.discussion.PostRow;
import com.jalvinex.sf.server.services.discussion.PostRuleRejectException;
import com.jalvinex.sf.server.services.discussion.TopicDO;
import com.jalvinex.sf.server.services.discussion.TopicList;
import com.jalvinex.sf.server.services.discussion.TopicSummaryList;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.messaging.MessagingTemplateDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ForumType;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PostKey;
import com.jalvinex.sf.server.types.PostType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TopicKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.mail.internet.MimeMessage;

/**
 * Container-managed singleton with bean-managed concurrency, so the container puts no lock around
 * these methods. Any thread-safety has to come from the helper beans. Calls pass through the
 * session and license interceptors and are limited to the listed license types. It is created only
 * after the cache, messaging and monitoring services named in DependsOn.
 */
@Profiled
@Singleton
@Local(DiscussionService.class)
@Remote(DiscussionServiceRemote.class)
@Interceptors( { SessionInterceptor.class, LicenseInterceptor.class })
@DependsOn({ "core.jar#CacheServiceImpl", "core.jar#MessagingServiceImpl", "core.jar#MonitoringServiceImpl" })
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@RequiredLicenseTypes({ LicenseType.ALM, LicenseType.SCM, LicenseType.COLLABORATION })
public class DiscussionServiceImpl extends Service implements DiscussionService {

	// The six helper beans hold the real forum, topic, post, MIME part, moderator and trusted-user
	// logic. Nearly every public method here forwards to exactly one of them and does not pass on
	// its sessionKey varargs.
	@Inject
	private ForumHelperBean mForumHelper;
	@Inject
	private TopicHelperBean mTopicHelper;
	@Inject
	private PostHelperBean mPostHelper;
	@Inject
	private MimePartHelperBean mMimePartHelper;
	@Inject
	private ModeratorHelperBean mModeratorHelper;
	@Inject
	private TrustedUserHelperBean mTrustedUserHelper;

	// Other services used directly by this class. Each call here passes an empty UserSessionKey
	// array rather than the caller's session key.
	@EJB
	private AuthenticationService authService;
	@EJB
	private CacheService cacheService;
	@EJB 
	private MessagingService messagingService;
	@EJB
	private MonitoringService monitoringService;
	@EJB
	private CoreService coreService;
	@EJB
	private AttachmentService attachmentService;
	// Debug messages are built only when debug logging is on, because every call below first
	// checks isDebugEnabled.
	@Inject
	private Logger smLogger;

	// Only the forum helper receives the project and root folder keys; no other helper is
	// initialised from here.
	public void initialize(ProjectKey projectId, FolderKey rootFolderId) {
		mForumHelper.initialize(projectId, rootFolderId);
	}
	
  // The serviceInfo argument is ignored. This runs the same startup routine that the container
  // already invokes through PostConstruct, so the template link step can run a second time.
  public void start(ServiceMetaData serviceInfo) {
    start();
  }
  
  // Looks up the forum change notification template and, when it is enabled, registers it with
  // monitoring for the update event of the forum folder category.
  @PostConstruct
	private void start() {
  	if(smLogger.isDebugEnabled()) {
  		smLogger.debug("Starting Discussion Service...");
  	}
  	// The flag is true only when this call opened a new system transaction context. Only that case
  	// is cleared in the finally block, so a context the caller already had stays in place.
  	boolean isNewTransactionContext = TransactionUtil.createSystemUserTransaction();
    try {
			MessagingTemplateDO changeTemplateDO = null;
			try {
				// A missing template throws an unchecked SfSystemException and stops startup. A
				// disabled template is ignored and leaves changeTemplateDO null.
				changeTemplateDO = messagingService.getMessagingTemplateData("forum_change_notification", new UserSessionKey[]{});
			} catch(NoSuchObjectException e) {
				throw new SfSystemException(e);
			} catch(TemplateDisabledException e) {
				/* Template disabled. Do nothing */
			}
			// Null here means the template was disabled, so no monitoring link is created.
			if(changeTemplateDO != null) {
				monitoringService.createMonitoringTemplateLink(changeTemplateDO.key(), "update",
				FolderEvent.getEventCategory(ForumType.getType()), new UserSessionKey[] {});
			}
    } finally {
  		// Runs even when the template lookup throws, so a context opened here is never left on the
  		// thread.
  		if(isNewTransactionContext) {
  			TransactionUtil.clearTransactionContext();
  		}
    }
  	if(smLogger.isDebugEnabled()) {
  		smLogger.debug("Started Discussion Service.");
  	}
  }

	// Short form of forum creation, filled in with fixed settings. Forums inside a project group
	// are refused before the helper is called.
	public ForumDO createForum(ProjectPath projectPath, String name, String listName, String title, String description,
			boolean listEnabled, String prefix, String footer, String type, UserSessionKey... sessionKey)
			throws InvalidNameException, ObjectAlreadyExistsException, DuplicateListNameException,
			InvalidListNameException, PermissionDeniedException {
  	// Throws an unchecked SfSystemException rather than one of the declared checked exceptions, so
  	// callers do not have to catch it.
  	if(projectPath.isProjectGroup()) {
  		throw new SfSystemException("Discussion forum not supported for project Group");
  	}
		// Fixed values: not private, reply-to "REPLYTOLIST", message size 0, the FORUM_POSTERS
		// level for both email and web posting, the FORUM_VIEWERS level for email monitoring, and
		// captcha "AN".
		return mForumHelper.createForum(projectPath, name, listName, title, description, listEnabled, prefix, footer, type, 
			false, "REPLYTOLIST", 0, DiscussionConstants.FORUM_POSTERS.intValue(), DiscussionConstants.FORUM_VIEWERS.intValue(), DiscussionConstants.FORUM_POSTERS.intValue(), 
			"AN");
	}

	// Full form of forum creation. It applies the same project-group check and passes every
	// setting through unchanged.
	public ForumDO createForum(ProjectPath projectPath, String name, String listName, String title, String description,
			boolean listEnabled, String prefix, String footer, String type, boolean isPrivate, String replyTo, int messageSize, int emailPosting, int emailMonitoring, int webPosting,
			String captcha, UserSessionKey... sessionKey)
			throws InvalidNameException, ObjectAlreadyExistsException, DuplicateListNameException,
			InvalidListNameException, PermissionDeniedException {
  	if(projectPath.isProjectGroup()) {
  		throw new SfSystemException("Discussion forum not supported for project Group");
  	}
		return mForumHelper.createForum(projectPath, name, listName, title, description, listEnabled, prefix, footer, type, 
			isPrivate, replyTo, messageSize, emailPosting, emailMonitoring, webPosting, captcha);
	}

	// Looks up the forum by its folder path; the overload below looks it up by project path and
	// mailing-list name.
	@Override
	public ForumDO getForumData(FolderPath forumPath, UserSessionKey... sessionKey) throws PermissionDeniedException {
		return mForumHelper.getForumData(forumPath);
	}
	
	@Override
	public ForumDO getForumData(ProjectPath projectPath, String listName, UserSessionKey... sessionKey) throws 
	InvalidListNameException, PermissionDeniedException {
		return mForumHelper.getForumData(projectPath, listName);
	}
	
	public ForumSummaryDO getForumSummaryData(FolderPath forumPath, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException, PermissionDeniedException {
		return mForumHelper.getForumSummaryData(forumPath);
	}

	// Passes the new post, the forum path, the create flag and the topic's post count to the forum
	// helper, which updates the forum summary.
	@Override
	public void setForumSummary(PostDO postData, FolderPath forumPath, boolean create, int postCountInTopic,
	    UserSessionKey... sessionKey) throws VersionMismatchException, NoSuchObjectException, PermissionDeniedException {
		mForumHelper.setForumSummary(postData, forumPath, create, postCountInTopic);
	}

	public void setForumData(ForumDO forumData, UserSessionKey... sessionKey) throws VersionMismatchException,
			NoSuchObjectException, DuplicateListNameException, InvalidListNameException, PermissionDeniedException {
		mForumHelper.setForumData(forumData);
	}

	// In the four listForums variants below, the third helper argument is the recursive flag
	// (false when the caller gives none). The fourth is true only in the WithMonitoring variants.
	public ForumSummaryList listForumSummary(ProjectPath projectPath, Filter filter, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {
		return mForumHelper.listForumSummary(projectPath, filter);
	}

	public ForumList listForums(ProjectPath projectPath, Filter filter, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {
		return mForumHelper.listForums(projectPath, filter, false, false);
	}

	// Same argument pattern as the non-recursive listForums, but routed to the helper's reply-to
	// listing.
	public ForumList listForumsWithReplyTo(ProjectPath projectPath, Filter filter, UserSessionKey... sessionKey)
	    throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {
		return mForumHelper.listForumsWithReplyTo(projectPath, filter, false, false);
	}

	public ForumList listForums(ProjectPath projectPath, Filter filter, boolean recursive, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {
		return mForumHelper.listForums(projectPath, filter, recursive, false);
	}

	public ForumList listForumsWithMonitoring(ProjectPath projectPath, Filter filter, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {
		return mForumHelper.listForums(projectPath, filter, false, true);
	}

	public ForumList listForumsWithMonitoring(ProjectPath projectPath, Filter filter, boolean recursive,
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
			PermissionDeniedException {
		return mForumHelper.listForums(projectPath, filter, recursive, true);
	}

	// Creates a topic from a forum path. It passes null in the slot after the path, where the
	// count-check variant below passes a poster id.
	public TopicDO createTopic(FolderPath forumPath, String messageId, String topicTitle, String message,
			StoredFileDO[] attachmentFiles, String ccRecipients, UserSessionKey... sessionKey)
			throws InvalidNameException, ObjectAlreadyExistsException, InvalidMessageIdException,
			PostRuleRejectException, PostRejectContentException, PostRejectHeaderException, PermissionDeniedException {
		return mTopicHelper.createTopic(forumPath, null, messageId, topicTitle, message, attachmentFiles, ccRecipients);
	}

	// Takes an already loaded ForumDO, an explicit poster id and the raw MimeMessage.
	// Email-sourced topics can therefore keep their original message.
	@Override
	public TopicDO createTopicWithCountCheck(ForumDO forumDO, String posterId, String messageId, String topicTitle,
			String message, StoredFileDO[] attachmentFiles, MimeMessage mimeMessage, UserSessionKey... sessionKey)
			throws InvalidNameException, ObjectAlreadyExistsException, InvalidMessageIdException,
			PostRuleRejectException, PostRejectContentException, PostRejectHeaderException, PermissionDeniedException {
		return mTopicHelper.createTopicWithCountCheck(forumDO, posterId, messageId, topicTitle, message,
				attachmentFiles, mimeMessage);
	}

	public TopicSummaryList listTopicSummary(FolderPath forumPath, Filter filter, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {
		return mTopicHelper.listTopicSummary(forumPath, filter);
	}

	// Topic listing across a project. The last helper flag is false here and true in the
	// WithMonitoring variant.
	public TopicList listTopics(ProjectPath projectPath, Filter filter, boolean recursive, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {
		return mTopicHelper.listTopics(projectPath, filter, recursive, false);
	}

	public TopicList listTopicsWithMonitoring(ProjectPath projectPath, Filter filter, boolean recursive,
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
			PermissionDeniedException {
		return mTopicHelper.listTopics(projectPath, filter, recursive, true);
	}

	@Override
	public TopicDO getTopicData(FolderPath topicPath, UserSessionKey... sessionKey) throws PermissionDeniedException {
		return mTopicHelper.getTopicData(topicPath);
	}

	// Updates the stored view count of a single topic identified by its key.
	public void incrementTopicViewCount(TopicKey topicKey, UserSessionKey... sessionKey) throws NoSuchObjectException,
			PermissionDeniedException {
		mTopicHelper.incrementTopicViewCount(topicKey);
	}

	@Override
	public void approvePost(ItemPath postPath, UserSessionKey... sessionKey) throws InvalidPostApprovalException,
			PermissionDeniedException {
		mPostHelper.approvePost(postPath);
	}

	// Sends plain rejection through the same helper method as rejectPostWithComment, with a null
	// comment, so both share one path.
	@Override
	public void rejectPost(ItemPath postPath, UserSessionKey... sessionKey) throws InvalidPostApprovalException,
			PermissionDeniedException {
		mPostHelper.rejectPostWithComment(postPath, null);
	}

  public void rejectPostWithComment(ItemPath postPath, String comment, UserSessionKey... sessionKey)
      throws InvalidPostApprovalException, PermissionDeniedException {
  	mPostHelper.rejectPostWithComment(postPath, comment);
  }

	// The three reject-message methods differ only in the message key given to the helper. Only
	// the MIME type variant passes an argument array, containing the reason.
	@Override
	public void sendRejectContentPostMessage(ForumDO forumDO, PostDO replyToPostDO, String subject, String posterId,
			UserSessionKey... sessionKey) throws PermissionDeniedException {
		mPostHelper.sendEmailFilterRejectPostMessage(forumDO, replyToPostDO, subject, posterId,
				"error.contentFilterViolation", null);
	}

	@Override
	public void sendRejectHeaderPostMessage(ForumDO forumDO, PostDO replyToPostDO, String subject, String posterId,
			UserSessionKey... sessionKey) throws PermissionDeniedException {
		mPostHelper.sendEmailFilterRejectPostMessage(forumDO, replyToPostDO, subject, posterId,
				"error.headerFilterViolation", null);
	}

	@Override
	public void sendRejectMimeTypePostMessage(ForumDO forumDO, PostDO replyToPostDO, String subject, String posterId,
			String reason, UserSessionKey... sessionKey) throws PermissionDeniedException {
		mPostHelper.sendEmailFilterRejectPostMessage(forumDO, replyToPostDO, subject, posterId,
				"error.illegalMimeTypes", new Object[] { reason });
	}

	// Removes a topic by its folder path through the topic helper.
	public void deleteTopic(FolderPath topicPath, UserSessionKey... sessionKey) throws PermissionDeniedException {
		mTopicHelper.deleteTopic(topicPath);
	}

	public void deleteForum(FolderPath forumPath, UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
			PermissionDeniedException {
		mForumHelper.deleteForum(forumPath);
	}

	// Web-side post creation. Poster id and MIME message are passed as null, unlike
	// createPostWithCountCheck, which supplies both.
	public PostDO createPost(FolderPath topicPath, String messageId, String title, String content, PostKey parentPostKey,
			StoredFileDO[] attachmentFiles, String ccRecipients, UserSessionKey... sessionKey)
			throws NoSuchObjectException, InvalidMessageIdException, PendingPostStatusException,
			PostRuleRejectException, PostRejectContentException, PostRejectHeaderException, PermissionDeniedException {
		return mPostHelper.createPost(topicPath, null, messageId, title, content, parentPostKey, attachmentFiles,
				ccRecipients, null);
	}

	@Override
	public PostDO createPostWithCountCheck(FolderPath topicPath, String posterId, String messageId, String title,
			String content, PostKey parentPostKey, StoredFileDO[] attachmentFiles, MimeMessage mimeMessage,
			UserSessionKey... sessionKey) throws NoSuchObjectException, InvalidMessageIdException,
			PendingPostStatusException, PostRuleRejectException, PostRejectContentException, PostRejectHeaderException,
			PermissionDeniedException {
		return mPostHelper.createPostWithCountCheck(topicPath, posterId, messageId, title, content, parentPostKey,
				attachmentFiles, mimeMessage);
	}

	@Override
	public void setPostComment(PostKey postKey, String postComment, UserSessionKey... sessionKey)
			throws NoSuchObjectException, PermissionDeniedException {
		mPostHelper.setPostComment(postKey, postComment);
	}

	@Override
	public void setPostMessageId(PostKey postKey, String messageId, UserSessionKey... sessionKey)
			throws NoSuchObjectException, PermissionDeniedException {
		mPostHelper.setPostMessageId(postKey, messageId);
	}

	// Finds a post from an email Message-ID within one forum, which lets incoming mail be tied to
	// an existing post.
	@Override
	public PostDO getPostDataFromMessageId(String messageId, String forumId, UserSessionKey... sessionKey)
			throws NoSuchObjectException, PermissionDeniedException {
		return mPostHelper.getPostDataFromMessageId(messageId, forumId);
	}

	// Returns the helper's verdict on whether the attachments and message text fit within
	// messageSize.
	public boolean checkAttachTotalSizeRule(StoredFileDO[] attachmentFiles, int messageSize, String message,
	    UserSessionKey... sessionKey) throws PermissionDeniedException {
		return mPostHelper.checkAttachTotalSizeRule(attachmentFiles, messageSize, message);
	}
	
	// The moderator flag comes from the topic's parent folder, which is the forum. Each call
	// therefore loads the forum data and the current user before listing.
	public PostList listPosts(FolderPath topicPath, Filter filter, UserSessionKey... sessionKey)
	    throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {
		return mPostHelper.listPosts(topicPath, filter, isLoggedUserModerator(topicPath.getParentFolderPath()));
	}
	
	public PostList listPosts(FolderPath topicPath, Filter filter, boolean isPrivate, UserSessionKey... sessionKey)
	    throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {
		return mPostHelper.listPosts(topicPath, filter, isLoggedUserModerator(topicPath.getParentFolderPath()), isPrivate);
	}

	// Threaded variants follow the same moderator lookup as the flat listings above.
	public PostList listThreadedPosts(FolderPath topicPath, Filter filter, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {
		return mPostHelper.listThreadedPosts(topicPath, filter, isLoggedUserModerator(topicPath.getParentFolderPath()));
	}

	public PostList listThreadedPosts(FolderPath topicPath, Filter filter, boolean isPrivate,
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
			PermissionDeniedException {
		return mPostHelper.listThreadedPosts(topicPath, filter, isLoggedUserModerator(topicPath.getParentFolderPath()),
				isPrivate);
	}

	// Project-wide listing always passes false for the moderator flag, so no moderator check is
	// made here.
	public PostList listPosts(ProjectPath projectPath, Filter filter, boolean recursive, boolean onlyApprovedPosts,
	    UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
	    PermissionDeniedException {
		return mPostHelper.listPosts(projectPath, filter, false, recursive, onlyApprovedPosts);
	}

	// When the filter combines several filters, it is changed in place. RBAC parameters are set so
	// that rows are checked against the forum application's root folder.
	public PostList listPosts(ProjectPath projectPath, Filter filter, boolean recursive, boolean onlyApprovedPosts, boolean isPrivate, 
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
	    PermissionDeniedException {
		
		if ( filter instanceof FilterCombiner ) {
			// All forums of the project sit under this single application folder. That folder and
			// its project path are the scope handed to the filter.
			FolderPath forumRootFolderPath = DiscussionApplication.getApplicationFolder(projectPath);
			Operation operation  = null;
			// Private listings need the view-private-post operation; other listings need plain
			// view.
			if (isPrivate ) {
				operation = PostType.CATEGORY_VIEW.VIEW_PRIVATE_POST;
			} else {
				operation = PostType.CATEGORY_VIEW.VIEW;
			}
			((FilterCombiner)filter).setRBACParameters(forumRootFolderPath, forumRootFolderPath.getProjectPath(), operation, 
				PostListFilter.FORUM_PATH_STRING, PostListFilter.PROJECT_PATH_STRING, true, false);
		}
		
		// Other filter types reach the helper unchanged and get no RBAC parameters set here.
		return mPostHelper.listPosts(projectPath, filter, false, recursive, onlyApprovedPosts, isPrivate);
	}
	// Feed listing for one forum, capped at numRows rows by the helper.
	public PostList listFeedPosts(ProjectPath projectPath, String forumId, Filter filter, int numRows,
	    UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
	    PermissionDeniedException {
		return mPostHelper.listFeedPosts( projectPath, forumId, filter, numRows);
	}

	// Two lookups by item path or by post key; only the key form declares NoSuchObjectException.
	public PostDO getPostData(ItemPath postPath, UserSessionKey... sessionKey) throws PermissionDeniedException {
		return mPostHelper.getPostData(postPath);
	}

	@Override
	public PostDO getPostData(PostKey postKey, UserSessionKey... sessionKey) throws NoSuchObjectException,
			PermissionDeniedException {
		return mPostHelper.getPostData(postKey);
	}
	
  // Moderator checks use string ids for both the user and the forum.
  @Override
  public boolean isModerator(String userId, String forumId, UserSessionKey... sessionKey) throws PermissionDeniedException {
  	return mModeratorHelper.isModerator(userId, forumId);
  }
  
  @Override
  public UserDO[] getUserDataForModerators(String forumId, boolean ignorePostPermission, UserSessionKey... sessionKey)
      throws NoSuchObjectException, PermissionDeniedException {
  	return mModeratorHelper.getUserDataForModerators(forumId, ignorePostPermission);
  }
  
  @Override
  public boolean removeAllModerators(String forumId, UserSessionKey... sessionKey) throws PermissionDeniedException {
  	return mModeratorHelper.removeAllModerators(forumId);
  }

	// Replaces the forum's moderators with the named users. Nothing is created unless
	// removeAllModerators returns true. Each name is turned into a user GUID through the core
	// service before it is added.
	public boolean updateModerators(String[] userNames, String forumId, UserSessionKey... sessionKey)
	    throws PermissionDeniedException {
		boolean success = false;
		if (removeAllModerators(forumId)) {
			try {
				// A null userNames array would throw here. An empty array removes everyone and
				// returns true.
				for (int i = 0; i < userNames.length; i++) {
					// Assumes getObjectKey returns a UserKey for a user name; any other key type
					// makes this cast throw.
					createModerator(forumId, ((UserKey) coreService.getObjectKey(userNames[i], new UserSessionKey[] {})).getGuid());
				}
				// Reached only when every name resolved and was added. A lookup or create failure
				// skips this line and returns false, and the users added before the failure
				// remain.
				success = true;
			} catch (NoSuchObjectException e) {
			} catch (PermissionDeniedException e) {
			}
		}
		return success;
	}

	// Trusted-user methods mirror the moderator methods and use the trusted-user helper.
	public boolean isTrustedUser(String userId, String forumId, UserSessionKey... sessionKey)
	    throws PermissionDeniedException {
		return mTrustedUserHelper.isTrustedUser(userId, forumId);
	}

	public UserDO[] getUserDataForTrustedUsers(String forumId, boolean ignorePostPermission,
	    UserSessionKey... sessionKey) throws NoSuchObjectException, PermissionDeniedException {
		return mTrustedUserHelper.getUserDataForTrustedUsers(forumId, ignorePostPermission);
	}

	public boolean removeAllTrustedUsers(String forumId, UserSessionKey... sessionKey) throws PermissionDeniedException {
		return mTrustedUserHelper.removeAllTrustedUsers(forumId);
	}

	// Same remove-then-recreate sequence as updateModerators, applied to trusted users.
	public boolean updateTrustedUsers(String[] userNames, String forumId, UserSessionKey... sessionKey)
	    throws PermissionDeniedException {
		boolean success = false;
		if (removeAllTrustedUsers(forumId)) {
			try {
				for (int i = 0; i < userNames.length; i++) {
					createTrustedUser(forumId, ((UserKey) coreService.getObjectKey(userNames[i], new UserSessionKey[] {})).getGuid());
				}
				success = true;
			} catch (NoSuchObjectException e) {
			} catch (PermissionDeniedException e) {
			}
		}
		return success;
	}
	
  // Approves every pending post in the forum. It lists them with no filter and approves each one
  // in turn through approvePost.
  public void approveAllPosts(ProjectPath projectPath, String forumId, UserSessionKey... sessionKey)
      throws PermissionDeniedException {
  	PostList postList = null;
  	try {
  		// A null filter asks the helper for the full pending list. Its checked exceptions are
  		// wrapped as unchecked SfSystemException.
  		postList = mPostHelper.listApprovalMails(projectPath, forumId, null);
		} catch (RBACPermissionDeniedException ex) {
			throw new SfSystemException(ex);
		} catch (SearchQuerySyntaxException ex) {
			throw new SfSystemException(ex);
		}
  	// Each row is cast to PostRow, and its id is resolved to an item path before approval. The
  	// first lookup or approval failure ends the loop and skips the rest.
  	for(Object postObject : postList) {
  		PostRow postRow = (PostRow)postObject;
  		try {
    		approvePost(coreService.getItemPath(postRow.getId(), new UserSessionKey[] {}));
  		} catch (NoSuchObjectException ex) {
  			throw new SfSystemException(ex);
  		} catch (InvalidPostApprovalException ex) {
  			throw new SfSystemException(ex);
  		}
  	}
  }

	// Pending-post counts per forum are gathered by the forum helper.
	public ForumSummaryList countApprovalMailsAllProjects(ProjectPath projectPath, UserSessionKey... sessionKey)
	    throws RBACPermissionDeniedException, PermissionDeniedException {
		return mForumHelper.countApprovalMailsAllProjects(projectPath);
	}

	// The moderator check uses the user reported by authService, not the userId argument. A
	// missing current user or a non-moderator gets RBACPermissionDeniedException.
	public PostList listApprovalMails(ProjectPath projectPath, String userId, String forumId, Filter filter,
	    UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
	    PermissionDeniedException {
		User currentUser = authService.getCurrentUserPOJO(new UserSessionKey[]{});
		if (currentUser != null && isModerator(currentUser.getId(), forumId)) {
			return mPostHelper.listApprovalMails(projectPath, forumId, filter);
		}
		throw new RBACPermissionDeniedException("Only Moderator can view pending posts");
	}

	/**
	 * Implementations of getStatus methods
	 */

	public String getStatus(ForumDO forumDO, UserDO userData, UserSessionKey... sessionKey) throws PermissionDeniedException {
		return mForumHelper.getStatus(forumDO, userData);
	}

	// Overload that takes the User object instead of UserDO and gives the same forum helper call.
	public String getStatus(ForumDO forumDO, User userData, UserSessionKey... sessionKey)
			throws PermissionDeniedException {
		return mForumHelper.getStatus(forumDO, userData);
	}

	// The first post of a topic cannot be deleted this way, as the declared
	// CannotDeleteFirstPostException shows.
	public void deletePost(ItemPath postPath, UserSessionKey... sessionKey) throws CannotDeleteFirstPostException,
			PermissionDeniedException {
		mPostHelper.deletePost(postPath);
	}

	// A null attachment array does nothing. Otherwise the post path is resolved to an item key and
	// the attachment service stores the files.
	public void addAttachments(ItemPath postPath, StoredFileDO[] attachmentFiles, UserSessionKey... sessionKey)
	    throws PermissionDeniedException {
	  if (attachmentFiles != null) {
			attachmentService.createAttachments(coreService.getItemKey(postPath, new UserSessionKey[] {}), attachmentFiles, 
					new UserSessionKey[] {});
	  }
  }

	// Adds one moderator by forum id and user id. updateModerators calls it once per name.
	public void createModerator(String forumId, String userId, UserSessionKey... sessionKey) throws NoSuchObjectException,
	PermissionDeniedException {
		mModeratorHelper.createModerator(forumId, userId);
	}

  @Override
  public void createTrustedUser(String forumId, String userId, UserSessionKey... sessionKey) throws NoSuchObjectException,
	    PermissionDeniedException {
		mTrustedUserHelper.createTrustedUser(forumId, userId);
	}

  // Confirmation mail for a registered user; the guest form below takes an email address instead
  // of a username and no subscription type.
  @Override
  public void sendConfirmationMessage(String purpose, String username, String forumTitle, int subscriptionType, UserSessionKey... sessionKey) 
	    throws PermissionDeniedException {
		mForumHelper.sendConfirmationMessage(purpose, username, forumTitle, subscriptionType);
	}

  @Override
  public void sendConfirmationMessageForGuest(String purpose, String email, String forumTitle, UserSessionKey... sessionKey) 
	    throws PermissionDeniedException {
		mForumHelper.sendConfirmationMessageForGuest(purpose, email, forumTitle);
	}

  // Guest probes pass a null username and the sender's address. User probes below pass the
  // username and a null address, so the helper receives exactly one of the two.
  @Override
  public void sendGuestSubscriptionProbe(String fromEmail, int subscriptionType, ForumDO forumDO, UserSessionKey... sessionKey) 
	throws InvalidUsernameException, PermissionDeniedException {
		mForumHelper.sendSubscriptionProbe(null, fromEmail, subscriptionType, forumDO);
	}

  @Override
  public void sendUserSubscriptionProbe(String username, int subscriptionType, ForumDO forumDO, UserSessionKey... sessionKey) 
	throws InvalidUsernameException, PermissionDeniedException {
		mForumHelper.sendSubscriptionProbe(username, null, subscriptionType, forumDO);
	}

  // Loads the forum to get its GUID, then asks the moderator helper whether the current
  // authenticated user moderates it.
  private boolean isLoggedUserModerator(FolderPath forumPath) throws PermissionDeniedException {
  	boolean loggedInModerator = false;
	  ForumDO forumDO = getForumData(forumPath);
	  User userData = authService.getCurrentUserPOJO(new UserSessionKey[]{});
	  if (isModerator(userData.getId(), forumDO.getId().getGuid())) {
	  	loggedInModerator = true;
	  }
  	return loggedInModerator;
  }

  // Search listing across a project; the moderator flag is fixed to false, as in the project-wide
  // listPosts.
  public PostList listSearchPosts(ProjectPath projectPath, Filter filter, boolean recursive, boolean onlyApprovedPosts,
      UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
      PermissionDeniedException {
    return mPostHelper.listSearchPosts(projectPath, filter, false, recursive, onlyApprovedPosts);
  }

	// MIME part methods work on any object key, for example a post that came from email.
	@Override
	public MimePartList listMimeParts(ObjectKey objectId, UserSessionKey... sessionKey) throws PermissionDeniedException {
	  return mMimePartHelper.listMimeParts(objectId);
  }

	public void deleteMimeParts( ObjectKey objectId, UserSessionKey... sessionKey )	throws PermissionDeniedException {
	  mMimePartHelper.deleteMimeParts( objectId );
	}
	
	@Override
	public String getHeaderValue(String name, ObjectKey objectKey, UserSessionKey... sessionKey) throws PermissionDeniedException{
		return mMimePartHelper.getHeaderValue(name, objectKey);
	}
	
	// Lets the helpers tidy up before a post, forum or topic is deleted. The projectDeleteContext
	// flag is passed on unchanged.
	@Override
	public void prepareForDeletePost(IItem post, boolean projectDeleteContext, UserSessionKey... sessionKey)
    throws PermissionDeniedException {
		mPostHelper.prepareForDeletePost(post, projectDeleteContext);
	}

	@Override
	public void prepareForDeleteForum(FolderPath forumPath, boolean projectDeleteContext,
	    UserSessionKey... sessionKey) throws PermissionDeniedException {
	  mForumHelper.prepareForDeleteForum( forumPath, projectDeleteContext);
  }

	// Project copy is split in two calls: the forum helper copies the application folders and the
	// topic helper copies the items.
	public void copyApplicationFolders(ProjectKey sourceProjectKey, ProjectKey targetProjectKey,
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException, NoSuchObjectException {
	  mForumHelper.copyApplicationFolders(sourceProjectKey, targetProjectKey);
  }

	public void copyApplicationItems(ProjectKey sourceProjectKey, ProjectKey targetProjectKey,
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException, NoSuchObjectException {
		mTopicHelper.copyApplicationItems(sourceProjectKey, targetProjectKey);
	}

 	@Override
 	public void prepareForDeleteTopic(TopicKey topicKey, boolean projectDeleteContext, UserSessionKey... sessionKey) {
		mTopicHelper.prepareForDeleteTopic(topicKey, projectDeleteContext);
	}

 	// Turns a stored header string back into a raw List; the element type is whatever the MIME
 	// part helper produces.
 	@Override
 	public List deserializeMailHeaders(String mailHeaderStr, UserSessionKey... sessionKey) throws PermissionDeniedException {
		return mMimePartHelper.deserializeMailHeaders(mailHeaderStr);
	}

}
