/*
 * Answers SOAP calls from an email gateway for discussion forums. Each public method first checks
 * the shared secret, strips a command suffix such as -subscribe or -accept from the list address,
 * and splits what is left into a short list name and a project name. It then opens an
 * anonymous-user transaction, which a finally block clears, and maps the sender's email to a
 * username through the forum's view or posting settings; the sentinel "nobody" stands for an
 * unregistered sender who is still admitted. The posting entry points hand that name to the
 * private createPost, which decodes the Base64 text, filters the raw MIME message, stores
 * attachments and creates a reply or a new topic.
 */
package com.jalvinex.sf.server.services.discussion;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUserEmailException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.discussion.permission.ForumPermissionSettingUtil;
import com.jalvinex.sf.common.user.UserDataConverter;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.integration.EmailIntegrationListener;
import com.jalvinex.sf.server.services.monitoring.GuestMonitoringSubscriptionDO;
import com.jalvinex.sf.server.services.monitoring.MonitoringSubscriptionDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.DiscussionAppFolderType;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ForumType;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PostKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TopicKey;
import com.jalvinex.sf.server.types.TopicType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.axis.AxisFault;
import org.apache.axis.encoding.Base64;

/**
 * validateSoapSharedSecretKey, getUsernameWithPermission, setCurrentUser and processAttachments
 * are not declared here and come through the EmailIntegrationListener superclass chain, so their
 * behaviour is defined there.
 */
public class DiscussionListener extends EmailIntegrationListener {

	/**
	 * Most logging here is at debug level and is wrapped in isDebugEnabled checks, so the
	 * concatenated messages are only built when debug output is on.
	 */
	private static final Logger smLogger = Logger.getLogger(DiscussionListener.class);

	/**
	 * Should return true if a list can be viewed by the specified user. The
	 * implementation should cover all lists supported by the service.
	 * 
	 * @param sharedSecretKey
	 * @param fromEmail
	 * @param listName
	 * @return
	 * @throws RemoteException
	 */
	public boolean isViewableList(String sharedSecretKey, String fromEmail, String listName)
			throws AxisFault {
		// Runs before any parsing, so a call with the wrong secret never reaches name splitting or
		// opens a transaction.
		validateSoapSharedSecretKey(sharedSecretKey);

		// check with per-forum permission settings
		if (listName.contains("-unsubscribe")) {
			// The order of these tests matters because "-unsubscribe" and "-digest-subscribe" both
			// contain "-subscribe"; testing the shorter suffix first would leave "-un" or
			// "-digest" behind. For example, "dev-myproj-unsubscribe" becomes "dev-myproj", and
			// only the first matching suffix is removed.
			listName = listName.replace("-unsubscribe", "");
		} else if (listName.contains("-digest-subscribe")) {
			listName = listName.replace("-digest-subscribe", "");
		} else if (listName.contains("-subscribe")) {
			listName = listName.replace("-subscribe", "");
		}

		// Either part can come back null when the address does not split into
		// <listname>-<projectname>; the check below turns that into false before any transaction
		// exists.
		String shortListName = DiscussionUtil.getListNameFromFullListName(listName);
		String projectName = DiscussionUtil.getProjectNameFromFullListName(listName);

		if (shortListName == null || projectName == null) {
			if (smLogger.isDebugEnabled()) {
				smLogger
						.debug("Email sent to a mailing list should be of the "
								+ "form: <listname>-<projectname> : " + listName);
			}

			return false;
		}

		// Opened only after the cheap name checks, so the early returns above need no cleanup; the
		// finally block clears it on every later exit, including the return inside the catch.
		TransactionUtil.createAnonymousUserTransaction();
		try {
			DiscussionService discussionService = ServiceUtil.getDiscussionService();

			ProjectPath projectPath = new ProjectPath(ProjectPath.PROJECTS_BRANCH, projectName);

			ForumDO forumData = null;
			try {
				// A PermissionDeniedException is only logged and execution continues, while an
				// unknown list name ends the check with false.
				forumData = discussionService.getForumData(projectPath, shortListName);
			} catch (PermissionDeniedException e) {
				smLogger.debug("Permission denied Exception" + e.getMessage());
			} catch (InvalidListNameException e) {
				if (smLogger.isDebugEnabled()) {
					smLogger.debug("Email was not to a valid list : " + listName + " Project: "
							+ projectName);
				}
				return false;
			}
			String username = null;
			// A private forum needs two passes: the sender must hold VIEW_PRIVATE_FORUM on the
			// forum object itself, and the forum's email-monitoring setting must then also yield a
			// name.
			if (forumData.getPrivateForum()) {
				username = getUsernameWithPermission(
						fromEmail,
						projectPath,
						ForumType.CATEGORY_VIEW.VIEW_PRIVATE_FORUM,
						forumData.key());

				if (username != null) {
					username = getUsernameWithViewPermission(projectPath, forumData,
							ForumType.CATEGORY_VIEW.VIEW_PRIVATE_FORUM, fromEmail);
				}

			} else {
				username = getUsernameWithViewPermission(projectPath, forumData,
						ForumType.CATEGORY_VIEW.VIEW, fromEmail);

			}
			// Any non-null name counts, including the "nobody" sentinel given to unregistered
			// senders of open forums.
			return username != null;

		} finally {
			TransactionUtil.clearTransactionContext();
		}
	}

	/**
	 * Should return true if an object can be viewed by the specified user. The
	 * implementation should cover all objects supported by the service.
	 * 
	 * @param sharedSecretKey
	 * @param fromEmail
	 * @param objectIdString
	 * @return
	 * @throws RemoteException
	 */
	public boolean isViewableObject(String sharedSecretKey, String fromEmail, String objectIdString)
			throws AxisFault {
		validateSoapSharedSecretKey(sharedSecretKey);
		TransactionUtil.createAnonymousUserTransaction();
		try {

			CoreService coreService = ServiceUtil.getCoreService();

			ObjectKey objectKey;
			try {
				// An id that names no object gives false instead of an exception, as does an
				// object without a path below.
				objectKey = coreService.getObjectKey(objectIdString);
			} catch (NoSuchObjectException e) {

				return false;
			}

			Path path;
			try {
				path = coreService.getObjectPath(objectKey);
			} catch (NoSuchObjectException e) {
				return false;
			}

			ProjectPath projectPath;
			// The cast through Object makes this a runtime type test. A path that is neither a
			// project path nor a folder path is taken to be an item path, and all three kinds
			// yield the owning project.
			if ((Object) path instanceof ProjectPath) {
				projectPath = (ProjectPath) (Object) path;
			} else if (path instanceof FolderPath) {
				projectPath = ((FolderPath) path).getProjectPath();
			} else {
				projectPath = ((ItemPath) path).getProjectPath();
			}

			String username = null;
			// The "view.view" operation is looked up on the object's own type, so the check fits
			// whatever kind of object the id names. Unlike the list checks, no forum email setting
			// is applied.
			username = getUsernameWithPermission(fromEmail, projectPath, objectKey
					.getObjectType().findOperationByName("view.view"), objectKey);
			return username != null;

		} finally {
			TransactionUtil.clearTransactionContext();
		}

	}

