/*
 * Manages discussion topics: creating a topic with its first post, listing topics and topic
 * summaries, counting approved posts, deleting topics, and copying approved topics with their
 * posts and attachments from one project to another. Each creation path runs message filters, then
 * create() builds the repository entity and registers it as a folder extension under its forum,
 * then PostHelperBean adds the initial post, and finally a monitoring subscription and a folder
 * create event follow. Listing and counting build Query objects from field descriptors, equality
 * and join clauses, and let AccessControlService add permission conditions. Copying first switches
 * the target project's moderated forums to "UF", then recreates topics, then posts, mapping source
 * ids to target ids, and finally restores "MF" and records the id map.
 */
package com.galroto.ctf.discussion.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.galroto.ctf.discussion.model.Post;
import com.galroto.ctf.discussion.model.Topic;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.server.apps.discussion.PostsPerMinuteQuery;
import com.jalvinex.sf.server.apps.discussion.TopicListQuery;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.QueryUtils;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.discussion.ForumFields;
import com.jalvinex.sf.server.fields.discussion.PostFields;
import com.jalvinex.sf.server.fields.discussion.TopicFields;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.discussion.CannotDeleteFirstPostException;
import com.jalvinex.sf.server.services.discussion.DuplicateListNameException;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.discussion.InvalidListNameException;
import com.jalvinex.sf.server.services.discussion.InvalidMessageIdException;
import com.jalvinex.sf.server.services.discussion.PendingPostStatusException;
import com.jalvinex.sf.server.services.discussion.PostDO;
import com.jalvinex.sf.server.services.discussion.PostList;
import com.jalvinex.sf.server.services.discussion.PostRejectContentException;
import com.jalvinex.sf.server.services.discussion.PostRejectHeaderException;
import com.jalvinex.sf.server.services.discussion.PostRow;
import com.jalvinex.sf.server.services.discussion.PostRuleRejectException;
import com.jalvinex.sf.server.services.discussion.TopicDO;
import com.jalvinex.sf.server.services.discussion.TopicList;
import com.jalvinex.sf.server.services.discussion.TopicRow;
import com.jalvinex.sf.server.services.discussion.TopicSummaryList;
import com.jalvinex.sf.server.services.discussion.TopicSummaryRow;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.messaging.InvalidMessageDestinationException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ForumKey;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PostKey;
import com.jalvinex.sf.server.types.PostType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.StoredFileKey;
import com.jalvinex.sf.server.types.TopicKey;
import com.jalvinex.sf.server.types.TopicType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.mail.internet.MimeMessage;
import javax.persistence.NoResultException;

/**
 * Dependent-scoped helper, so each injection point gets its own instance; apart from the injected
 * collaborators it keeps no state between calls.
 */
@Dependent
public class TopicHelperBean extends DiscussionHelperBean {
	/**
	 * Creates initial posts and replies, applies message filters, reads post data, deletes posts
	 * and lists posts for copying.
	 */
	@Inject
	private PostHelperBean postHelper;

	/**
	 * Supplies forum data and updates the forum summary when a topic is deleted.
	 */
	@EJB
	private DiscussionService discussionService;

	/**
	 * Used only to drop the forum's "PostFeed" cache entry after a topic is deleted.
	 */
	@EJB
	private CacheService cacheService;

	/**
	 * Adds the permission conditions to the public and private topic list queries.
	 */
	@EJB
	private AccessControlService accessControlService;
	/**
	 * Resolves folder keys and paths, registers topic folder extensions, deletes topic folders and
	 * resolves project paths.
	 */
	@EJB
	private CoreService coreService;
	/**
	 * Creates the creator's (or guest poster's) subscription once an initial post has status "A".
	 */
	@EJB
	private MonitoringService monitoringService;

	/**
	 * Supplies the current user for the posts-per-minute check.
	 */
	@EJB
	private AuthenticationService authService;

	/**
	 * Blacklists the current user's email address when the posting rate is exceeded.
	 */
	@EJB
	private MessagingService messagingService;

	/**
	 * Supplies the posting-rate limit and the file storage root used when copying attachments.
	 */
	@Inject
	private ConfigurationHelperBean configurationHelperBean;

	/**
	 * Registers each copied raw file as a new stored file during project copies.
	 */
	@EJB
	private FileStorageService fileStorageService;

	/**
	 * Reads a source post's attachments and attaches the copied files to the target post.
	 */
	@EJB
	private AttachmentService attachmentService;

	/**
	 * Reads and saves forum data so copyApplicationItems can switch forum types back and forth.
	 */
	@Inject
	private ForumHelperBean mForumHelper;

	@Inject
	private Logger smLogger;

