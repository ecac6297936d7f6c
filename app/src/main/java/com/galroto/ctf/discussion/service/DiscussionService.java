/*
 * Declares the discussion operations of a session bean. They cover setup, forums in a project,
 * topics in a forum and posts in a topic. They also cover moderator and trusted-user lists,
 * approval and rejection of posts, email notices and subscription probes, MIME parts and mail
 * headers, and project copy and delete hooks. Except for initialize and start, every method ends
 * with a UserSessionKey varargs parameter, so a caller may pass no key, one key or several keys.
 * Forums and topics are addressed by FolderPath, posts by ItemPath or PostKey, topics also by
 * TopicKey, and forums, users and messages often by plain string ids.
 */
package com.galroto.ctf.discussion.service;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.IItem;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.discussion.CannotDeleteFirstPostException;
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
import com.jalvinex.sf.server.services.discussion.PostRejectContentException;
import com.jalvinex.sf.server.services.discussion.PostRejectHeaderException;
import com.jalvinex.sf.server.services.discussion.PostRuleRejectException;
import com.jalvinex.sf.server.services.discussion.TopicDO;
import com.jalvinex.sf.server.services.discussion.TopicList;
import com.jalvinex.sf.server.services.discussion.TopicSummaryList;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PostKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TopicKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import javax.mail.internet.MimeMessage;

/**
 * Local business interface of the DiscussionServiceImpl session bean.
 */
public interface DiscussionService {

    /**
     * Takes a project key and a root folder key. It has no throws clause, so it cannot throw a
     * checked exception.
     */
    void initialize(ProjectKey projectId, FolderKey rootFolderId);

    /**
     * Like initialize, it takes no session key and has an empty throws clause.
     */
    void start(ServiceMetaData serviceInfo);

    /**
     * Short form. It takes the forum's name, list name, title, description, list flag, prefix,
     * footer and type.
     */
    ForumDO createForum(ProjectPath projectPath, String name, String listName, String title, String description,
            boolean listEnabled, String prefix, String footer, String type, UserSessionKey... sessionKey)
            throws InvalidNameException, ObjectAlreadyExistsException, DuplicateListNameException,
            InvalidListNameException, PermissionDeniedException;

    /**
     * The boolean isPrivate right after type is what separates this overload from the short form.
     * The four int settings are positional, so swapping messageSize, emailPosting, emailMonitoring
     * or webPosting still compiles.
     */
    ForumDO createForum(ProjectPath projectPath, String name, String listName, String title, String description,
            boolean listEnabled, String prefix, String footer, String type, boolean isPrivate, String replyTo,
            int messageSize, int emailPosting, int emailMonitoring, int webPosting, String captcha,
            UserSessionKey... sessionKey) throws InvalidNameException, ObjectAlreadyExistsException,
            DuplicateListNameException, InvalidListNameException, PermissionDeniedException;

    /**
     * Finds the forum by its folder path. Unlike the next overload, it does not declare
     * InvalidListNameException.
     */
    ForumDO getForumData(FolderPath forumPath, UserSessionKey... sessionKey) throws PermissionDeniedException;

    /**
     * Finds the forum by project and list name, so this overload alone declares
     * InvalidListNameException.
     */
    ForumDO getForumData(ProjectPath projectPath, String listName, UserSessionKey... sessionKey)
            throws InvalidListNameException, PermissionDeniedException;