	/**
	 * Method to get Username with view permission
	 * 
	 * @param projectPath
	 * @param forumData
	 * @param operation
	 * @param fromEmail
	 * @return
	 * @throws AxisFault
	 */
	private String getUsernameWithViewPermission(ProjectPath projectPath, ForumDO forumData,
			Operation operation, String fromEmail) throws AxisFault {
		String username;
		CoreService coreService = ServiceUtil.getCoreService();
		// Every branch below compares this combined value, which is the most restrictive of the
		// forum's own email-monitoring setting and the one that ForumPermissionSettingUtil derives
		// for the project.
		Integer emailMonitoring = ForumPermissionSettingUtil.getMostRestrictiveForumEmailMonitoring(
				projectPath, forumData.getEmailMonitoring());
		// Only a public forum open to all users admits any sender: an active registered user gets
		// their own username and everyone else gets "nobody". A private forum skips this branch
		// even with MONITOR_ALL_USERS and falls through to the later tests.
		if (!forumData.getPrivateForum() && DiscussionConstants.MONITOR_ALL_USERS.equals(emailMonitoring)) {
			username = getSfUsername(fromEmail);

			if (username == null) {// non registered user
				username = "nobody";
			}
		} else if (DiscussionConstants.FORUM_ADMINS.equals(emailMonitoring)) {
			// With FORUM_ADMINS the sender must hold CREATE_FORUM on the project's discussion
			// application folder, not any permission on the forum itself.
			username = getUsernameWithPermission(
					fromEmail,
					projectPath,
					DiscussionAppFolderType.CATEGORY_CREATE.CREATE_FORUM,
					coreService.getObjectKey(DiscussionApplication
							.getApplicationFolder(projectPath)));
		} else if (DiscussionConstants.LOGGED_IN_USERS.equals(emailMonitoring)) {
			// Any active registered account qualifies here with no permission check, and an
			// unknown address yields null.
			username = getSfUsername(fromEmail);
		} else {
			// Any other setting falls back to the operation supplied by the caller, checked
			// against the forum object.
			username = getUsernameWithPermission(fromEmail, projectPath, operation,
					forumData.key());
		}
		return username;

	}

	/**
	 * Should return true if the list name refers to an existing forum.
	 * 
	 * @param sharedSecretKey
	 * @param listName
	 * @return
	 * @throws RemoteException
	 */
	public boolean isValidList(String sharedSecretKey, String listName) throws AxisFault {
		validateSoapSharedSecretKey(sharedSecretKey);
		// This accepts the moderation suffixes (-accept, -reject, -allow) as well as the
		// subscription ones, so every command address of a forum counts as valid. Only the first
		// suffix that matches is removed.
		if (listName.contains("-accept")) {
			listName = listName.replace("-accept", "");
		} else if (listName.contains("-reject")) {
			listName = listName.replace("-reject", "");
		} else if (listName.contains("-allow")) {
			listName = listName.replace("-allow", "");
		} else if (listName.contains("-unsubscribe")) {
			listName = listName.replace("-unsubscribe", "");
		} else if (listName.contains("-digest-subscribe")) {
			listName = listName.replace("-digest-subscribe", "");
		} else if (listName.contains("-subscribe")) {
			listName = listName.replace("-subscribe", "");
		}
		String shortListName = DiscussionUtil.getListNameFromFullListName(listName);
		String projectName = DiscussionUtil.getProjectNameFromFullListName(listName);

		if (shortListName == null || projectName == null) {
			if (smLogger.isDebugEnabled()) {
				smLogger
						.debug("Email sent to a mailing list should be of the "
								+ "form: <listname>-<projectname> : " + listName);
			}

			return false;
		}

		TransactionUtil.createAnonymousUserTransaction();

		try {

			ProjectPath projectPath = new ProjectPath(ProjectPath.PROJECTS_BRANCH, projectName);

			try {

				// The result is discarded; only whether the lookup throws InvalidListNameException
				// decides the answer, and a permission failure still counts as a valid list.
				ServiceUtil.getDiscussionService().getForumData(projectPath, shortListName);

			} catch (PermissionDeniedException e) {
				smLogger.debug("Permission denied Exception" + e.getMessage());
			}
		}

		catch (InvalidListNameException e) {
			if (smLogger.isDebugEnabled()) {
				smLogger.debug("Email was not to a valid list : " + listName + " Project: "
						+ projectName);
			}
			return false;
		} finally {
			TransactionUtil.clearTransactionContext();
		}
		return true;

	}

	/**
	 * To check if a list is postable reply
	 * 
	 * @param sharedSecretKey
	 * @param fromEmail
	 * @param replyToPostId
	 * @return
	 * @throws RemoteException
	 */
	public boolean isPostableReply(String sharedSecretKey, String fromEmail,
			String replyToPostId) throws RemoteException {
		validateSoapSharedSecretKey(sharedSecretKey);

		DiscussionService discussionService = ServiceUtil.getDiscussionService();

		// Checked before a transaction is opened, so this throw needs no cleanup.
		if (StringUtil.isEmpty(replyToPostId)) {
			throw new RemoteException("Cannot create post with no reply to post id "
					+ "or forum context.");
		}

		TransactionUtil.createAnonymousUserTransaction();
		try {

			PostDO replyToPostData;
			try {
				replyToPostData = discussionService.getPostData(new PostKey(replyToPostId));
			} catch (NoSuchObjectException e) {
				throw new RemoteException("Reply to post id is invalid.", e);
			} catch (PermissionDeniedException e) {
				throw new RemoteException("Permission denied", e);
			}

			// A post's folder path is its topic, and the topic's parent folder is its forum; the
			// same two-step walk is used by the other reply and moderation methods.
			FolderPath topicPath = replyToPostData.getPath().getFolderPath();
			ForumDO forumData = discussionService.getForumData(topicPath.getParentFolderPath());

			// Rebuilds the full list address from the forum and delegates, so a reply is allowed
			// exactly when a new topic on that list would be. isPostableList is entered while this
			// method's transaction is still open.
			return isPostableList(sharedSecretKey, fromEmail,
					DiscussionUtil.getFullForumListName(forumData.getPath().getProjectPath(),
							forumData.getListName()));
		} catch (PermissionDeniedException e) {
			// A permission failure while reading the forum yields false rather than an exception.
			return false;
		} finally {
			TransactionUtil.clearTransactionContext();
		}

	}

	/**
	 * To check if a list is postable
	 * 
	 * @param sharedSecretKey
	 * @param fromEmail
	 * @param listName
	 * @return
	 * @throws RemoteException
	 */
	public boolean isPostableList(String sharedSecretKey, String fromEmail, String listName)
			throws AxisFault {
		validateSoapSharedSecretKey(sharedSecretKey);
		// Only moderation suffixes are stripped here; a subscription suffix stays in the name and
		// changes how it is split.
		if (listName.contains("-accept")) {
			listName = listName.replace("-accept", "");
		} else if (listName.contains("-reject")) {
			listName = listName.replace("-reject", "");
		} else if (listName.contains("-allow")) {
			listName = listName.replace("-allow", "");
		}
		String shortListName = DiscussionUtil.getListNameFromFullListName(listName);
		String projectName = DiscussionUtil.getProjectNameFromFullListName(listName);

		if (shortListName == null || projectName == null) {
			if (smLogger.isDebugEnabled()) {
				smLogger
						.debug("Email sent to a mailing list should be of the "
								+ "form: <listname>-<projectname> : " + listName);
			}

			return false;
		}

		// Unlike the other entry points, clearing in the finally block depends on the value
		// returned here; isPostableReply calls this method while its own transaction is open.
		boolean isTransactionSet = TransactionUtil.createAnonymousUserTransaction();
		try {
			DiscussionService discussionService = ServiceUtil.getDiscussionService();

			ProjectPath projectPath = new ProjectPath(ProjectPath.PROJECTS_BRANCH, projectName);
			ForumDO forumData = null;
			try {
				forumData = discussionService.getForumData(projectPath, shortListName);
			} catch (InvalidListNameException e) {
				if (smLogger.isDebugEnabled()) {
					smLogger.debug("Email was not to a valid list : " + listName + " Project: "
							+ projectName);
				}
				return false;
			} catch (PermissionDeniedException e) {
				smLogger.debug("Permission denied");
			}

			String username = null;
			// Private forums need CREATE_PRIVATE_TOPIC on the forum and must then also pass the
			// email-posting rules, the same two-pass pattern as the view checks.
			if (forumData.getPrivateForum()) {
				username = getUsernameWithPermission(
						fromEmail,
						projectPath,
						ForumType.CATEGORY_CREATE.CREATE_PRIVATE_TOPIC,
						forumData.key());
				if (username != null) {
					username = getUsernameWithPostingPermission(projectPath, forumData, null,
							ForumType.CATEGORY_CREATE.CREATE_PRIVATE_TOPIC, fromEmail);
				}
			} else {
				username = getUsernameWithPostingPermission(projectPath, forumData, null,
						ForumType.CATEGORY_CREATE.CREATE_TOPIC, fromEmail);
			}
			return username != null;
		} finally {
			if (isTransactionSet) {
				TransactionUtil.clearTransactionContext();
			}
		}
	}