	/**
	 * Creates a Topic
	 */
	public TopicDO createTopic(FolderPath forumPath, String posterId,
			String messageId, String topicTitle, String message,
			StoredFileDO[] attachmentFiles, String ccRecipients)
					throws InvalidNameException, ObjectAlreadyExistsException,
					InvalidMessageIdException, PostRuleRejectException,
					PostRejectContentException, PostRejectHeaderException {
		// The forum path is turned into a folder key and then full folder data; a missing forum
		// raises an unchecked SfSystemException instead of a checked exception.
		FolderDO forumData = null;
		try {
			forumData = coreService.getFolderData(
					coreService.getFolderKey(forumPath),
					new UserSessionKey[0]);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
		// Passes no MimeMessage, so the message filters see no mail headers and the poster id is
		// the one given by the caller.
		return createTopic(forumData, posterId, messageId, topicTitle, message,
				attachmentFiles, ccRecipients, null);
	}

	/**
	 * Creates a Topic
	 */
	public TopicDO createTopic(FolderDO folderDO, String messageId,
			String topicTitle, String message,
			StoredFileDO[] attachmentFiles, boolean skipInitialPost)
					throws InvalidNameException, ObjectAlreadyExistsException,
					InvalidMessageIdException, PostRuleRejectException,
					PostRejectContentException, PostRejectHeaderException {
		// Filters run before anything is created, so a rejection thrown here leaves no topic
		// folder behind; no MimeMessage is passed.
		postHelper.applyMessageFilters(topicTitle, message, null);
		Topic topicLocal = null;
		PostDO postData = null;
		// Any exception inside this block, including rejections from createInitialPost, is logged
		// and wrapped as SfSystemException, so those checked exceptions never reach the caller in
		// their declared form.
		try {
			topicLocal = create(folderDO.getPath(), topicTitle);
			if (!skipInitialPost) {
				// The topic's own folder path is needed here because it is the parent folder for
				// the initial post.
				TopicDO topicData = getTopicData(topicLocal);
				FolderPath topicFolder = topicData.getPath();

				// No poster id, cc recipients or MimeMessage are passed for this initial post.
				postData = postHelper.createInitialPost(
						folderDO.getId().getGuid(), topicFolder, null,
						messageId, topicTitle, message, attachmentFiles, null,
						null);
			}
		} catch (Exception e) {
			smLogger.error("Error creating Topic folder.");
			throw new SfSystemException(e);
		}
		// A new TopicDO is built after the block; when skipInitialPost is true this is the only
		// place topic data is read.
		TopicDO topicData = getTopicData(topicLocal);
		// need to set TopicDO status to Post status
		if (null != postData) {
			// The topic takes the initial post's status; with skipInitialPost the status stays as
			// getTopicData set it.
			topicData.setStatus(postData.getStatus());
		}
		try {
			// A subscription is made only when an initial post exists with status "A"; a "nobody"
			// creator gets none here, unlike the MimeMessage overload, which creates a guest
			// subscription.
			if (null != postData
					&& postData.getStatus().equals("A")) {
				if (!"nobody".equals(topicData.getCreatedBy())) {
					monitoringService.createMonitoringSubscription(
							topicData.getPath(), topicData.getId(),
							topicData.getCreatedBy(), new UserSessionKey[0]);
				}
			}
		} catch (InvalidUsernameException e) {
			smLogger.error("Error creating Forum folder.");
			throw new SfSystemException(e);
		}
		if (smLogger.isDebugEnabled()) {
			smLogger.debug("Created Topic "
					+ topicData.getPath().getFolderPathString());
		}
		
		// Fired last, after the status has been copied from the post, so the event carries the
		// final TopicDO.
		FolderEvent.notifyCreate(topicData);
		
		return topicData;
	}

	/**
	 * Shared by both createTopic overloads and by copyApplicationItems; it creates the topic but
	 * no post, subscription or event.
	 */
	Topic create(FolderPath forumPath, String title) {
		// The repository entity comes first because its id becomes the key of the folder extension
		// below.
		Topic topicLocal = topicRepo.create(forumPath, title);

		// The forum's folder key is the parent under which the topic folder is registered.
		FolderKey forumId = coreService.getFolderKey(forumPath);
		try {
			// Registers the topic id as a TopicType folder extension titled with the topic title;
			// any registration failure is rethrown unchecked.
			coreService.createFolderExtension(new TopicKey(topicLocal.getId()),
					forumId, null, title, null, TopicType.getType());
		} catch (NoSuchObjectException | ObjectAlreadyExistsException
				| InvalidNameException e) {
			throw new SfSystemException(e);
		}
		return topicLocal;
	}

	/**
	 * Creates a Topic
	 */
	public TopicDO createTopic(FolderDO folderDO, String posterId,
			String messageId, String topicTitle, String message,
			StoredFileDO[] attachmentFiles, String ccRecipients,
			MimeMessage mimeMessage) throws InvalidNameException,
			ObjectAlreadyExistsException, InvalidMessageIdException,
			PostRuleRejectException, PostRejectContentException,
			PostRejectHeaderException {
		// The MimeMessage is handed to the filters so header-based rules can apply as well as
		// title and body rules.
		postHelper.applyMessageFilters(topicTitle, message, mimeMessage);
		Topic topicLocal = null;
		PostDO postDO = null;
		// Only PermissionDeniedException is wrapped here; the other declared rejection exceptions
		// from createInitialPost propagate to the caller unchanged.
		try {
			topicLocal = create(folderDO.getPath(), topicTitle);

			TopicDO topicData = getTopicData(topicLocal);
			FolderPath topicFolder = topicData.getPath();

			// Unlike the skipInitialPost overload, this passes the poster id, cc recipients and
			// MimeMessage through to the initial post.
			postDO = postHelper.createInitialPost(
					folderDO.getId().getGuid(), topicFolder, posterId,
					messageId, topicTitle, message, attachmentFiles,
					ccRecipients, mimeMessage);
		} catch (PermissionDeniedException e) {
			smLogger.error("Permission Denied");
			throw new SfSystemException(e);
		}
		TopicDO topicData = getTopicData(topicLocal);
		// need to set TopicDO status to Post status
		topicData.setStatus(postDO.getStatus());
		try {
			// Only an initial post with status "A" leads to a subscription; any other status
			// creates none.
			if (postDO.getStatus().equals("A")) {
				// A topic created by "nobody" gets a guest subscription keyed by posterId rather
				// than by the creator username.
				if ("nobody".equals(topicData.getCreatedBy())) {
					monitoringService.createGuestMonitoringSubscription(
							topicData.getPath(), topicData.getId(), posterId, 1,
							"A", new UserSessionKey[0]);
				} else {
					monitoringService.createMonitoringSubscription(
							topicData.getPath(), topicData.getId(),
							topicData.getCreatedBy(), new UserSessionKey[0]);
				}
			}
		} catch (InvalidUsernameException e) {
			smLogger.error("Error creating Forum folder.");
			throw new SfSystemException(e);
		}
		if (smLogger.isDebugEnabled()) {
			smLogger.debug("Created Topic "
					+ topicData.getPath().getFolderPathString());
		}
		FolderEvent.notifyCreate(topicData);
		return topicData;
	}

	/**
	 * Creates a Topic
	 */
	public TopicDO createTopicWithCountCheck(ForumDO forumDO, String posterId,
			String messageId, String topicTitle, String message,
			StoredFileDO[] attachmentFiles, MimeMessage mimeMessage)
					throws InvalidNameException, ObjectAlreadyExistsException,
					InvalidMessageIdException, PostRuleRejectException,
					PostRejectContentException, PostRejectHeaderException {
		// Configuration and the current user are read fresh on each call for the rate check below.
		ConfigurationDO configDO = configurationHelperBean.getConfiguration();
		User userData = authService.getCurrentUserPOJO(new UserSessionKey[0]);
		// Counts the current user's posts in this forum through PostsPerMinuteQuery, using the
		// username and the forum guid.
		int count = PostsPerMinuteQuery.execute(userData.getUsername(),
				forumDO.getId().getGuid());
		// The comparison is strict: with a limit of 5, a count of 6 blacklists the email but a
		// count of 5 does not; in both cases the topic is still created below.
		if (count > configDO.getMaxPostsPerMinute()) {
			try {
				messagingService.blacklistEmailAddress(userData.getEmail(),
						new UserSessionKey[0]);
			} catch (InvalidMessageDestinationException e) {
				// A failed blacklist is only logged as a warning and does not stop topic creation.
				smLogger.warn(
						"Could not blacklist email: "
								+ userData.getEmail(),
								e);
			}
		}
		// A non-empty forum prefix is joined to the title with a space: prefix "[dev]" and title
		// "Build" give "[dev] Build"; a null or empty prefix leaves the title unchanged.
		if (forumDO.getPrefix() != null && !forumDO.getPrefix().equals("")) {
			topicTitle = forumDO.getPrefix() + " " + topicTitle;
		}
		// ForumDO is passed where FolderDO is expected; cc recipients are null for this path.
		return createTopic(forumDO, posterId, messageId, topicTitle, message,
				attachmentFiles, null, mimeMessage);
	}

	/**
	 * Returns a TopicSummaryList for the specified forum.
	 */
	public TopicSummaryList listTopicSummary(FolderPath forumPath,
			Filter filter) throws RBACPermissionDeniedException,
			SearchQuerySyntaxException, PermissionDeniedException {
		// Rows come from TopicListQuery and post counts from a separate grouped query; the two are
		// joined in memory below.
		TopicSummaryList list = getTopicSummaryList(forumPath, filter);
		Map postCountMap = getPostCountsInForumByTopic(forumPath);

		// These names must stay in the same order as the values each TopicSummaryRow exposes for
		// these columns.
		list.setColumnNames(new String[] { "title", "postCount", "viewCount",
				"lastPostByUserName", "lastPostByFullName", "lastPostDate",
				"createdByUsername", "createdByFullName", "createdDate", "monitoringUserId" });
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			TopicSummaryRow row = (TopicSummaryRow) iterator.next();
			// The lookup works only if each row id equals the topicId value returned by the count
			// query; a topic with no approved, non-deleted posts has no map entry and gets 0.
			Integer postCount = (Integer) postCountMap.get(row.getId());
			if (postCount != null) {
				row.setPostCount(postCount);
			} else {
				row.setPostCount(new Integer(0));
			}
		}
		return list;
	}