    /**
     * Declares both RBACPermissionDeniedException and PermissionDeniedException, as most of the
     * list and summary methods below do.
     */
    ForumSummaryDO getForumSummaryData(FolderPath forumPath, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, PermissionDeniedException;

    /**
     * Receives the post together with the create flag and the topic's post count. It declares
     * VersionMismatchException and NoSuchObjectException as well as PermissionDeniedException.
     */
    void setForumSummary(PostDO postData, FolderPath forumPath, boolean create, int postCountInTopic,
            UserSessionKey... sessionKey) throws VersionMismatchException, NoSuchObjectException,
            PermissionDeniedException;

    /**
     * Takes a whole ForumDO. It declares the same two list-name exceptions as createForum, plus
     * VersionMismatchException and NoSuchObjectException.
     */
    void setForumData(ForumDO forumData, UserSessionKey... sessionKey) throws VersionMismatchException,
            NoSuchObjectException, DuplicateListNameException, InvalidListNameException, PermissionDeniedException;

    /**
     * Returns summaries for a project. List queries here also declare SearchQuerySyntaxException,
     * which goes with the Filter argument.
     */
    ForumSummaryList listForumSummary(ProjectPath projectPath, Filter filter, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException;

    /**
     * This overload has no recursive flag. The overload two declarations below adds one before the
     * session keys.
     */
    ForumList listForums(ProjectPath projectPath, Filter filter, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException;

    /**
     * Unlike listForums and listForumsWithMonitoring, this method has no overload with a recursive
     * flag.
     */
    ForumList listForumsWithReplyTo(ProjectPath projectPath, Filter filter, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException;

    ForumList listForums(ProjectPath projectPath, Filter filter, boolean recursive, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException;

    /**
     * This form and its overload follow the same pattern as listForums: the second one adds a
     * boolean recursive before the session keys.
     */
    ForumList listForumsWithMonitoring(ProjectPath projectPath, Filter filter, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException;

    ForumList listForumsWithMonitoring(ProjectPath projectPath, Filter filter, boolean recursive,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            PermissionDeniedException;

    /**
     * Takes the forum by FolderPath, the message id, the topic title and message, attachments and
     * a cc recipient string. It declares seven exceptions, from name clashes to rule, content and
     * header rejections.
     */
    TopicDO createTopic(FolderPath forumPath, String messageId, String topicTitle, String message,
            StoredFileDO[] attachmentFiles, String ccRecipients, UserSessionKey... sessionKey)
            throws InvalidNameException, ObjectAlreadyExistsException, InvalidMessageIdException,
            PostRuleRejectException, PostRejectContentException, PostRejectHeaderException, PermissionDeniedException;

    /**
     * Unlike createTopic, it takes the forum as a ForumDO, an explicit posterId and the
     * MimeMessage, and it has no ccRecipients. It declares the same seven exceptions.
     */
    TopicDO createTopicWithCountCheck(ForumDO forumDO, String posterId, String messageId, String topicTitle,
            String message, StoredFileDO[] attachmentFiles, MimeMessage mimeMessage, UserSessionKey... sessionKey)
            throws InvalidNameException, ObjectAlreadyExistsException, InvalidMessageIdException,
            PostRuleRejectException, PostRejectContentException, PostRejectHeaderException, PermissionDeniedException;

    TopicSummaryList listTopicSummary(FolderPath forumPath, Filter filter, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException;

    TopicList listTopics(ProjectPath projectPath, Filter filter, boolean recursive, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException;

    TopicList listTopicsWithMonitoring(ProjectPath projectPath, Filter filter, boolean recursive,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            PermissionDeniedException;

    TopicDO getTopicData(FolderPath topicPath, UserSessionKey... sessionKey) throws PermissionDeniedException;

    /**
     * Addresses the topic by TopicKey rather than FolderPath, and it declares
     * NoSuchObjectException.
     */
    void incrementTopicViewCount(TopicKey topicKey, UserSessionKey... sessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    /**
     * approvePost, rejectPost and rejectPostWithComment all take the post's ItemPath and declare
     * InvalidPostApprovalException.
     */
    void approvePost(ItemPath postPath, UserSessionKey... sessionKey) throws InvalidPostApprovalException,
            PermissionDeniedException;

    void rejectPost(ItemPath postPath, UserSessionKey... sessionKey) throws InvalidPostApprovalException,
            PermissionDeniedException;

    void rejectPostWithComment(ItemPath postPath, String comment, UserSessionKey... sessionKey)
            throws InvalidPostApprovalException, PermissionDeniedException;

    /**
     * The three sendReject methods share the forum, replyToPostDO, subject and posterId
     * parameters; only the MIME type variant adds a reason.
     */
    void sendRejectContentPostMessage(ForumDO forumDO, PostDO replyToPostDO, String subject, String posterId,
            UserSessionKey... sessionKey) throws PermissionDeniedException;

    void sendRejectHeaderPostMessage(ForumDO forumDO, PostDO replyToPostDO, String subject, String posterId,
            UserSessionKey... sessionKey) throws PermissionDeniedException;

    void sendRejectMimeTypePostMessage(ForumDO forumDO, PostDO replyToPostDO, String subject, String posterId,
            String reason, UserSessionKey... sessionKey) throws PermissionDeniedException;

    void deleteTopic(FolderPath topicPath, UserSessionKey... sessionKey) throws PermissionDeniedException;

    /**
     * Unlike deleteTopic, it also declares RBACPermissionDeniedException.
     */
    void deleteForum(FolderPath forumPath, UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            PermissionDeniedException;

    /**
     * parentPostKey names the post being answered. Compared with createTopic, it declares
     * NoSuchObjectException and PendingPostStatusException instead of the name and already-exists
     * exceptions.
     */
    PostDO createPost(FolderPath topicPath, String messageId, String title, String content, PostKey parentPostKey,
            StoredFileDO[] attachmentFiles, String ccRecipients, UserSessionKey... sessionKey)
            throws NoSuchObjectException, InvalidMessageIdException, PendingPostStatusException,
            PostRuleRejectException, PostRejectContentException, PostRejectHeaderException, PermissionDeniedException;

    /**
     * Unlike createTopicWithCountCheck, it takes the topic by FolderPath. It adds a posterId and
     * the MimeMessage, and drops ccRecipients.
     */
    PostDO createPostWithCountCheck(FolderPath topicPath, String posterId, String messageId, String title,
            String content, PostKey parentPostKey, StoredFileDO[] attachmentFiles, MimeMessage mimeMessage,
            UserSessionKey... sessionKey) throws NoSuchObjectException, InvalidMessageIdException,
            PendingPostStatusException, PostRuleRejectException, PostRejectContentException, PostRejectHeaderException,
            PermissionDeniedException;

    /**
     * setPostComment and setPostMessageId both address the post by PostKey and declare
     * NoSuchObjectException.
     */
    void setPostComment(PostKey postKey, String postComment, UserSessionKey... sessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    void setPostMessageId(PostKey postKey, String messageId, UserSessionKey... sessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    /**
     * A message id is looked up together with a forum id, so the same message id can exist under
     * different forums.
     */
    PostDO getPostDataFromMessageId(String messageId, String forumId, UserSessionKey... sessionKey)
            throws NoSuchObjectException, PermissionDeniedException;

    /**
     * Returns a boolean. It weighs the attachment files and message text against the int
     * messageSize passed in.
     */
    boolean checkAttachTotalSizeRule(StoredFileDO[] attachmentFiles, int messageSize, String message,
            UserSessionKey... sessionKey) throws PermissionDeniedException;

    /**
     * The topic-level listPosts and listThreadedPosts each come in two forms; the second form adds
     * a boolean isPrivate before the session keys.
     */
    PostList listPosts(FolderPath topicPath, Filter filter, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException;

    PostList listPosts(FolderPath topicPath, Filter filter, boolean isPrivate, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException;

    PostList listThreadedPosts(FolderPath topicPath, Filter filter, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException;

    PostList listThreadedPosts(FolderPath topicPath, Filter filter, boolean isPrivate, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException;

    /**
     * Project-level form. It takes two positional booleans, recursive and then onlyApprovedPosts,
     * so swapping them still compiles.
     */
    PostList listPosts(ProjectPath projectPath, Filter filter, boolean recursive, boolean onlyApprovedPosts,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            PermissionDeniedException;

    /**
     * Adds isPrivate as the third boolean, so a call with three booleans resolves here and a call
     * with two resolves to the overload above.
     */
    PostList listPosts(ProjectPath projectPath, Filter filter, boolean recursive, boolean onlyApprovedPosts,
            boolean isPrivate, UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            SearchQuerySyntaxException, PermissionDeniedException;

    /**
     * Takes a forumId and an int numRows in addition to the project path and filter.
     */
    PostList listFeedPosts(ProjectPath projectPath, String forumId, Filter filter, int numRows,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            PermissionDeniedException;

    /**
     * The ItemPath form declares only PermissionDeniedException. The PostKey overload also
     * declares NoSuchObjectException.
     */
    PostDO getPostData(ItemPath postPath, UserSessionKey... sessionKey) throws PermissionDeniedException;

    PostDO getPostData(PostKey postKey, UserSessionKey... sessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    /**
     * Takes userId before forumId. isTrustedUser uses the same order.
     */
    boolean isModerator(String userId, String forumId, UserSessionKey... sessionKey) throws PermissionDeniedException;

    /**
     * The ignorePostPermission flag is passed through, and the result is an array of UserDO.
     */
    UserDO[] getUserDataForModerators(String forumId, boolean ignorePostPermission, UserSessionKey... sessionKey)
            throws NoSuchObjectException, PermissionDeniedException;

    boolean removeAllModerators(String forumId, UserSessionKey... sessionKey) throws PermissionDeniedException;

    /**
     * Takes usernames, not user ids, and returns a boolean. updateTrustedUsers has the same shape.
     */
    boolean updateModerators(String[] userNames, String forumId, UserSessionKey... sessionKey)
            throws PermissionDeniedException;

    boolean isTrustedUser(String userId, String forumId, UserSessionKey... sessionKey) throws PermissionDeniedException;

    UserDO[] getUserDataForTrustedUsers(String forumId, boolean ignorePostPermission, UserSessionKey... sessionKey)
            throws NoSuchObjectException, PermissionDeniedException;

    boolean removeAllTrustedUsers(String forumId, UserSessionKey... sessionKey) throws PermissionDeniedException;

    boolean updateTrustedUsers(String[] userNames, String forumId, UserSessionKey... sessionKey)
            throws PermissionDeniedException;

    /**
     * Takes both a project path and a forumId, and returns nothing.
     */
    void approveAllPosts(ProjectPath projectPath, String forumId, UserSessionKey... sessionKey)
            throws PermissionDeniedException;

    /**
     * Despite the counting name, it returns a ForumSummaryList.
     */
    ForumSummaryList countApprovalMailsAllProjects(ProjectPath projectPath, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, PermissionDeniedException;

    /**
     * Narrows the results by userId and forumId as well as by the Filter.
     */
    PostList listApprovalMails(ProjectPath projectPath, String userId, String forumId, Filter filter,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            PermissionDeniedException;

    /**
     * Implementations of getStatus methods
     */
    String getStatus(ForumDO forumDO, UserDO userData, UserSessionKey... sessionKey) throws PermissionDeniedException;

    /**
     * Same call as the overload above, but it takes the user as a User instead of a UserDO.
     */
    String getStatus(ForumDO forumDO, User userData, UserSessionKey... sessionKey) throws PermissionDeniedException;

    /**
     * Declares CannotDeleteFirstPostException as well as PermissionDeniedException.
     */
    void deletePost(ItemPath postPath, UserSessionKey... sessionKey) throws CannotDeleteFirstPostException,
            PermissionDeniedException;

    void addAttachments(ItemPath postPath, StoredFileDO[] attachmentFiles, UserSessionKey... sessionKey)
            throws PermissionDeniedException;

    /**
     * Takes forumId before userId, the reverse of isModerator. Both are Strings, so a swapped call
     * still compiles. createTrustedUser uses the same order.
     */
    void createModerator(String forumId, String userId, UserSessionKey... sessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    void createTrustedUser(String forumId, String userId, UserSessionKey... sessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    /**
     * For a user, it takes a username and an int subscriptionType. The guest form takes an email
     * and has no subscription type.
     */
    void sendConfirmationMessage(String purpose, String username, String forumTitle, int subscriptionType,
            UserSessionKey... sessionKey) throws PermissionDeniedException;

    void sendConfirmationMessageForGuest(String purpose, String email, String forumTitle, UserSessionKey... sessionKey)
            throws PermissionDeniedException;

    /**
     * Both probe methods take the int subscriptionType and the ForumDO, and both declare
     * InvalidUsernameException. The guest form takes a sender email and the user form takes a
     * username.
     */
    void sendGuestSubscriptionProbe(String fromEmail, int subscriptionType, ForumDO forumDO,
            UserSessionKey... sessionKey) throws InvalidUsernameException, PermissionDeniedException;

    void sendUserSubscriptionProbe(String username, int subscriptionType, ForumDO forumDO, UserSessionKey... sessionKey)
            throws InvalidUsernameException, PermissionDeniedException;

    /**
     * Takes the same parameters as the project-level listPosts with recursive and
     * onlyApprovedPosts.
     */
    PostList listSearchPosts(ProjectPath projectPath, Filter filter, boolean recursive, boolean onlyApprovedPosts,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            PermissionDeniedException;

    /**
     * listMimeParts, deleteMimeParts and getHeaderValue address the message by ObjectKey.
     */
    MimePartList listMimeParts(ObjectKey objectId, UserSessionKey... sessionKey) throws PermissionDeniedException;

    void deleteMimeParts(ObjectKey objectId, UserSessionKey... sessionKey) throws PermissionDeniedException;

    String getHeaderValue(String name, ObjectKey objectKey, UserSessionKey... sessionKey)
            throws PermissionDeniedException;

    /**
     * Takes the post as an IItem and a projectDeleteContext flag.
     */
    void prepareForDeletePost(IItem post, boolean projectDeleteContext, UserSessionKey... sessionKey)
            throws PermissionDeniedException;

    /**
     * Addresses the forum by FolderPath and takes the same projectDeleteContext flag.
     */
    void prepareForDeleteForum(FolderPath forumPath, boolean projectDeleteContext, UserSessionKey... sessionKey)
            throws PermissionDeniedException;

    /**
     * Takes the source project key first and the target second. Like copyApplicationItems, it
     * declares NoSuchObjectException and RBACPermissionDeniedException but not
     * PermissionDeniedException.
     */
    void copyApplicationFolders(ProjectKey sourceProjectKey, ProjectKey targetProjectKey, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, NoSuchObjectException;

    void copyApplicationItems(ProjectKey sourceProjectKey, ProjectKey targetProjectKey, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, NoSuchObjectException;

    /**
     * Has an empty throws clause, unlike the post and forum variants.
     */
    void prepareForDeleteTopic(TopicKey topicKey, boolean projectDeleteContext, UserSessionKey... sessionKey);

    /**
     * The returned List is raw, so this signature does not fix its element type.
     */
    List deserializeMailHeaders(String mailHeaderStr, UserSessionKey... sessionKey) throws PermissionDeniedException;
}