	/**
	 * Maps a sender to the username a post will be made under, following the forum's combined
	 * email-posting setting, and returns null when posting is refused. When topicKey is non-null
	 * it is the object checked in the final fallback, so a reply is checked against its topic
	 * rather than the forum.
	 */
	private String getUsernameWithPostingPermission(ProjectPath projectPath, ForumDO forumData,
			TopicKey topicKey, Operation operation, String fromEmail) {
		String username = null;
		CoreService coreService = ServiceUtil.getCoreService();
		Integer emailPosting = ForumPermissionSettingUtil.getMostRestrictiveForumEmailPosting(
				projectPath, forumData.getEmailPosting());
		// An open public forum lets anyone post; an unregistered sender posts as "nobody".
		if (!forumData.getPrivateForum()
				&& DiscussionConstants.ALL_USERS.equals(emailPosting)) {
			username = getSfUsername(fromEmail);
			if (username == null) {// non registered user
				username = "nobody";
			}
		} else if (DiscussionConstants.FORUM_ADMINS.equals(emailPosting)) {
			username = getUsernameWithPermission(
					fromEmail,
					projectPath,
					DiscussionAppFolderType.CATEGORY_CREATE.CREATE_FORUM,
					coreService.getObjectKey(DiscussionApplication
							.getApplicationFolder(projectPath)));
		} else if (DiscussionConstants.LOGGED_IN_USERS.equals(emailPosting)) {
			username = getSfUsername(fromEmail);
		} else {
			// KNOWN_EMAILS admits an active registered user, or a guest whose address already has
			// a guest monitoring subscription on this forum while monitoring is open to all users;
			// that guest posts as "nobody".
			if (DiscussionConstants.KNOWN_EMAILS.equals(emailPosting)) {
				username = getSfUsername(fromEmail);
				if (username == null) {// non registered user
					Integer emailMonitoring = ForumPermissionSettingUtil
							.getMostRestrictiveForumEmailMonitoring(projectPath, forumData
									.getEmailMonitoring());
					MonitoringService monitoringService = ServiceUtil.getMonitoringService();
					if (DiscussionConstants.MONITOR_ALL_USERS.equals(emailMonitoring)
							&& monitoringService.isObjectMonitoredByGuest(forumData.key(),
									fromEmail, -1)) {
						username = "nobody";
					}
				}
			} else {
				// The final fallback checks the supplied operation against the topic when one is
				// given and against the forum otherwise.
				if (topicKey != null) {

					username = getUsernameWithPermission(fromEmail, projectPath, operation,
							topicKey);
				} else {
					username = getUsernameWithPermission(fromEmail, projectPath, operation,
							forumData.key());
				}
			}
		}
		return username;
	}

	/**
	 * One address can match several accounts, so the user service returns a list and the caller
	 * chooses among them.
	 */
	private UserList getUserList(String fromEmail) {
		UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
		return UserDataConverter.convertToUserList(userService.listUsersByAnyEmail(fromEmail));
	}

	/**
	 * Returns the username of the first ACTIVE row in list order, or null when the address matches
	 * nothing or only accounts that are not active. For example, rows [a (not active), b (active)]
	 * give "b".
	 */
	private String getSfUsername(String fromEmail) {
		String username = null;
		UserList userList = getUserList(fromEmail);
		if (userList == null || userList.isEmpty()) {
			return username;
		}
		for (int i = 0; i < userList.size(); i++) {
			UserRow row = (UserRow) userList.get(i);
			if (row.getStatus().equals(UserStatus.ACTIVE.toString())) {
				username = row.getUsername();
				break;
			}

		}
		return username;

	}

	/**
	 * Creates a post replying to the given post.
	 * 
	 * @param sharedSecretKey
	 * @param replyToPostId
	 * @param mailId
	 * @param referencesMsgIds
	 * @param emailFrom
	 * @param subject
	 * @param content
	 * @param attachments
	 * @param mimeMessage
	 * @throws RemoteException
	 */
	public void createPostWithReplyToPostId(String sharedSecretKey, String replyToPostId,
			String mailId, String[] referencesMsgIds, String emailFrom, String subject,
			String content, ArrayList attachments, ArrayList mimeMessage)
			throws RemoteException {
		validateSoapSharedSecretKey(sharedSecretKey);

		DiscussionService discussionService = ServiceUtil.getDiscussionService();

		// Thrown before a transaction is opened; an empty id is an error here, not a false result.
		if (StringUtil.isEmpty(replyToPostId)) {
			throw new RemoteException("Cannot create post with no reply to post id "
					+ "or forum context.");
		}

		TransactionUtil.createAnonymousUserTransaction();
		try {

			PostDO replyToPostData;
			try {
				replyToPostData = discussionService.getPostData(new PostKey(replyToPostId));
			} catch (NoSuchObjectException e) {
				throw new RemoteException("Reply to post id is invalid.", e);
			} catch (PermissionDeniedException e) {
				throw new RemoteException("Permission Denied ", e);
			}

			FolderPath topicPath = replyToPostData.getPath().getFolderPath();

			// The topic is fetched only for its key, which serves both the private-post permission
			// check and the posting fallback.
			TopicDO topicData = discussionService.getTopicData(topicPath);

			ForumDO forumData = discussionService.getForumData(topicPath.getParentFolderPath());

			String username = null;
			ProjectPath projectPath = forumData.getPath().getProjectPath();

			// Private forums need CREATE_PRIVATE_POST on the topic before the posting rules are
			// applied, and the topic key is passed on so the fallback also checks the topic.
			if (forumData.getPrivateForum()) {
				username = getUsernameWithPermission(
						emailFrom,
						projectPath,
						TopicType.CATEGORY_CREATE.CREATE_PRIVATE_POST,
						topicData.key());
				if (username != null) {
					username = getUsernameWithPostingPermission(projectPath, forumData, topicData
							.key(), TopicType.CATEGORY_CREATE.CREATE_PRIVATE_POST, emailFrom);
				}
			} else {

				username = getUsernameWithPostingPermission(projectPath, forumData, topicData
						.key(), TopicType.CATEGORY_CREATE.CREATE_POST, emailFrom);
			}

			// createPost sets the user again once attachments are stored, and may switch it to a
			// user found from the message's From header.
			setCurrentUser(username);

			createPost(forumData, replyToPostData, emailFrom, mailId, subject, content, attachments,
					mimeMessage, username);

		} catch (PermissionDeniedException e) {
			throw new RemoteException("Permission Denied ", e);
		} finally {
			TransactionUtil.clearTransactionContext();
		}
	}