	/**
	 * Returns a Map containing postCounts for all the topics in the specified
	 * forum
	 *
	 */
	private Map getPostCountsInForumByTopic(FolderPath forumPath) {
		Operation operation = PostType.CATEGORY_VIEW.VIEW;
		PostFields post = new PostFields();
		Query query = new Query();

		// The post's extension item folder is its topic, so the parent folder path is the forum
		// path used to filter.
		FieldElement forumPathElement = query.addMember(post.extensionItem()
				.folder().parentFolder().path(), "forumPath");
		FieldElement projectPathElement = query.addMember(post.extensionItem()
				.folder().project().path(), "projectPath");
		FieldElement postIdElement = query.addMember(post.id(), "postId");
		FieldElement postCount = query.addOperator(Aggregators.COUNT,
				postIdElement, "count");
		FieldElement topicIdElement = query.addMember(post.extensionItem()
				.folder().id(), "topicId");
		FieldElement topicDeleted = query.addMember(
				post.extensionItem().folder().deleted(), "topicDeleted");
		FieldElement postDeleted = query.addMember(post.extensionItem()
				.deleted(), "postDeleted");
		FieldElement postStatus = query.addMember(post.status(), "postStatus");

		// Restricts the count to posts in this forum and project whose topic and post are both not
		// deleted and whose status is "A".
		query.addWhere(new EqualityClause(forumPathElement, EqualityClause.EQUALS, forumPath
				.getFolderPathString()));
		query.addWhere(new EqualityClause(projectPathElement, EqualityClause.EQUALS, forumPath
				.getProjectPathString()));
		query.addWhere(new EqualityClause(topicDeleted, EqualityClause.EQUALS,
				QueryConstants.BOOLEAN_FALSE));
		query.addWhere(new EqualityClause(postDeleted, EqualityClause.EQUALS,
				QueryConstants.BOOLEAN_FALSE));
		query.addWhere(new EqualityClause(postStatus, EqualityClause.EQUALS,
				"A"));

		// Grouping by topic id gives one row per topic, each holding the topic id and its post
		// count.
		query.addSelect(topicIdElement);
		query.addSelect(postCount);
		query.addGroupByColumn(topicIdElement);

		// Topics with no matching posts produce no row at all, which is why listTopicSummary
		// defaults missing entries to 0.
		List countList = query.selectMultiple(null);

		Map countMap = new HashMap();

		Iterator i = countList.iterator();
		while (i.hasNext()) {
			Object[] objects = (Object[]) i.next();
			// Index 0 is the topic id and index 1 the count, in the order the select columns were
			// added.
			countMap.put(objects[0], objects[1]);
		}

		return countMap;
	}