	/**
	 * Creates a post on the given list.
	 * 
	 * @param sharedSecretKey
	 * @param listName
	 * @param mailId
	 * @param referencesMsgIds
	 * @param emailFrom
	 * @param subject
	 * @param content
	 * @param attachments
	 * @param mimeMessage
	 * @throws RemoteException
	 */
	public void createPost(String sharedSecretKey, String listName, String mailId,
			String[] referencesMsgIds, String emailFrom, String subject, String content,
			ArrayList attachments, ArrayList mimeMessage) throws RemoteException {
		validateSoapSharedSecretKey(sharedSecretKey);

		DiscussionService discussionService = ServiceUtil.getDiscussionService();

		String shortListName = DiscussionUtil.getListNameFromFullListName(listName);
		String projectName = DiscussionUtil.getProjectNameFromFullListName(listName);

		// Unlike the check methods, a malformed list address is reported as a RemoteException
		// instead of false.
		if (shortListName == null || projectName == null) {
			throw new RemoteException("List name is not valid " + "should be: <listname>-<projectname>");

		}

		TransactionUtil.createAnonymousUserTransaction();
		try {
			// find the forum associated with the listname/project name combo.
			ProjectPath projectPath = new ProjectPath(ProjectPath.PROJECTS_BRANCH, projectName);
			ForumDO forumData = null;
			try {
				forumData = discussionService.getForumData(projectPath, shortListName);
			} catch (InvalidListNameException e) {
				throw new RemoteException("Failed to get forum data from list name", e);
			} catch (PermissionDeniedException e) {
				throw new RemoteException("Permission denied ", e);
			}

			String username = null;

			if (forumData.getPrivateForum()) {
				username = getUsernameWithPermission(
						emailFrom,
						projectPath,
						ForumType.CATEGORY_CREATE.CREATE_PRIVATE_TOPIC,
						forumData.key());
				if (username != null) {
					username = getUsernameWithPostingPermission(projectPath, forumData, null,
							ForumType.CATEGORY_CREATE.CREATE_PRIVATE_TOPIC, emailFrom);
				}
			} else {
				username = getUsernameWithPostingPermission(projectPath, forumData, null,
						ForumType.CATEGORY_CREATE.CREATE_TOPIC, emailFrom);
			}
			// None of the posting rules matched the sender, so nothing is created and the caller
			// gets the list name in the error.
			if (username == null) {

				throw new RemoteException("You do not have permission to post on list: "
						+ listName);
			}

			setCurrentUser(username);

			PostDO replyToPostDO = null;

			if (smLogger.isDebugEnabled()) {
				smLogger.debug("Iterating through referencesMsgIds");
			}

			if (referencesMsgIds != null && referencesMsgIds.length > 0) {
				// The ids are scanned from the last to the first and the scan stops at the first
				// id that resolves to a post in this forum. In a References header the direct
				// parent comes last, so the closest known ancestor wins.
				for (int i = referencesMsgIds.length - 1; i >= 0; i--) {
					try {

						if (smLogger.isDebugEnabled()) {
							smLogger.debug("Message  Id (" + i + ") = " + referencesMsgIds[i]
									+ "and Forum Id = " + forumData.getId().getGuid());
						}

						// The lookup is limited to this forum's guid. A missing or unreadable post
						// only moves the scan to the next id.
						replyToPostDO = discussionService.getPostDataFromMessageId(
								referencesMsgIds[i], forumData.getId().getGuid());

						if (smLogger.isDebugEnabled()) {
							smLogger.debug("Match found");
						}
						break;
					} catch (NoSuchObjectException e) {
						if (smLogger.isDebugEnabled()) {
							smLogger.debug("No Match found");
						}
					} catch (PermissionDeniedException e) {
						if (smLogger.isDebugEnabled()) {
							smLogger.debug("Permission denied");
						}
					}

				}

			} else {
				if (smLogger.isDebugEnabled()) {
					smLogger.debug("No referencesMsgIds found");
				}
			}
			// replyToPostDO is still null when no reference matched, which makes createPost start
			// a new topic instead of a reply.
			createPost(forumData, replyToPostDO, emailFrom, mailId, subject, content, attachments,
					mimeMessage, username);
		} catch (PermissionDeniedException e) {
			if (smLogger.isDebugEnabled()) {
				smLogger.debug("Permission denied");
			}
		} finally {
			TransactionUtil.clearTransactionContext();
		}

	}

	/**
	 * Subscribes the specified user to a list or unsubscribes him from it.
	 * 
	 * @param fromEmail
	 * @param listName
	 * @return result
	 * @exception RemoteException
	 */
	public boolean addOrDelSubscription(String sharedSecretKey, String fromEmail,
			String listName, boolean subscribe) throws RemoteException {

		validateSoapSharedSecretKey(sharedSecretKey);
		// 1 for a plain subscription, 2 for a digest subscription
		int subscriptionType = 0;
		// An address with none of these suffixes leaves the type at 0; the subscribe flag decides
		// the action, and the suffix only sets the type sent on.
		if (listName.contains("-unsubscribe")) {
			listName = listName.replace("-unsubscribe", "");
		} else if (listName.contains("-digest-subscribe")) {
			listName = listName.replace("-digest-subscribe", "");
			subscriptionType = 2;
		} else if (listName.contains("-subscribe")) {
			listName = listName.replace("-subscribe", "");
			subscriptionType = 1;
		}
		String shortListName = DiscussionUtil.getListNameFromFullListName(listName);
		String projectName = DiscussionUtil.getProjectNameFromFullListName(listName);

		if (shortListName == null || projectName == null) {
			if (smLogger.isDebugEnabled()) {
				smLogger
						.debug("Email sent to a mailing list should be of the "
								+ "form: <listname>-<projectname> : " + listName);
			}

			return false;
		}

		TransactionUtil.createAnonymousUserTransaction();
		try {
			DiscussionService discussionService = ServiceUtil.getDiscussionService();
			MonitoringService monitoringService = ServiceUtil.getMonitoringService();

			ProjectPath projectPath = new ProjectPath(ProjectPath.PROJECTS_BRANCH, projectName);
			ForumDO forumData = null;
			try {
				forumData = discussionService.getForumData(projectPath, shortListName);
			} catch (InvalidListNameException e) {
				if (smLogger.isDebugEnabled()) {
					smLogger.debug("Email was not to a valid list : " + listName + " Project: "
							+ projectName);
				}
				return false;
			} catch (PermissionDeniedException e) {
				smLogger.debug("Permissin Denied");
			}

			String username = null;
			if (forumData.getPrivateForum()) {
				username = getUsernameWithPermission(
						fromEmail,
						projectPath,
						ForumType.CATEGORY_VIEW.VIEW_PRIVATE_FORUM,
						forumData.key());
				if (username != null) {
					username = getUsernameWithViewPermission(projectPath, forumData,
							ForumType.CATEGORY_VIEW.VIEW_PRIVATE_FORUM, fromEmail);
				}
			} else {
				username = getUsernameWithViewPermission(projectPath, forumData,
						ForumType.CATEGORY_VIEW.VIEW, fromEmail);
			}
			
			// The acting user is set before the monitoring calls, which run as this user or as
			// "nobody".
			setCurrentUser(username);

			try {
				// Guests are handled by email address, registered users by forum path and
				// username. Subscribing does not activate anything here: it only sends a probe,
				// and activation happens in handleSubscriptionConfirm.
				if (!subscribe) {
					if ("nobody".equals(username)) {
						monitoringService.removeGuestMonitoringSubscription(fromEmail,
								"*", forumData.getId());
						discussionService.sendConfirmationMessageForGuest("un-subscribe",
								fromEmail, forumData.getTitle());
					} else {
						monitoringService.deleteMonitoringSubscription(forumData.getPath(),
								username);
						discussionService.sendConfirmationMessage("un-subscribe", username,
								forumData.getTitle(), subscriptionType);
					}
				} else {
					if ("nobody".equals(username)) {
						discussionService.sendGuestSubscriptionProbe(fromEmail, subscriptionType,
								forumData);
					} else {
						discussionService.sendUserSubscriptionProbe(username, subscriptionType,
								forumData);
					}
				}
			} catch (InvalidUsernameException e) {
				if (smLogger.isDebugEnabled()) {
					smLogger.debug("User was not to a valid  : " + username);
				}
				return false;
			} catch (PermissionDeniedException e) {
				smLogger.debug("Permission denied Exception");
			}
			return true;

		} finally {
			TransactionUtil.clearTransactionContext();
		}
	}

	/**
	 * Handle moderator action - accept, reject or mark as "now on allow list".
	 * 
	 * @param sharedSecretKey
	 * @param fromEmail
	 * @param replyToPostId
	 * @param content
	 * @param action
	 * @return result
	 * @exception RemoteException
	 */
	public boolean handleModeration(String sharedSecretKey, String fromEmail,
			String replyToPostId, String content, String action) throws RemoteException {
		validateSoapSharedSecretKey(sharedSecretKey);
		TransactionUtil.createAnonymousUserTransaction();
		try {
			String username = null;
			DiscussionService discussionService = ServiceUtil.getDiscussionService();
			com.galroto.ctf.user.service.UserService userService = ServiceUtil.getUserService();
			String originalPoster;
			User userPoster = null;
			PostDO replyToPostData;
			try {
				replyToPostData = discussionService.getPostData(new PostKey(replyToPostId));
			} catch (NoSuchObjectException e) {
				throw new RemoteException("Reply to post id is invalid.", e);
			} catch (PermissionDeniedException e) {
				throw new RemoteException("Permission denied", e);
			}
			FolderPath topicPath = replyToPostData.getPath().getFolderPath();
			ProjectPath projectPath = replyToPostData.getPath().getProjectPath();
			ForumDO forumData = discussionService.getForumData(topicPath.getParentFolderPath());

			// Only view permission is resolved here; the real gate is the moderator check below,
			// which makes non-moderators return false.
			if (forumData.getPrivateForum()) {
				username = getUsernameWithPermission(fromEmail, projectPath,
						ForumType.CATEGORY_VIEW.VIEW_PRIVATE_FORUM, forumData.key());
			} else {
				username = getUsernameWithPermission(fromEmail, projectPath,
						ForumType.CATEGORY_VIEW.VIEW, forumData.key());
			}
			
			originalPoster = replyToPostData.getCreatedBy();
			setCurrentUser(username);

			try {

				User sfUser = userService.getUserPOJOUsingCache(username);
				// Moderator status is checked against the forum's guid for the resolved user. Only
				// then is the original poster's account loaded, since it is needed later for the
				// allow action.
				if (discussionService.isModerator(sfUser.getId(), forumData.getId().getGuid())) {
					userPoster = userService.getUserPOJOUsingCache(originalPoster);
				} else {
					return false;

				}
			} catch (InvalidUsernameException e) {
				smLogger.debug("Invalid user name:" + fromEmail);
				return false;
			} catch (PermissionDeniedException e) {
				smLogger.debug("Permission denied", e);
			}
			try {
				// The text between the two markers is stored only when the post's status is "W"
				// and the text is not empty once line breaks are removed. The stored comment keeps
				// its line breaks: for "%%% Start Comment\nok\n%%% End Comment" it is "\nok\n",
				// while the emptiness test sees "ok".
				if (content.contains("%%% Start Comment")) {
					if ("W".equals(replyToPostData.getStatus())) {
						String comment = content.substring(content
								.indexOf("%%% Start Comment")
								+ "%%% Start Comment".length(), content.indexOf("%%% End Comment"));
						String actualCmt = comment.replaceAll("[\n\r]", "");
						if (!StringUtil.isEmpty(actualCmt)) {
							discussionService.setPostComment((PostKey) replyToPostData.getId(),
									comment);
						}
					}
				}

				// Actions must match exactly and are case-sensitive; any other value changes
				// nothing and the method still returns true.
				if (action.equals("accept")) {
					discussionService.approvePost(replyToPostData.getPath());
				} else if (action.equals("reject")) {
					discussionService.rejectPost(replyToPostData.getPath());
				} else if (action.equals("allow")) {
					// fromEmail is reused to hold the poster id. allow approves the post when its
					// status is "W" and then makes the poster a trusted user of the forum, but
					// only when that id has no "@"; an id containing "@" is logged as a guest and
					// skipped.
					fromEmail = replyToPostData.getPosterId();
					if ("W".equals(replyToPostData.getStatus())) {
						discussionService.approvePost(replyToPostData.getPath());
					}
					if (fromEmail.indexOf("@") == -1) {
						discussionService.createTrustedUser(forumData.getId().getGuid(),
								userPoster.getId());
					} else {
						smLogger.error("Guest cannot be added as trusted user");
					}
				}
			} catch (InvalidPostApprovalException e) {
				return false;
			} catch (NoSuchObjectException e) {
				return false;

			} catch (PermissionDeniedException e) {
				return false;
			}
		} catch (PermissionDeniedException e) {
			return false;
		} finally {
			TransactionUtil.clearTransactionContext();
		}

		return true;
	}