	/**
	 * Returns the number of approved, non-deleted posts in the specified topic
	 */
	public int getPostCountsInForumForTopic(FolderPath topicPath) {
		Operation operation = PostType.CATEGORY_VIEW.VIEW;
		PostFields post = new PostFields();
		Query query = new Query();

		// Here the post's own folder path is compared directly, because the given path is the
		// topic's path rather than the forum's.
		FieldElement topicPathElement = query.addMember(post.extensionItem()
				.folder().path(), "topicPath");
		FieldElement projectPathElement = query.addMember(post.extensionItem()
				.folder().project().path(), "projectPath");
		FieldElement postIdElement = query.addMember(post.id(), "postId");
		FieldElement postCount = query.addOperator(Aggregators.COUNT,
				postIdElement, "count");
		FieldElement topicDeleted = query.addMember(
				post.extensionItem().folder().deleted(), "topicDeleted");
		FieldElement postDeleted = query.addMember(post.extensionItem()
				.deleted(), "postDeleted");
		FieldElement postStatus = query.addMember(post.status(), "postStatus");

		query.addWhere(new EqualityClause(topicPathElement, EqualityClause.EQUALS, topicPath
				.getFolderPathString()));
		query.addWhere(new EqualityClause(projectPathElement, EqualityClause.EQUALS, topicPath
				.getProjectPathString()));
		query.addWhere(new EqualityClause(topicDeleted, EqualityClause.EQUALS,
				QueryConstants.BOOLEAN_FALSE));
		query.addWhere(new EqualityClause(postDeleted, EqualityClause.EQUALS,
				QueryConstants.BOOLEAN_FALSE));
		query.addWhere(new EqualityClause(postStatus, EqualityClause.EQUALS,
				"A"));

		// Only the aggregate is selected and nothing is grouped, so at most one value comes back.
		query.addSelect(postCount);

		List countList = query.selectSingle(null);
		int postCnt = 0;

		// An empty result gives 0; for a topic with 3 approved posts and 1 deleted post the count
		// is 3.
		if (!countList.isEmpty()) {
			postCnt = (Integer) countList.get(0);
		}

		return postCnt;
	}

	/**
	 * Returns all topics for the specified Project
	 */
	public TopicList listTopics(ProjectPath projectPath, Filter filter,
			boolean recursive, boolean addMonitoring)
					throws RBACPermissionDeniedException,
					SearchQuerySyntaxException {
		TopicList topicList = null;
		TopicList privateTopicList = null;

		boolean publicPermission = false;
		boolean privatePermission = false;

		// A denied public query becomes an empty list and raises the first flag; despite its name,
		// a true flag means access was denied.
		try {
			topicList = listPublicTopics(projectPath, filter, recursive,
					addMonitoring);
		} catch (RBACPermissionDeniedException rbe) {
			publicPermission = true;
			topicList = new TopicList();
		}

		try {
			// For a FilterCombiner with RBAC parameters, the operation is switched to
			// VIEW_PRIVATE_TOPIC; this changes the caller's filter object, which the public query
			// above has already used.
			if (filter instanceof FilterCombiner) {
				FilterCombiner filterCombiner = (FilterCombiner) filter;
				if (filterCombiner.hasRBACParameters()) {
					filterCombiner
					.setOperation(TopicType.CATEGORY_VIEW.VIEW_PRIVATE_TOPIC);
				}
			}
			privateTopicList = listPrivateTopics(projectPath, filter,
					recursive, addMonitoring);
		} catch (RBACPermissionDeniedException rbe) {
			privatePermission = true;
			privateTopicList = new TopicList();
		}

		// An exception is raised only when both queries are denied; if just one is denied, the
		// other's topics are still returned.
		if (publicPermission && privatePermission) {
			throw new RBACPermissionDeniedException();
		}

		// Public topics come first and private topics are appended after them.
		topicList.addAll(privateTopicList);
		return topicList;
	}