	/**
	 * Handle subscription confirmation, remove from CONFIRMATION_PENDING state to
	 * ACTIVE.
	 * 
	 * @param sharedSecretKey
	 * @param fromEmail
	 * @param toAddress
	 * @return result
	 * @exception RemoteException
	 */
	public boolean handleSubscriptionConfirm(String sharedSecretKey, String fromEmail,
			String toAddress) throws RemoteException {
		validateSoapSharedSecretKey(sharedSecretKey);
		String fullListName = "";
		String hashCode = "";

		// The address is split at the first "-confirm-": for example, "dev-myproj-confirm-abc123"
		// gives the list "dev-myproj" and the hash "abc123".
		if (toAddress.contains("-confirm-")) {
			int index = toAddress.indexOf("-confirm-");
			fullListName = toAddress.substring(0, index);
			hashCode = toAddress.substring(index + "-confirm-".length());
		}

		String listName = DiscussionUtil.getListNameFromFullListName(fullListName);
		String projectName = DiscussionUtil.getProjectNameFromFullListName(fullListName);

		if (listName == null || projectName == null) {
			if (smLogger.isDebugEnabled()) {
				smLogger.debug("Email sent to a forum should be of the "
						+ "form: <listname>-<projectname>: " + fullListName);
			}
			return false;
		}

		TransactionUtil.createAnonymousUserTransaction();

		try {

			DiscussionService discussionService = ServiceUtil.getDiscussionService();
			MonitoringService monitoringService = ServiceUtil.getMonitoringService();

			ProjectPath projectPath = new ProjectPath(ProjectPath.PROJECTS_BRANCH, projectName);
			ForumDO forumData = null;
			try {
				forumData = discussionService.getForumData(projectPath, listName);
			} catch (InvalidListNameException e) {
				if (smLogger.isDebugEnabled()) {
					smLogger.debug("Email was not to a valid list : " + listName + " Project: "
							+ projectName);
				}
				return false;
			} catch (PermissionDeniedException e) {
				smLogger.debug("Permission denied");

			}
			
			String username = null;
			
			if (forumData.getPrivateForum()) {
				username = getUsernameWithPermission(fromEmail, projectPath,
						ForumType.CATEGORY_VIEW.VIEW_PRIVATE_FORUM, forumData.key());
				if (username != null) {
					username = getUsernameWithViewPermission(projectPath, forumData,
							ForumType.CATEGORY_VIEW.VIEW_PRIVATE_FORUM, fromEmail);
				}
			} else {
				username = getUsernameWithViewPermission(projectPath, forumData,
						ForumType.CATEGORY_VIEW.VIEW, fromEmail);
			}

			// An unknown or unauthorised sender is refused before the acting user is changed.
			if (username == null) {
				return false;
			}
			setCurrentUser(username);

			try {
				// The expected hash is rebuilt from the subscription's creation date, a type
				// literal and the subscriber: "String" and the email address for guests, "SfUser"
				// and the username for registered users. A guest and a user subscription therefore
				// never share a hash.
				if ("nobody".equals(username)) {
					GuestMonitoringSubscriptionDO msDO = monitoringService
							.getGuestMonitoringSubscriptionData(forumData.key(), fromEmail);
					if (msDO != null) {
						String genHashCode = DiscussionUtil.getHashpartForConfirmEmail(msDO
								.getCreatedDate(), "String", fromEmail);
						// "C" is a pending subscription, "A" an active one
						if (genHashCode.equals(hashCode)
								&& "C".equals(msDO.getStatus())) {
							msDO.setStatus("A");
							monitoringService.setGuestMonitoringSubscriptionData(msDO);
							discussionService.sendConfirmationMessageForGuest("subscribe",
									fromEmail, forumData.getTitle());
						}
						return true;
					} else {
						return false;
					}
				} else {
					MonitoringSubscriptionDO msDO = monitoringService
							.getMonitoringSubscriptionData(forumData.getPath(),
									"*", username);
					if (msDO != null) {
						String genHashCode = DiscussionUtil.getHashpartForConfirmEmail(msDO
								.getCreatedDate(), "SfUser", username);
						if (genHashCode.equals(hashCode)
								&& "C".equals(msDO.getStatus())) {
							msDO.setStatus("A");
							monitoringService.setMonitoringSubscriptionData(msDO);
							discussionService.sendConfirmationMessage("subscribe", username,
									forumData.getTitle(), msDO.getSubscriptionType());
						}
						return true;
					} else {
						return false;
					}
				}
			} catch (InvalidUsernameException e) {
				if (smLogger.isDebugEnabled()) {
					smLogger.debug("User was not to a valid  : " + username);
				}
				return false;
			} catch (NoSuchObjectException e1) {
				return false;
			} catch (PermissionDeniedException e) {
			}
		} finally {
			TransactionUtil.clearTransactionContext();
		}
		return false;
	}

	/**
	 * Return true if the specified user is subscribed to a list.
	 * 
	 * @param sharedSecretKey
	 * @param fromEmail
	 * @param listName
	 * @return result
	 * @exception RemoteException
	 */
	public boolean hasSubscribed(String sharedSecretKey, String fromEmail, String listName)
			throws RemoteException {
		validateSoapSharedSecretKey(sharedSecretKey);
		// Only "-unsubscribe" is stripped, so the unsubscribe address can ask about the
		// subscription it would remove.
		if (listName.contains("-unsubscribe")) {
			listName = listName.replace("-unsubscribe", "");
		}

		String shortListName = DiscussionUtil.getListNameFromFullListName(listName);
		String projectName = DiscussionUtil.getProjectNameFromFullListName(listName);

		if (shortListName == null || projectName == null) {
			if (smLogger.isDebugEnabled()) {
				smLogger
						.debug("Email sent to a mailing list should be of the "
								+ "form: <listname>-<projectname> : " + listName);
			}

			return false;
		}

		TransactionUtil.createAnonymousUserTransaction();
		try {
			DiscussionService discussionService = ServiceUtil.getDiscussionService();
			MonitoringService monitoringService = ServiceUtil.getMonitoringService();

			ProjectPath projectPath = new ProjectPath(ProjectPath.PROJECTS_BRANCH, projectName);
			ForumDO forumData = null;
			try {
				forumData = discussionService.getForumData(projectPath, shortListName);
			} catch (InvalidListNameException e) {
				if (smLogger.isDebugEnabled()) {
					smLogger.debug("Email was not to a valid list : " + listName + " Project: "
							+ projectName);
				}
				return false;
			} catch (PermissionDeniedException e) {
				smLogger.debug("Permission Denied", e);
			}

			String username = null;
			
			if (forumData.getPrivateForum()) {
				username = getUsernameWithPermission(fromEmail, projectPath,
						ForumType.CATEGORY_VIEW.VIEW_PRIVATE_FORUM, forumData.key());
				if (username != null) {
					username = getUsernameWithViewPermission(projectPath, forumData,
							ForumType.CATEGORY_VIEW.VIEW_PRIVATE_FORUM, fromEmail);
				}
			} else {
				username = getUsernameWithViewPermission(projectPath, forumData,
						ForumType.CATEGORY_VIEW.VIEW, fromEmail);
			}

			try {
				// Guests are looked up by email address and registered users by username, in both
				// cases against the forum object.
				if ("nobody".equals(username)) {
					return monitoringService.isObjectMonitoredByGuest(forumData.key(), fromEmail, -1);
				} else {
					return monitoringService.isObjectMonitoredByUserIndividual(forumData.key(),
							username, -1);
				}
			} catch (InvalidUsernameException e) {
				if (smLogger.isDebugEnabled()) {
					smLogger.debug("User was not to a valid  : " + username);
				}
				return false;
			}

		} finally {
			TransactionUtil.clearTransactionContext();
		}

	}

	/**
	 * Creates a post in the specified forum.
	 * 
	 * @param forumData
	 *            the forum in which to create the topic/post.
	 * @param replyToPostDO
	 *            the post to reply to, or null if we want to create a new topic.
	 * @param posterId
	 *            email address of the post originator.
	 * @param msgId
	 *            the SMTP/RFC 822 Message-ID of the post.
	 * @param subject
	 *            the (base64 encoded) subject of the post. May not be null.
	 * @param content
	 *            the (base64 encoded) body of the post. May not be null.
	 * @exception RemoteException
	 *                if the post cannot be created.
	 */
	private void createPost(ForumDO forumData, PostDO replyToPostDO, String posterId, String msgId,
			String subject, String content, ArrayList attachments, ArrayList mimeMessage,
			String username) throws RemoteException, PermissionDeniedException {

		// The subject and content are base64 encoded. Decode here.

		subject = new String(Base64.decode(subject));
		// Both values arrive Base64-encoded; the decoded bytes are turned into text with the JVM's
		// default charset.
		content = new String(Base64.decode(content));

		if (StringUtil.isEmpty(subject)) {
			subject = "None";
		}

		DiscussionService discussionService = ServiceUtil.getDiscussionService();
		MimeMessage mMessage = null;
		try {
			if (mimeMessage != null) {
				// apply mime type filters
				Object[] mimeEntry = (Object[]) mimeMessage.get(0);
				ByteArrayInputStream input = new ByteArrayInputStream((byte[]) mimeEntry[0]);

				Properties props = System.getProperties();
				Session session = Session.getDefaultInstance(props);
				mMessage = new MimeMessage(session, input);

				// Reject filters run first, so a message with any rejected part fails as a whole
				// before any part is dropped. The drop filters then edit mMessage in place, and
				// that edited message is what gets stored with the post.
				applyRejectMimeTypeFilters(mMessage);
				content = applyDropMimeTypeFilters(mMessage, content, attachments);
			}
		} catch (MessagingException e) {
			throw new RemoteException("Failed to post", e);
		} catch (IOException e) {
			throw new RemoteException("Failed to apply mime type filters on the post", e);
		} catch (PostRejectMimeTypeException e) {

			// The sender is told why the post was refused before the failure goes back to the
			// gateway.
			try {
				discussionService.sendRejectMimeTypePostMessage(forumData, replyToPostDO, subject,
						posterId, e.getMessage());
			} catch (PermissionDeniedException ex) {
				throw new RemoteException("Permission Denied ", e);
			}

			throw new RemoteException("Failed to post", e);
		}

		// process and convert attachments to StoredFileDOs
		Set<String> ignoredAttachments = new HashSet<String>();
		ConfigurationDO configDO = SfConfiguration.getConfiguration();
		StoredFileDO[] storedAttachments;
		try {
			// This runs after the drop filters, which remove the dropped files from the attachment
			// list, so those files are never stored. Names that are skipped here are collected and
			// announced at the top of the body.
			storedAttachments = processAttachments(attachments, ignoredAttachments);

			if (!ignoredAttachments.isEmpty()) {
				content = Localizer.getLocalizedApplicationString("error.attachmentsIgnored",
						new Object[] { StringUtil.join(ignoredAttachments
								.toArray(new String[ignoredAttachments.size()]), ", ") },
						"discussion", configDO.getSystemDefaultLocale())
						+ content;
			}
		} catch (IOException e) {
			throw new RemoteException("Failed to store attachments", e);
		}

		// Set again because the user could change between the call and here; the From-header check
		// below may replace it.
		setCurrentUser(username);

		if (mMessage != null) {
			try {
				InternetAddress fromAddr = (InternetAddress) mMessage.getFrom()[0];
				String userFromHeader = fromAddr.getPersonal();
				String emailFromHeader = fromAddr.getAddress();

				UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
				User adminUser = userService.getAdminUserData();

				// the post came in under the admin address, but the From: header
				// names a different sender
				if (adminUser.getEmail().equals(posterId) && emailFromHeader != null
						&& !emailFromHeader.equals(posterId)) {
					User ptUser = null;

					// if the From: address is associated with a valid user
					try {
						ptUser = userService.getUserDataByFullnameAndEmail(userFromHeader,
								emailFromHeader);
					} catch (InvalidUserEmailException e) {
						// do nothing
					}

					if (ptUser == null) {
						// if the From: address is a valid user email address.
						// try to lookup and send email as ptUser
						ptUser = userService.getActiveUserDataForEmail(emailFromHeader);
					}

					if (ptUser != null) {
						// post under the From: address as the user found for it
						posterId = emailFromHeader;
						setCurrentUser(ptUser.getUsername());
					}
				}
			} catch (InvalidUserEmailException e) {
				// do nothing
			} catch (MessagingException e) {
				throw new RemoteException("Failed to post", e);
			}
		}

		// A reply goes into the parent post's topic and points to that post's key, while a null
		// parent creates a new topic in the forum.
		if (replyToPostDO != null) {
			// Reply to existing topic.

			FolderPath topicPath = replyToPostDO.getPath().getFolderPath();

			try {
				// A PostRuleRejectException is swallowed, so the call returns as if the post had
				// been created. Content or header rejections, and a permission failure, send the
				// sender a notice and then fail.
				discussionService.createPostWithCountCheck(topicPath, posterId, msgId, subject,
						content, replyToPostDO.key(), storedAttachments, mMessage);
			} catch (NoSuchObjectException e) {
				throw new RemoteException("Failed to find reply-to topic.", e);
			} catch (InvalidMessageIdException e) {
				throw new RemoteException("Failed to post message", e);
			} catch (PendingPostStatusException e) {
				throw new RemoteException("Failed to post message", e);
			} catch (PostRuleRejectException e) {
				// do nothing
			} catch (PostRejectContentException e) {
				discussionService.sendRejectContentPostMessage(forumData, replyToPostDO, subject,
						posterId);
				throw new RemoteException("Failed to post message:", e);
			} catch (PostRejectHeaderException e) {
				discussionService.sendRejectHeaderPostMessage(forumData, replyToPostDO, subject,
						posterId);
				throw new RemoteException("Failed to post message:", e);
			} catch (PermissionDeniedException e) {
				discussionService.sendRejectHeaderPostMessage(forumData, replyToPostDO, subject,
						posterId);
				throw new RemoteException("Failed to post message:", e);
			}
		} else {
			try {
				// A new topic has no parent post, so the rejection notices are sent with null in
				// its place.
				discussionService.createTopicWithCountCheck(forumData, posterId, msgId, subject,
						content, storedAttachments, mMessage);
			} catch (InvalidNameException e) {
				throw new RemoteException("Failed to post topic", e);
			} catch (ObjectAlreadyExistsException e) {
				throw new RemoteException("Failed to post topic", e);
			} catch (InvalidMessageIdException e) {
				throw new RemoteException("Failed to post topic", e);
			} catch (PostRuleRejectException e) {
				// do nothing
			} catch (PostRejectContentException e) {
				discussionService.sendRejectContentPostMessage(forumData, null, subject, posterId);
				throw new RemoteException("Failed to post topic:", e);
			} catch (PostRejectHeaderException e) {
				discussionService.sendRejectHeaderPostMessage(forumData, null, subject, posterId);
				throw new RemoteException("Failed to post topic:", e);
			} catch (PermissionDeniedException e) {
				throw new RemoteException("Failed to Post topic", e);
			}
		}
	}

	/**
	 * Apply drop mime type filters.
	 */
	private String applyDropMimeTypeFilters(MimeMessage mimeMessage, String body, List attachments)
			throws MessagingException, IOException {
		ConfigurationDO configDO = SfConfiguration.getConfiguration();
		// The configured value is a comma-separated list of MIME base types; an empty value turns
		// dropping off.
		String dropMimeTypes = configDO.getDiscussionDropMimeTypes();
		if (!StringUtil.isEmpty(dropMimeTypes)) {
			// remove all matching MIME parts.
			List<Part> dropped = filterMessageParts(mimeMessage, dropMimeTypes);
			// The body is taken again from the primary part because the text passed in may differ
			// from what the message now holds. The localized notice is prepended, and the result
			// is written back so the stored message and the text agree. When no primary part
			// exists, the parts are still removed but the body is returned unchanged.
			if (!dropped.isEmpty()) {
				// update the body ONLY if we removed something.
				Part primaryPart = getPrimaryPart(mimeMessage);
				if (primaryPart != null) {
					body = (String) primaryPart.getContent();
					String information = summarizeFilteredParts(dropped, attachments);
					Object[] args = { information };
					body = Localizer.getLocalizedApplicationString("error.attachmentsRemoved",
							args, "discussion", configDO
									.getSystemDefaultLocale())
							+ "\n" + body;
					primaryPart.setText(body);
				}
			}
		}
		return body;
	}