	/**
	 * Returns all topics in private forums for the specified Project
	 */
	public TopicList listPrivateTopics(ProjectPath projectPath, Filter filter,
			boolean recursive, boolean addMonitoring)
					throws RBACPermissionDeniedException,
					SearchQuerySyntaxException {
		// Mirrors listPublicTopics except for the private flag and the permission operation; since
		// listTopics merges both results into one TopicList, a column added to one query usually
		// needs adding to the other.
		TopicFields topicFields = new TopicFields();
		Query query = new Query();

		FieldElement topicId = query.addMember(topicFields.id(), "id");
		FieldElement projectPathString = query.addMember(
				topicFields.extensionFolder().project().path(),
				"projectPathString");
		FieldElement projectTitle = query.addMember(topicFields
				.extensionFolder().project().title(), "projectTitle");
		FieldElement projectId = query.addMember(
				topicFields.extensionFolder().project().id(), "projectId");
		FieldElement forumId = query.addMember(topicFields.extensionFolder()
				.parentFolder().id(), "parentFolderId");
		FieldElement forumTitle = query.addMember(topicFields
				.extensionFolder().parentFolder().title(), "forumTitle");
		FieldElement forumPath = query.addMember(topicFields.extensionFolder()
				.parentFolder().path(), "parentFolderPathString");
		FieldElement title = query.addMember(topicFields.extensionFolder()
				.title(), "title");
		FieldElement description = query.addMember(topicFields
				.extensionFolder().description(), "description");
		FieldElement deleted = query.addMember(topicFields.extensionFolder()
				.deleted(), "deleted");

		// Add member to check whether the Topic is private
		ForumFields forumFields = new ForumFields();
		// The forum record is read alongside the topic so its private flag can be tested.
		FieldElement isPrivateForum = query.addMember(
				forumFields.privateForum(), "private_forum");
		FieldElement forumFieldsId = query.addMember(forumFields.id(),
				"forumFolderId");

		// The join ties the topic's parent folder id to the forum id, so the private flag tested
		// belongs to the topic's own forum.
		query.addWhere(new JoinClause(forumId, forumFieldsId));
		query.addWhere(new EqualityClause(isPrivateForum, EqualityClause.EQUALS,
				QueryConstants.BOOLEAN_TRUE));

		query.addSelect(topicId);
		query.addSelect(projectPathString);
		query.addSelect(title);
		query.addSelect(description);
		query.addSelect(projectTitle);
		query.addSelect(projectId);
		query.addSelect(forumTitle);
		query.addSelect(forumPath);
		query.addSelect(forumId);

		query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS,
				QueryConstants.BOOLEAN_FALSE));

		// With recursive true, topics in subprojects of the given project are included too.
		query.addProjectOrSubprojectCondition("projectPathString",
				projectPath.getProjectPathString(), recursive, true);

		// The project paths chosen in the filter decide which projects the permission check
		// covers.
		ProjectPath[] projectPaths = QueryUtils.getProjectPathsSelected(filter,
				projectPath);

		// Adds a condition for the VIEW_PRIVATE_TOPIC operation; a denial surfaces as
		// RBACPermissionDeniedException, which listTopics catches.
		accessControlService.addPermissionCheckToQuery(query, topicFields,
				projectPathString, projectPaths,
				TopicType.CATEGORY_VIEW.VIEW_PRIVATE_TOPIC);

		// Adds a "monitoringUserId" column keyed on the topic table's id when the caller asks for
		// monitoring data.
		if (addMonitoring) {
			QueryUtils.addMonitoringToQuery(query, "monitoringUserId",
					"discussion_topic.id");
		}

		if (filter != null) {
			query.addFilter(filter);
		}

		// The filter is applied last, after the fixed conditions, and the rows are collected into
		// a new TopicList.
		return (TopicList) query.execute(new TopicList());
	}

	/**
	 * Returns all topics in public forums for the specified Project
	 */
	public TopicList listPublicTopics(ProjectPath projectPath, Filter filter,
			boolean recursive, boolean addMonitoring)
					throws RBACPermissionDeniedException,
					SearchQuerySyntaxException {
		// Same query as listPrivateTopics, but it keeps only topics in forums whose private flag
		// is false and checks the plain VIEW operation.
		TopicFields topicFields = new TopicFields();
		Query query = new Query();

		FieldElement topicId = query.addMember(topicFields.id(), "id");
		FieldElement projectPathString = query.addMember(
				topicFields.extensionFolder().project().path(),
				"projectPathString");
		FieldElement projectTitle = query.addMember(topicFields
				.extensionFolder().project().title(), "projectTitle");
		FieldElement projectId = query.addMember(
				topicFields.extensionFolder().project().id(), "projectId");
		FieldElement forumId = query.addMember(topicFields.extensionFolder()
				.parentFolder().id(), "parentFolderId");
		FieldElement forumTitle = query.addMember(topicFields
				.extensionFolder().parentFolder().title(), "forumTitle");
		FieldElement forumPath = query.addMember(topicFields.extensionFolder()
				.parentFolder().path(), "parentFolderPathString");
		FieldElement title = query.addMember(topicFields.extensionFolder()
				.title(), "title");
		FieldElement description = query.addMember(topicFields
				.extensionFolder().description(), "description");
		FieldElement deleted = query.addMember(topicFields.extensionFolder()
				.deleted(), "deleted");

		// Add member to check whether the Topic is private
		ForumFields forumFields = new ForumFields();
		// Reading the forum's private flag here is what separates this list from the private one.
		FieldElement isPrivateForum = query.addMember(
				forumFields.privateForum(), "private_forum");
		FieldElement forumFieldsId = query.addMember(forumFields.id(),
				"forumFolderId");

		// Topic-to-forum join on the parent folder id, as in the private query.
		query.addWhere(new JoinClause(forumId, forumFieldsId));
		query.addWhere(new EqualityClause(isPrivateForum, EqualityClause.EQUALS,
				QueryConstants.BOOLEAN_FALSE));
		query.addSelect(topicId);
		query.addSelect(projectPathString);
		query.addSelect(title);
		query.addSelect(description);
		query.addSelect(projectTitle);
		query.addSelect(projectId);
		query.addSelect(forumTitle);
		query.addSelect(forumPath);
		query.addSelect(forumId);

		query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS,
				QueryConstants.BOOLEAN_FALSE));

		// With recursive true, topics in subprojects of the given project are included too.
		query.addProjectOrSubprojectCondition("projectPathString",
				projectPath.getProjectPathString(), recursive, true);

		ProjectPath[] projectPaths = QueryUtils.getProjectPathsSelected(filter,
				projectPath);

		// Permission is checked for VIEW rather than VIEW_PRIVATE_TOPIC.
		accessControlService.addPermissionCheckToQuery(query, topicFields,
				projectPathString, projectPaths,
				TopicType.CATEGORY_VIEW.VIEW);

		// Adds a "monitoringUserId" column keyed on the topic table's id when the caller asks for
		// monitoring data.
		if (addMonitoring) {
			QueryUtils.addMonitoringToQuery(query, "monitoringUserId",
					"discussion_topic.id");
		}

		if (filter != null) {
			query.addFilter(filter);
		}

		// The filter is applied last, after the fixed conditions, and the rows are collected into
		// a new TopicList.
		return (TopicList) query.execute(new TopicList());
	}

	/**
	 * Increments the view count for the specified Topic
	 */
	public void incrementTopicViewCount(TopicKey topicKey)
			throws NoSuchObjectException {
		try {
			// A NoResultException from the lookup is turned into the checked NoSuchObjectException
			// carrying the topic guid.
			Topic topic = topicRepo.find(topicKey.getGuid());
			topic.incrementViewCount();
		} catch (NoResultException e) {
			throw new NoSuchObjectException(topicKey.getGuid());
		}
	}

	/**
	 * Deletes the specified Topic and updates the forum summary
	 */
	public void deleteTopic(FolderPath topicPath) throws PermissionDeniedException {
		// The last post is held in a local before the topic's reference is cleared, because it is
		// still needed for the forum summary update.
		Topic topicLocal = getTopicLocal(topicPath);
		Post post = topicLocal.getLastPost();
		topicLocal.setLastPost(null);

		// Forum data is read now because its guid is needed for the cache removal after the folder
		// is deleted.
		ForumDO forumDO = discussionService.getForumData(
				topicPath.getParentFolderPath(), new UserSessionKey[0]);
		FolderKey topicId = coreService.getFolderKey(topicPath);
		// The count query matches only non-deleted topic folders, so it is taken before
		// deleteFolder runs.
		int postCountInTopic = getPostCountsInForumForTopic(topicPath);
		PostDO postDO = postHelper.getPostData(post);
		try {
			// The forum summary is updated from the topic's last post and its approved post count
			// before the topic folder is deleted.
			discussionService.setForumSummary(postDO,
					topicPath.getParentFolderPath(), false, postCountInTopic,
					new UserSessionKey[0]);
			coreService.deleteFolder(topicId);
			// Drops the forum's cached "PostFeed" entry, keyed by forum guid; any checked failure
			// in this block is rethrown as SfSystemException.
			cacheService.removeCachedObject("PostFeed",
					forumDO.getId().getGuid());
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		} catch (VersionMismatchException ve) {
			throw new SfSystemException(ve);
		} catch (PermissionDeniedException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Clears the last post of the topic and fires the delete event for it
	 */
	public void prepareForDeleteTopic(TopicKey topicKey, boolean projectDeleteContext) {
		Topic topicLocal = null;
		try {
			// A missing topic is rethrown unchecked rather than as NoSuchObjectException.
			topicLocal = topicRepo.find(topicKey.getGuid());
		} catch (NoResultException e) {
			throw new SfSystemException(e);	
		}
		// Only the last-post reference is cleared here; the topic folder itself is not deleted by
		// this method.
		topicLocal.setLastPost(null);

		TopicDO topicData = getTopicData(topicLocal);	
		// The delete event carries the projectDeleteContext flag unchanged from the caller.
		FolderEvent.notifyDelete(topicData, projectDeleteContext);
	}

	/**
	 * Returns a TopicSummaryList for the specified forum.
	 */
	private TopicSummaryList getTopicSummaryList(FolderPath forumPath,
			Filter filter) throws RBACPermissionDeniedException,
			SearchQuerySyntaxException, PermissionDeniedException {
		TopicSummaryList topicList = null;
		ArrayList publicTopicIds = new ArrayList();
		// The forum's private flag chooses how TopicListQuery builds the summary query.
		ForumDO forumData = discussionService.getForumData(forumPath,
				new UserSessionKey[0]);

		topicList = TopicListQuery.executeQuery(forumPath, filter,
				forumData.getPrivateForum(), publicTopicIds);
		return topicList;
	}

	/**
	 * Return TopicList of approved topics for a project.
	 */
	private TopicList listApprovedTopics(ProjectPath projectPath) {
		// Posts are linked to topics only by post id equal to the topic's last post id, so a topic
		// is included when its last post has status "A".
		TopicFields topicFields = new TopicFields();
		PostFields postFields = new PostFields();
		Query query = new Query();

		FieldElement topicId = query.addMember(topicFields.id(), "id");
		FieldElement projectPathString = query.addMember(
				topicFields.extensionFolder().project().path(),
				"projectPathString");
		FieldElement projectTitle = query.addMember(topicFields
				.extensionFolder().project().title(), "projectTitle");
		FieldElement projectId = query.addMember(
				topicFields.extensionFolder().project().id(), "projectId");
		FieldElement forumId = query.addMember(topicFields.extensionFolder()
				.parentFolder().id(), "parentFolderId");
		FieldElement forumTitle = query.addMember(topicFields
				.extensionFolder().parentFolder().title(), "forumTitle");
		FieldElement forumPath = query.addMember(topicFields.extensionFolder()
				.parentFolder().path(), "parentFolderPathString");
		FieldElement title = query.addMember(topicFields.extensionFolder()
				.title(), "title");
		FieldElement description = query.addMember(topicFields
				.extensionFolder().description(), "description");
		FieldElement deleted = query.addMember(topicFields.extensionFolder()
				.deleted(), "deleted");

		FieldElement postId = query.addMember(postFields.id(), "post_id");
		FieldElement postStatus = query.addMember(postFields.status(), "status");
		FieldElement lastPostId = query.addMember(
				topicFields.lastPost().id(), "lastPostId");

		query.addSelect(topicId);
		query.addSelect(projectPathString);
		query.addSelect(title);
		query.addSelect(description);
		query.addSelect(projectTitle);
		query.addSelect(projectId);
		query.addSelect(forumTitle);
		query.addSelect(forumPath);
		query.addSelect(forumId);

		query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS,
				QueryConstants.BOOLEAN_FALSE));

		query.addWhere(new EqualityClause(postId, EqualityClause.EQUALS, lastPostId));

		query.addWhere(new EqualityClause(postStatus, EqualityClause.EQUALS,
				"A"));

		// Non-recursive: only topics of this project itself are returned, not those of its
		// subprojects.
		query.addProjectOrSubprojectCondition("projectPathString",
				projectPath.getProjectPathString(), false, false);

		return (TopicList) query.execute(new TopicList());
	}

	/**
	 * Returns the ids of the moderated forums of a project.
	 */
	private List listModeratedForums(ProjectPath projectPath) {
		ForumFields forum = new ForumFields();
		Query query = new Query();

		FieldElement forumId = query.addMember(forum.id(), "forumId");
		FieldElement forumType = query.addMember(forum.forumType(),
				"forumType");
		FieldElement projectPathElement = query.addMember(forum
				.extensionFolder().project().path(), "projectPath");
		FieldElement forumDeleted = query.addMember(forum.extensionFolder()
				.deleted(), "forumDeleted");

		query.addWhere(new EqualityClause(projectPathElement, EqualityClause.EQUALS, projectPath
				.getProjectPathString()));
		query.addWhere(new EqualityClause(forumDeleted, EqualityClause.EQUALS,
				QueryConstants.BOOLEAN_FALSE));

		// Keeps only forums of type "MF" that belong to this project and are not deleted.
		query.addWhere(new EqualityClause(forumType, EqualityClause.EQUALS,
				"MF"));

		query.addSelect(forumId);
		// Returns only forum ids; updateForumType casts each element to ForumKey, so the list must
		// hold ForumKey values.
		List moderatedForums = query.selectSingle(null);

		return moderatedForums;
	}

	/**
	 * Sets the forum type of the given forums to moderated or non moderated.
	 */
	private void updateForumType(List forumList, boolean setModerated) {
		try {
			for (Iterator i = forumList.iterator(); i.hasNext();) {
				ForumKey forumId = (ForumKey) i.next();
				// Each forum is resolved to a path, loaded, given its new type and saved, one at a
				// time; a checked failure stops the loop, and forums already updated keep their
				// new type.
				FolderPath forumPath = coreService.getFolderPath(
						forumId, new UserSessionKey[0]);
				ForumDO forumData = mForumHelper.getForumData(forumPath);
				if (setModerated) {
					forumData.setForumType("MF");
				} else {
					forumData.setForumType("UF");
				}
				mForumHelper.setForumData(forumData);
			}
		} catch (VersionMismatchException e) {
			throw new SfSystemException(e);
		} catch (DuplicateListNameException e) {
			throw new SfSystemException(e);
		} catch (InvalidListNameException e) {
			throw new SfSystemException(e);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Copies all the approved topics from the source project to the target
	 * project
	 *
	 * @param sourceProjectKey
	 *            source project
	 * @param targetProjectKey
	 *            target project
	 */
	public void copyApplicationItems(ProjectKey sourceProjectKey,
			ProjectKey targetProjectKey)
					throws RBACPermissionDeniedException, NoSuchObjectException {
		// Both project keys are resolved to paths, which every query and folder path below needs.
		ProjectPath sourceProjectPath = coreService.getProjectPath(
				sourceProjectKey, new UserSessionKey[0]);
		ProjectPath targetProjectPath = coreService.getProjectPath(
				targetProjectKey, new UserSessionKey[0]);

		List moderatedForumList = new ArrayList();

		try {
			/*
			 * Get moderated forums of target project and set them to "non
			 * moderated" so that topics can be copied.
			 */
			moderatedForumList = listModeratedForums(targetProjectPath);
			updateForumType(moderatedForumList, false);
			/* Get all the approved topics from the source project */
			TopicList topicList = listApprovedTopics(sourceProjectPath);

			ConfigurationDO configurationDO = configurationHelperBean
					.getConfiguration();
			// One RawFileStorage over the configured storage root is reused for every attachment
			// copied below.
			File fileStorageRoot = new File(
					configurationDO.getFileStorageLocation());
			RawFileStorage rawFileStorage = new RawFileStorage(fileStorageRoot);

			// Keyed by the folder path string built from the target forum path and the source
			// topic guid; each post row's folder path string is looked up here to find its copied
			// topic, so the two strings must match.
			Map topicMap = new HashMap(topicList.size());

			Map discussionMap = new HashMap();

			for (Iterator it = topicList.iterator(); it.hasNext();) {
				TopicRow topic = (TopicRow) it.next();
				// The source forum's path string is reused under the target project, so the target
				// must already have a forum at the same path.
				FolderPath targetForumPath = new FolderPath(targetProjectPath,
						topic.getParentFolderPathString());
				// Only the topic is created here; its posts, including the first, are copied in
				// the second loop.
				Topic topicLocal = create(targetForumPath,
						topic.getTitle());

				topicMap.put(new FolderPath(targetForumPath, topic.getId()
						.getGuid()).getFolderPathString(),
						getTopicData(topicLocal));

				/*
				 * Create a Map containing entries for topics in order to
				 * facilitate mappings of source objects to copied target
				 * objects
				 */
				discussionMap.put(topic.getId().getGuid(), topicLocal.getId());
			}

			PostList privatePostList = null;
			PostList postList = null;

			// Two post lists are fetched, differing only in their last argument; a permission
			// denial on either yields an empty list instead of aborting the copy.
			try {
				privatePostList = postHelper.listPostsToCopy(sourceProjectPath,
						null, false, false, true, true);
			} catch (RBACPermissionDeniedException rbe) {
				privatePostList = new PostList();
			}

			try {
				postList = postHelper.listPostsToCopy(sourceProjectPath, null,
						false, false, true, false);
			} catch (RBACPermissionDeniedException rbe) {
				postList = new PostList();
			}

			// The lists are merged with the first result first; every reply must come after its
			// parent, because replies find their new parent in postMap.
			postList.addAll(privatePostList);

			/*
			 * Create a map to keep a track of the postIds
			 */
			Map postMap = new HashMap(postList.size());

			for (Iterator it = postList.iterator(); it.hasNext();) {
				PostRow post = (PostRow) it.next();
				TopicDO topicDO = (TopicDO) topicMap.get(post
						.getFolderPathString());

				// A post without a reply-to id is a topic's first post; its poster id is kept
				// while the message id is dropped, and its attachments are copied separately
				// afterwards.
				if (post.getReplyToId() == null) {
					PostDO postDO = postHelper.createInitialPost(
							post.getForumId().getGuid(),
							topicDO.getPath(), post.getPosterId(), null,
							post.getTitle(), post.getContent(), null, null,
							null);

					/*
					 * Create a Map containing entries for posts in order to
					 * facilitate mappings of source objects to copied target
					 * objects
					 */
					discussionMap.put(post.getId().getGuid(), postDO.getId()
							.getGuid());

					/*
					 * Create a map in order to keep a track of the postId in
					 * the source project and its correponding postId in the
					 * newly created topic in the target project
					 */
					postMap.put(post.getId().getGuid(), postDO.getId());

					/*
					 * Copy the attachments of the first post as well
					 */
					copyAttachments(post.getId(), postDO.getId(), rawFileStorage);
				} else {
					// The new parent key comes from postMap, filled by earlier iterations; a
					// parent that has not been copied yet yields null.
					PostKey parentPostKey = (PostKey) postMap.get(post
							.getReplyToId().getGuid());
					PostDO newPostDO = postHelper.createPost(
							topicDO.getPath(), post.getPosterId(), null,
							post.getTitle(), post.getContent(),
							parentPostKey, null, null, null);

					/*
					 * If the post is deleted then delete the new post too
					 */
					if (post.getDeleted()) {
						try {
							postHelper.deletePost(newPostDO.getPath());
						} catch (CannotDeleteFirstPostException e) {
							throw new SfSystemException(e);
						}
					}

					/*
					 * Create a Map containing entries for posts in order to
					 * facilitate mappings of source objects to copied target
					 * objects
					 */
					discussionMap.put(post.getId().getGuid(), newPostDO.getId()
							.getGuid());

					/*
					 * Create a map in order to keep a track of the postId in
					 * the source project and its correponding postId in the
					 * newly created topic in the target project
					 */
					postMap.put(post.getId().getGuid(), newPostDO.getId());

					/*
					 * Create a list containing the attachments if the post
					 * isn't deleted
					 */
					if (!post.getDeleted()) {
						// Attachments are copied only for replies that are not deleted; first
						// posts are copied with attachments whatever their deleted flag.
						copyAttachments(post.getId(), newPostDO.getId(), rawFileStorage);
					}
				}
			}

			/* Revert the status of the copied forums to moderated forums. */
			updateForumType(moderatedForumList, true);

			// Records the source-to-target map for the project pair: topic guids map to the new
			// topic ids and post guids map to the new post guids.
			CoreUtil.addInObjectsMap(sourceProjectKey, targetProjectKey,
					discussionMap);
		} catch (com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException e) {
			throw new SfSystemException(e);
		} catch (InvalidMessageIdException e) {
			throw new SfSystemException(e);
		} catch (PendingPostStatusException e) {
			throw new SfSystemException(e);
		} catch (PostRejectContentException e) {
			throw new SfSystemException(e);
		} catch (PostRejectHeaderException e) {
			throw new SfSystemException(e);
		} catch (PostRuleRejectException e) {
			throw new SfSystemException(e);
		} catch (SearchQuerySyntaxException e) {
			throw new SfSystemException(e);
		} catch (IOException e) {
			throw new SfSystemException(e);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		} catch (PermissionDeniedException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Copies the attachments of the source post to the target post.
	 */
	private void copyAttachments(ObjectKey sourcePostKey, ObjectKey targetPostKey, RawFileStorage rawFileStorage)
			throws IOException, ObjectAlreadyExistsException {
		// The source post's attachments are listed once; the resulting key array has the same size
		// and order as this list.
		List<AttachmentData> attachmentList = attachmentService
				.listAttachments(sourcePostKey, false,
						new UserSessionKey[0]);
		// An empty attachment list gives an empty key array, which is still passed to
		// createAttachments.
		StoredFileKey[] storedFileKeys = new StoredFileKey[attachmentList
		                                                   .size()];
		for (int i = 0; i < attachmentList.size(); i++) {
			AttachmentData attachmentRow = attachmentList.get(i);
			// The raw file is copied first, and the returned GuidKey backs a new stored file
			// record with the source's name, MIME type and size.
			GuidKey guidKey = rawFileStorage.copyStoredFile(new GuidKey(
					attachmentRow.getRawFileId()));
			StoredFileDO attachmentStoredFileDO = fileStorageService
					.createStoredFile(guidKey,
							attachmentRow.getFileName(),
							attachmentRow.getMimeType(),
							attachmentRow.getFileSize(),
							new UserSessionKey[0]);
			storedFileKeys[i] = attachmentStoredFileDO.getId();
		}
		// All new stored files are attached to the target post in a single call.
		attachmentService.createAttachments(targetPostKey,
				storedFileKeys, new UserSessionKey[0]);
	}

}