	/**
	 * Apply reject mime type filters.
	 */
	private void applyRejectMimeTypeFilters(MimeMessage mimeMessage) throws MessagingException,
			IOException, PostRejectMimeTypeException {
		ConfigurationDO configDO = SfConfiguration.getConfiguration();
		String rejectMimeTypes = configDO.getDiscussionRejectMimeTypes();
		if (!StringUtil.isEmpty(rejectMimeTypes)) {
			// check all MIME parts and see if any of them should be rejected.
			List<Part> rejected = filterMessageParts(mimeMessage, rejectMimeTypes);
			if (!rejected.isEmpty()) {
				// throw exception to reject the entire email.
				String information = summarizeFilteredParts(rejected, Collections.EMPTY_LIST);
				throw new PostRejectMimeTypeException(information);
			}
		}
	}

	/**
	 * Filters all matching parts from a MIME message.
	 * 
	 * @return a list of filtered Part objects.
	 */
	private List<Part> filterMessageParts(MimeMessage message, String filters)
			throws MessagingException, IOException {
		List<Part> filtered = filterParts(message, filters);

		// saveChanges() replaces the Message-ID, so restore the original one.
		String originalMessageId = message.getMessageID();
		// saveChanges updates the headers after the part structure has changed. Header names are
		// case-insensitive in MIME, so "Message-Id" replaces the same header that getMessageID
		// read.
		message.saveChanges();
		if (originalMessageId != null) {
			message.setHeader("Message-Id", originalMessageId);
		}
		return filtered;
	}

	/**
	 * Filters matching parts from the given MIME part.
	 * 
	 * @return a list of filtered parts.
	 */
	private List<Part> filterParts(Part part, String filters) throws MessagingException,
			IOException {
		List<Part> filtered = new ArrayList<Part>();
		// Starts as accepted so that a primary part, which skips the filter test, is never
		// reported as filtered.
		boolean accepted = true;

		// don't invoke this on the primary part. this guarantees that the primary
		// part is never rejected or dropped.
		if (!isPrimary(part)) {
			try {
				// determine if this part is to be filtered
				accepted = accept(part, filters);
			} catch (Exception e) {
				// Any failure of the test, such as an unparsable content type, is wrapped as a
				// MessagingException.
				throw new MessagingException("Exception from filter object", e);
			}
		}
		// A filtered part is only reported here; its parent multipart removes it.
		if (!accepted) {
			// this part was filtered, get it.
			filtered.add(part);
		} else if (part.getContentType().toLowerCase().startsWith("multipart/")) {
			Multipart mp = (Multipart) part.getContent();
			// check all parts of multiparts recursively.
			for (int i = 0; i < mp.getCount(); i++) {
				filtered.addAll(filterParts(mp.getBodyPart(i), filters));
			}
			// remove the filtered parts from this multipart
			Iterator<Part> iter = filtered.iterator();
			while (iter.hasNext()) {
				Part filteredPart = iter.next();
				for (int i = 0; i < mp.getCount(); i++) {
					if (filteredPart == mp.getBodyPart(i)) {
						mp.removeBodyPart(i);
						break;
					}
				}
			}
			// Setting the content again makes the part take up its changed multipart.
			part.setContent(mp);
			// An empty multipart is reported as well, so its parent removes it too. For example,
			// multipart/mixed [text/plain, application/zip] with the filter "application/zip"
			// returns [zip part] and keeps the text part. If a multipart/mixed held only that zip,
			// it would also be returned.
			if (mp.getCount() == 0) {
				// recursively filtered everything: this multipart is empty.
				filtered.add(part);
			}
		}
		return filtered;
	}

	/**
	 * Finds the primary part of a MIME message.
	 * 
	 * @return the primary part if found, or null otherwise.
	 */
	private Part getPrimaryPart(Part part) throws MessagingException, IOException {
		// Depth-first, so the first primary part in document order is returned.
		if (isPrimary(part)) {
			return part;
		} else if (part.getContentType().toLowerCase().startsWith("multipart/")) {
			Multipart mp = (Multipart) part.getContent();
			// check all parts of multiparts recursively.
			for (int i = 0; i < mp.getCount(); i++) {
				Part p = getPrimaryPart(mp.getBodyPart(i));
				if (null != p) {
					return p;
				}
			}
		}
		return null;
	}

	/**
	 * Determines if the given part is a primary text part of a MIME message.
	 */
	private boolean isPrimary(Part part) throws MessagingException {
		boolean isPrimary = false;
		String contentType = part.getContentType().toLowerCase();
		// Operator precedence makes the disposition test "no disposition, or one that is neither
		// attachment nor inline", so a text/plain part marked inline is not primary. A
		// non-multipart message is primary whatever its content type.
		if (part instanceof MimeMessage) {
			// a non-multipart Mime Message is always primary
			isPrimary = !contentType.startsWith("multipart/");
		} else {
			boolean isPlainText = contentType.startsWith("text/plain");
			String disposition = part.getDisposition();
			isPrimary = isPlainText
					&& (disposition == null
							|| !disposition.equalsIgnoreCase("attachment") && !disposition
							.equalsIgnoreCase("inline"));
		}
		return isPrimary;
	}

	/**
	 * Accepts a MIME part if its MIME type does NOT match one of the filters.
	 */
	private boolean accept(Part part, String mimeTypeFilters) throws MessagingException {
		// The base type drops parameters, so "text/html; charset=UTF-8" is compared as
		// "text/html". Filter entries are compared case-insensitively but are not trimmed, so a
		// space after a comma keeps that entry from matching.
		ContentType ct = new ContentType(part.getContentType());
		String baseType = ct.getBaseType();
		String[] filters = mimeTypeFilters.split(",");
		for (int i = 0; i < filters.length; i++) {
			String filter = filters[i];
			if (baseType.equalsIgnoreCase(filter)) {
				// at least one matches, so reject.
				return false;
			}
		}
		// if none matched, accept
		return true;
	}

	/**
	 * Summarizes the filtered parts and removes them from the attachment list.
	 */
	private String summarizeFilteredParts(List<Part> filtered, List attachments)
			throws MessagingException {
		StringBuffer summary = new StringBuffer();
		Iterator<Part> iter = filtered.iterator();
		while (iter.hasNext()) {
			Part part = iter.next();
			String fileName = part.getFileName();
			String contentType = part.getContentType();
			// Each part adds "name[type], ", with line breaks removed from the type; a part
			// without a file name shows as "null".
			summary.append(fileName + "[" + contentType.replaceAll("[\n\r]", "") + "], ");

			// Parts without a name or type are listed in the summary but are not matched against
			// attachments.
			if (StringUtil.isEmpty(fileName) || StringUtil.isEmpty(contentType)) {
				continue;
			}

			Iterator attachmentIter = attachments.iterator();
			while (attachmentIter.hasNext()) {
				Object[] obj = (Object[]) attachmentIter.next();
				// Each attachment entry is an Object[] with the file name at 0 and the content
				// type at 1. Every entry equal to both is removed, and the comparison uses the
				// type as the part reports it.
				if (fileName.equals((String) obj[0]) && contentType.equals((String) obj[1])) {
					attachmentIter.remove();
				}
			}
		}
		// remove trailing comma
		summary.deleteCharAt(summary.length() - 2);
		return summary.toString();
	}
}
