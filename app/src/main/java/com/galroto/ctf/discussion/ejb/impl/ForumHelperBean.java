/*
 * Creates, updates, deletes and lists the discussion forums of a project, and keeps each forum's
 * topic count, post count and last-poster fields up to date. Creating a forum writes the forum
 * entity first, then a core folder extension keyed by that entity's id, and then fires a create
 * event. Listing methods run a public query and a private query, each under its own permission
 * operation. A refusal on one side counts as an empty result, and the method throws only when both
 * sides are refused; private rows are then appended to public ones. Summary listings add per-forum
 * participant counts, pending counts and last guest posters from separate queries, and the
 * monitoring methods send templated confirmation emails.
 */
package com.galroto.ctf.discussion.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.discussion.model.Forum;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.QueryUtils;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.LeftJoinClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.common.util.Translator;
import com.jalvinex.sf.server.fields.discussion.ForumFields;
import com.jalvinex.sf.server.fields.discussion.ModeratorFields;
import com.jalvinex.sf.server.fields.discussion.PostFields;
import com.jalvinex.sf.server.fields.sfmain.UserFields;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.discussion.DiscussionConstants;
import com.jalvinex.sf.server.services.discussion.DiscussionUtil;
import com.jalvinex.sf.server.services.discussion.DuplicateListNameException;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.discussion.ForumList;
import com.jalvinex.sf.server.services.discussion.ForumRow;
import com.jalvinex.sf.server.services.discussion.ForumSummaryDO;
import com.jalvinex.sf.server.services.discussion.ForumSummaryList;
import com.jalvinex.sf.server.services.discussion.ForumSummaryRow;
import com.jalvinex.sf.server.services.discussion.InvalidListNameException;
import com.jalvinex.sf.server.services.discussion.PostDO;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.monitoring.GuestMonitoringSubscriptionDO;
import com.jalvinex.sf.server.services.monitoring.MonitoringSubscriptionDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DiscussionAppFolderKey;
import com.jalvinex.sf.server.types.DiscussionAppFolderType;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.ForumKey;
import com.jalvinex.sf.server.types.ForumType;
import com.jalvinex.sf.server.types.PostType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TopicType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

/**
 * Dependent scope gives each injection point its own instance. The fields declared here are all
 * injected collaborators, so no call leaves state in this bean; persistent forum data goes through
 * the inherited forumRepo and the core service.
 */
@Dependent
public class ForumHelperBean extends DiscussionHelperBean
{

    /**
     * Turns a post's creator name into a user key for last-poster tracking, and looks up users by
     * name for confirmation emails.
     */
    @EJB
    private UserService userService;

    /**
     * Adds permission conditions to the listing and counting queries, and checks delete
     * permissions on a forum path before deleteForum removes anything.
     */
    @EJB
    private AccessControlService accessControlService;

    /**
     * Owns the folder tree: the discussion application folder and each forum's folder extension
     * are created, resolved and deleted through it.
     */
    @EJB
    private CoreService coreService;

    @EJB
    private DiscussionService discussionService;

    /**
     * Supplies the current user, whose id drives the moderator checks and the moderator joins in
     * the pending-count queries.
     */
    @EJB
    private AuthenticationService authService;
    
    /**
     * Read for the system default locale when translating reply-to values, and for the email FQDN
     * when building list and confirm addresses.
     */
    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    @EJB
    private MessagingService messagingService;

    /**
     * Creates guest and user monitoring subscriptions; their creation dates feed the confirmation
     * hash in sendSubscriptionProbe.
     */
    @EJB
    private MonitoringService monitoringService;
    
    /**
     * Used with mTrustedUserHelper in getStatus to decide whether a user's post in a moderated
     * forum is approved at once.
     */
    @Inject
    private ModeratorHelperBean mModeratorHelper;

    @Inject
    private TrustedUserHelperBean mTrustedUserHelper;

    @Inject
    private Logger smLogger;

    /**
     * Create the discussion service application folder, if it doesn't exist for the given project.
     *
     * @param projectId project id for current service context
     * @param rootFolderId root folder id of current service context
     */
    public void initialize(ProjectKey projectId, FolderKey rootFolderId)
    {
        // The existence check makes repeat calls harmless: an application folder already present
        // under the root folder is left as it is, and nothing else is created.
        try
        {
            String folderName = DiscussionApplication.getApplicationFolderName();
            if (!this.coreService.doesFolderExist(rootFolderId, folderName))
            {
                // The new folder gets a freshly generated application folder key, the name from
                // DiscussionApplication, and the discussion application folder type; createForum
                // later resolves this folder as the parent of every forum.
                this.coreService.createFolderExtension((FolderKey)
                                                               TfKeyGenerator.generateOldWay(DiscussionAppFolderKey.class),
                                                       rootFolderId, folderName, "Discussion",
                                                       "Discussions for this project",
                                                       (FolderType) DiscussionAppFolderType.getType());
            }
        }
        catch (NoSuchObjectException e)
        {
            // Each checked failure from the core service is rethrown unchecked as
            // SfSystemException, so callers of initialize handle no checked exceptions.
            throw new SfSystemException(e);
        }
        catch (ObjectAlreadyExistsException e)
        {
            throw new SfSystemException(e);
        }
        catch (InvalidNameException e)
        {
            throw new SfSystemException(e);
        }
    }

    /**
     * Create a discussion application forum with the given attributes.
     *
     * @param projectPath project path for the forum
     * @param name the name of the folder
     * @param listName list-name or list-id of the forum
     * @param folderTitle title of the forum
     * @param folderDescription description of the forum
     * @param listEnabled is this forum configured for list archive viewing
     * @param prefix email prefix for this forum
     * @param footer email-footer for this forum
     * @return data object of the created forum
     * @throws InvalidNameException
     * @throws ObjectAlreadyExistsException
     * @throws InvalidListNameException
     * @throws DuplicateListNameException
     */
    public ForumDO createForum(ProjectPath projectPath, String name, String listName, String folderTitle, String folderDescription,
            boolean listEnabled,  String prefix, String footer, String type)
            throws InvalidNameException, ObjectAlreadyExistsException, InvalidListNameException, DuplicateListNameException
    {
        // Short form used for plain creation. It fills in the defaults: not private, reply-to
        // "REPLYTOLIST", message size 0, email posting and web posting set to FORUM_POSTERS, email
        // monitoring set to FORUM_VIEWERS, and captcha "AN".
        return createForum(projectPath, name, listName, folderTitle, folderDescription, listEnabled,  prefix, footer, type,
              false, "REPLYTOLIST", 0, DiscussionConstants.FORUM_POSTERS.intValue(),
              DiscussionConstants.FORUM_VIEWERS.intValue(), DiscussionConstants.FORUM_POSTERS.intValue(), "AN");
    }
    /**
     * Create a discussion application forum with the given attributes.
     *
     * @param projectPath project path for the forum
     * @param name the name of the folder
     * @param listName list-name or list-id of the forum
     * @param folderTitle title of the forum
     * @param folderDescription description of the forum
     * @param listEnabled is this forum configured for list archive viewing
     * @param prefix email prefix for this forum
     * @param footer email-footer for this forum
     * @return data object of the created forum
     * @throws InvalidNameException
     * @throws ObjectAlreadyExistsException
     * @throws InvalidListNameException
     * @throws DuplicateListNameException
     */
    public ForumDO createForum(ProjectPath projectPath, String name, String listName, String folderTitle, String folderDescription,
            boolean listEnabled,  String prefix, String footer, String type, boolean isPrivate, String replyTo,
            int messageSize, int emailPosting, int emailMonitoring, int webPosting, String captcha)
            throws InvalidNameException, ObjectAlreadyExistsException, InvalidListNameException, DuplicateListNameException
    {
        this.coreService.getProjectKey(projectPath);
        // The forum is created under the project's discussion application folder, which initialize
        // creates for the project's root folder.
        FolderPath discussionRootFolderPath = DiscussionApplication.getApplicationFolder(projectPath);

        // An empty list name is treated as no list name, so "" and null go through the checks
        // below the same way.
        if (listName != null && listName.length() < 1)
        {
            listName = null;
        }

        // Archive viewing needs a list name. A forum with listEnabled set and no usable name is
        // refused before anything is written, and the exception carries null.
        if (listEnabled && listName == null)
        {
            throw new InvalidListNameException(listName);
        }

        // check if listName is already used.
        if (listName != null)
        {
            // Names are lowercased before the lookup and before they are stored. So "Dev" and
            // "dev" clash: if another forum in this project already has "dev", creating one named
            // "Dev" fails.
            listName = listName.toLowerCase();
            try
            {
                // A hit means the name is already taken within this project. Only
                // NoResultException is caught, so the DuplicateListNameException thrown on the
                // next line reaches the caller.
                forumRepo.findByListName(listName, projectPath.getProjectPathString());
                throw new DuplicateListNameException(listName);
            }
            catch (NoResultException e)
            {
                // listName is not used ok
            }
        }

        Forum forumLocal;
        try
        {
            // The entity is created first because its generated id becomes the ForumKey of the
            // folder extension made below. The extension sits under the application folder, with
            // the forum's name, title and description.
            forumLocal = forumRepo.create(discussionRootFolderPath, name, listName, folderTitle,
                    folderDescription, listEnabled,  prefix, messageSize, footer, type, isPrivate, replyTo, 
                    emailPosting, emailMonitoring, webPosting, captcha);
            FolderKey parentFolderId = this.coreService.getFolderKey(discussionRootFolderPath);

            try
            {
                this.coreService.createFolderExtension(new ForumKey(forumLocal.getId()),
                                                parentFolderId, name, folderTitle, folderDescription,
                                                (FolderType) ForumType.getType());
            }
            catch (NoSuchObjectException ext)
            {
                throw new SfSystemException(ext);
            }
            catch (ObjectAlreadyExistsException ext)
            {
                throw new SfSystemException(ext);
            }
            catch (InvalidNameException ext)
            {
                throw new SfSystemException(ext);
            }
        }
        catch (Exception e)
        {
            smLogger.error("Error creating Forum folder.");
            throw new SfSystemException(e);
        }
        // The data object is built only after both the entity and the folder exist. The create
        // event is fired last, with that object.
        ForumDO forumData = getForumData(forumLocal);

        if (smLogger.isDebugEnabled())
        {
            smLogger.debug("Created Forum " + forumData.getPath().getFolderPathString());
        }
        FolderEvent.notifyCreate(forumData);
        return forumData;
    }

    public void deleteForum(FolderPath forumPath) throws RBACPermissionDeniedException
    {
        // The forum's private flag decides which pair of operations is checked. Private forums
        // need the private-topic and private-post delete operations; public ones need the plain
        // topic and post delete operations. Both checks run before anything is removed.
        ForumDO forumDO = this.getForumData(forumPath);
        // Check permissions
        if (forumDO.getPrivateForum()) {
            accessControlService.checkPermissionOnPath(forumPath, TopicType.CATEGORY_DELETE.DELETE_PRIVATE_TOPIC);
            accessControlService.checkPermissionOnPath(forumPath, PostType.CATEGORY_DELETE.DELETE_PRIVATE_POST);
        }
        else {
            accessControlService.checkPermissionOnPath(forumPath, TopicType.CATEGORY_DELETE.DELETE);
            accessControlService.checkPermissionOnPath(forumPath, PostType.CATEGORY_DELETE.DELETE);
        }
        FolderKey forumId = coreService.getFolderKey(forumPath);
        try
        {
            // The folder is deleted first, then the moderator assignments, keyed by the forum's
            // guid. If folder deletion throws, the moderators are left in place and the error is
            // rethrown as SfSystemException.
            coreService.deleteFolder(forumId);
            discussionService.removeAllModerators(forumId.getGuid());
        }
        catch (NoSuchObjectException ne)
        {
            throw new SfSystemException(ne);
        }
        catch (PermissionDeniedException pe)
        {
            throw new SfSystemException(pe);
        }
    }

    /**
     * Looks up a forum by list name within one project. The name is lowercased to match how
     * createForum and setForumData store it, so listName must not be null.
     */
    public ForumDO getForumData(ProjectPath projectPath, String listName)
        throws InvalidListNameException
    {
        Forum forumLocal;
        try
        {
            forumLocal = forumRepo.findByListName(listName.toLowerCase(), projectPath.getProjectPathString());
        }
        catch (NoResultException e)
        {
            // A name with no matching forum is reported as an invalid list name, not as a missing
            // object.
            throw new InvalidListNameException(listName);
        }
        return getForumData(forumLocal);
    }

    /**
     * Both public overloads reduce the user to a plain id string: a User gives its id directly,
     * and a UserDO gives the guid of its key.
     */
    public String getStatus(ForumDO forumDO, User userData)
    {
        return getStatus(forumDO, userData.getId());
    }

    public String getStatus(ForumDO forumDO, UserDO userData)
    {
        return getStatus(forumDO, userData.getId().getGuid());
    }

    /**
     * Returns "A" or "W". Only a forum whose type equals "MF", ignoring case, can give "W": there,
     * a user who is neither a moderator nor a trusted user of that forum gets "W", and moderators
     * and trusted users get "A". Any other forum type gives "A" to everyone.
     */
    private String getStatus(ForumDO forumDO, String userId)
    {
        boolean isModeratedForum = false, isPosterModerator = false;
        String status = null;

        if (forumDO.getForumType().equalsIgnoreCase("MF"))
        {
            isModeratedForum = true;
            if (mModeratorHelper.isModerator(userId, forumDO.getId().getGuid()) ||
                    mTrustedUserHelper.isTrustedUser(userId, forumDO.getId().getGuid()))
            {
                status = "A";
            }
            else
            {
                status = "W";
            }
        }
        else
        {
            status = "A";
        }
        return status;
    }

    /**
     * Get value object for the given forum folder item
     *
     * @param forumPath location of the forum folder
     * @return data object for the given forum folder
     * @throws RBACPermissionDeniedException
     */
    public ForumSummaryDO getForumSummaryData(FolderPath forumPath)
    throws RBACPermissionDeniedException
    {
        // The summary is filled in stages: folder-level fields from the entity, then a participant
        // count from its own query, then the post and topic counters stored on the entity.
        Forum forumLocal = getForum(forumPath);
        smLogger.debug("in FHB::getForumSummaryData got forumLocal");
        ForumSummaryDO forumSummaryDO = new ForumSummaryDO();
        getForumFolderData(forumLocal, forumSummaryDO);
        // addParticipantCount runs its own permission-checked query, so this method can throw
        // RBACPermissionDeniedException even after the forum itself was loaded.
        addParticipantCount(forumPath, forumSummaryDO);
        forumSummaryDO.setPostCount(forumLocal.getPostCount());
        forumSummaryDO.setTopicCount(forumLocal.getTopicCount());
        return forumSummaryDO;
    }

    public void setForumData(ForumDO forumData) throws VersionMismatchException, NoSuchObjectException,
            InvalidListNameException, DuplicateListNameException
    {
        // The blanking rules match createForum: empty list name, prefix and footer become null, so
        // an empty form field clears the value instead of storing "".
        if (forumData.getListName() != null && forumData.getListName().length() < 1)
        {
            forumData.setListName(null);
        }

        // Runs after the empty-to-null step, so a forum with listEnabled set and an empty list
        // name is refused.
        if (forumData.getListEnabled() && forumData.getListName() == null)
        {
            throw new InvalidListNameException(forumData.getListName());
        }

        if (forumData.getPrefix() != null && forumData.getPrefix().length() < 1)
        {
            forumData.setPrefix(null);
        }

        // Any negative message size is stored as 0, while 0 and positive sizes pass through
        // unchanged. For example, -5 becomes 0 and 2048 stays 2048.
        if (forumData.getMessageSize() != 0 && forumData.getMessageSize() < 1)
        {
            forumData.setMessageSize(0);
        }

        if (forumData.getFooter() != null && forumData.getFooter().length() < 1)
        {
            forumData.setFooter(null);
        }

        // The project comes from the forum's own folder path, so list names are only compared with
        // forums of the same project.
        ProjectPath projectPath = forumData.getPath().getProjectPath();
        // check if listName is already used.
        if (forumData.getListName() != null)
        {
            forumData.setListName(forumData.getListName().toLowerCase());
            try
            {
                Forum existingForum = forumRepo.findByListName(forumData.getListName(), projectPath.getProjectPathString());
                // A match on this forum's own id is allowed. Saving a forum without changing its
                // list name therefore does not count as a duplicate; only another forum holding
                // the name does.
                if (!existingForum.getId().equals(forumData.getId().getGuid()))
                {
                    throw new DuplicateListNameException(forumData.getListName());
                }
            }
            catch (NoResultException e)
            {
                // listName is not used ok
            }
        }

        try
        {
            Forum forum = forumRepo.find(forumData.getId().getGuid());
            // The original data object is taken before any setter runs, so the update event can
            // compare the old values with the new ones.
            ForumDO originalDO = getForumData(forum);

            // update forum
            forum.setListName(forumData.getListName());
            forum.setListEnabled(forumData.getListEnabled());
            forum.setPrefix(forumData.getPrefix());
            forum.setMessageSize(forumData.getMessageSize());
            forum.setFooter(forumData.getFooter());
            forum.setForumType(forumData.getForumType());
            forum.setPrivateForum(forumData.getPrivateForum());
            forum.setReplyTo(forumData.getReplyTo());
            forum.setEmailPosting(forumData.getEmailPosting());
            forum.setEmailMonitoring(forumData.getEmailMonitoring());
            forum.setWebPosting(forumData.getWebPosting());
            forum.setCaptcha(forumData.getCaptcha());

            // After the entity fields, the folder-level metadata is written through the core
            // service from the same data object. The updated data object is then built from the
            // changed entity.
            this.coreService.setFolderMetaData(forumData);
            ForumDO updatedDO = getForumData(forum);
            FolderEvent.notifyUpdate(originalDO, updatedDO);
        }
        catch (NoResultException e)
        {
            // A forum id with no entity is reported as NoSuchObjectException carrying the guid
            // from the data object's key.
            throw new NoSuchObjectException(forumData.key().getGuid(), e);
        }
    }

    /**
     * Keeps the stored counters in step with one post change. create marks a new post, status "W"
     * on an update leaves the counts alone, and any other update counts as a removal.
     * postCountInTopic is the number of posts removed along with a whole topic.
     */
    public void setForumSummary(PostDO postData, FolderPath forumPath, boolean create, int postCountInTopic) throws VersionMismatchException,
            NoSuchObjectException {

        int topicCount = 0, postCount = 0;
        try
        {
            ForumDO forumData = getForumData(forumPath);
            Forum forum = forumRepo.find(forumData.getId().getGuid());
            topicCount = forum.getTopicCount();
            postCount = forum.getPostCount();
            // New post: a post with no reply-to id opens a topic and adds one to both counters,
            // for example 5 topics and 20 posts become 6 and 21. A reply adds only a post, 20
            // becoming 21.
            if (create)
            {
                if (postData.getReplyToId() == null) // it is a new topic
                {
                    topicCount++;
                }
                postCount++;
            }
            else if (postData.getStatus().equals("W"))
            {

            }
            else
            {
                // If there are no posts in the topic anymore, we can decrement the
                // topic count as well
                if (postCountInTopic > 0) {
                    topicCount--;
                    postCount-=postCountInTopic;
                }
                else
                {
                    postCount--;
                }
            }
            forum.setTopicCount(topicCount);
            forum.setPostCount(postCount);

            // Set the last poster information
            try
            {
                // The last poster is stored by user key guid. A creator name that does not resolve
                // only logs a warning: the previous last-posted user stays, while the last-posted
                // date below is still overwritten.
                UserKey lastPosterKey = this.userService.getUserKey(postData.getCreatedBy());
                forum.setLastPostedUser(lastPosterKey.getGuid());
            }
            catch (InvalidUsernameException e)
            {
                smLogger.warn("Invalid user name", e);
            }
            forum.setLastPostedDate(postData.getLastModifiedDate());
        } catch (NoResultException e) {
            // Only a missing forum entity ends here; the counters are not saved in that case.
            throw new NoSuchObjectException(forumPath.getPathString(), e);
        }
    }

    /**
     * Copy the discussion application folders from the given source to target project.
     *
     * @param sourceProjectKey source projectKey data
     * @param targetProjectKey target projectKey data to copy the folders to
     * @throws RBACPermissionDeniedException
     * @throws NoSuchObjectException
     */
    public void copyApplicationFolders(ProjectKey sourceProjectKey, ProjectKey targetProjectKey) throws RBACPermissionDeniedException,
            NoSuchObjectException
    {
        // Forums are copied from the source project's own application folder into the target's.
        // Each source forum is recreated in the target with the same name and settings, and the
        // old-to-new guid mapping is registered for the rest of the copy.
        ProjectPath sourceProject = this.coreService.getProjectPath(sourceProjectKey);
        ProjectPath targetProject = this.coreService.getProjectPath(targetProjectKey);

        ForumList folderList;
        try
        {
            // source forums are copied not checking the moderated & private ones permission
            folderList = listForumsToCopy(sourceProject, null, false, false);
        }
        catch (SearchQuerySyntaxException e)
        {
            throw new SfSystemException(e);
        }

        Map forumsMap = new HashMap();
        List topics = new ArrayList();

        Iterator iterator = folderList.iterator();
        while (iterator.hasNext())
        {
            ForumRow folderRow = (ForumRow) iterator.next();

            try
            {
                // createForum applies its list-name rules in the target project. A list name
                // already used there, or a folder name that already exists, stops the copy with
                // SfSystemException, and the remaining forums are not copied.
                ForumDO forumDO =
                        createForum(targetProject, folderRow.getPath().getFolderName(), folderRow.getListName(),
                                    folderRow.getTitle(),
                                    folderRow.getDescription(), folderRow.getIsListEnabled().booleanValue(),
                                    folderRow.getPrefix(), folderRow.getFooter(), folderRow.getForumType(),
                                    folderRow.getPrivateForum(), folderRow.getReplyTo(), 
                                    folderRow.getMessageSize(), folderRow.getEmailPosting(), 
                                    folderRow.getEmailMonitoring(), folderRow.getWebPosting(), folderRow.getCaptcha());

                // The map goes from the source forum's guid to the guid of the forum just created
                // in the target.
                forumsMap.put(folderRow.getId().getGuid(), forumDO.getId().getGuid());
            }
            catch (ObjectAlreadyExistsException e)
            {
                throw new SfSystemException(e);
            }
            catch (InvalidNameException e)
            {
                throw new SfSystemException(e);
            }
            catch (InvalidListNameException e)
            {
                throw new SfSystemException(e);
            }
            catch (DuplicateListNameException e)
            {
                throw new SfSystemException(e);
            }
        }

        // register the source to target forum mapping for the copy
        CoreUtil.addInObjectsMap(sourceProjectKey, targetProjectKey, forumsMap);

    }

    /**
     * Get ForumSummaryList of moderatedforums that hold pending reviews for a project and its subprojects
     *
     * @param projectPath with listArchiving enabled
     * @return ForumSummaryList
     * @throws RBACPermissionDeniedException
     */
    public ForumSummaryList countApprovalMailsAllProjects(ProjectPath projectPath)
    throws RBACPermissionDeniedException
    {
        // Gives one row per project for the current user's moderated forums with waiting posts,
        // with its pending count, title and path. The public and private queries run separately,
        // and each flag turns true when its query is refused.
        ForumSummaryList forumSummaryList = null;
        ForumSummaryList privateForumList = null;
        boolean publicPermission = false;
        boolean privatePermission = false;

        try
        {
            // A refusal on the public side gives an empty list, so the private query still runs.
            forumSummaryList = getPendingCountProjectQuery(projectPath);
        }
        catch (RBACPermissionDeniedException rbe)
        {
            publicPermission = true;
            forumSummaryList = new ForumSummaryList();
        }

        try
        {
            privateForumList = getPendingCountPrivateForumQuery(projectPath);
        }
        catch (RBACPermissionDeniedException rbe)
        {
            privatePermission = true;
            privateForumList = new ForumSummaryList();
        }

        // No permission on both public and private forums
        if (publicPermission && privatePermission)
        {
            throw new RBACPermissionDeniedException();
        }

        // Rows are appended, not merged. A project with waiting posts in both public and private
        // forums therefore shows up as two rows, one count each.
        forumSummaryList.addAll(privateForumList);
        return forumSummaryList;
    }

    /**
     * Get ForumSummaryList of forums that belong to the projectPath passed in that matches
     * given filter criteria
     *
     * @param projectPath
     * @param filter
     * @return ForumSummaryList
     * @throws RBACPermissionDeniedException
     * @throws SearchQuerySyntaxException
     */
    public ForumSummaryList listForumSummary(ProjectPath projectPath, Filter filter)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException
    {
        // Lists forum summaries for one project, then adds to each row the counts and last-poster
        // data from three separate queries. Rows that come back with null counters get 0.
        ForumSummaryList list = getForumSummaryList(projectPath, filter);

        String userId = this.authService.getCurrentUserPOJO().getId();

        // Set colNames
        list.setColumnNames(new String[]{"id", "title", "description", "projectPathString",
                "folderName", "topicCount", "postCount", "participantCount", "lastPostByPosterId", "lastPostByUserName", "lastPostByFullName", "lastPostDate", "createdByUserName",
                "createdByFullName", "createdDate", "monitoringUserId"});

        // Create the participant count, pending post count and last poster maps from corresponding queries
        Map participantCountMap = getParticipantCountsInAppByForum(projectPath);
        // All three maps are built once before the loop. Each row then costs only map lookups plus
        // one moderator check against the discussion service.
        Map pendingCountMap = getPendingPostCountsInProjectByForum(projectPath);
        Map forumLastPosterMap = getLastPosterByForum(projectPath);
        Iterator i = list.iterator();
        while (i.hasNext())
        {
            ForumSummaryRow forumSummaryRow = (ForumSummaryRow)i.next();
            Integer pendingPostCount = null;

            //set the value to 0 if it is null
            if (forumSummaryRow.getTopicCount()==null){
                forumSummaryRow.setTopicCount(new Integer(0));
            }
            if (forumSummaryRow.getPostCount()==null){
                forumSummaryRow.setPostCount(new Integer(0));
            }

            try
            {
                // Pending counts are shown only to moderators of that forum. For everyone else,
                // and for a moderated forum with no entry in the map, the field is set to null
                // rather than 0.
                if (this.discussionService.isModerator(userId, forumSummaryRow.getId().getGuid()))
                {
                    pendingPostCount = (Integer) pendingCountMap.get(forumSummaryRow.getId());
                    if (pendingPostCount != null)
                    {
                        forumSummaryRow.setPendingPostCount(pendingPostCount);
                    }
                    else
                    {
                        forumSummaryRow.setPendingPostCount(null);
                    }
                }
                // Set the number tobe null if the user is not a moderator
                else
                {
                    forumSummaryRow.setPendingPostCount(null);
                }
            }
            catch (PermissionDeniedException e)
            {
                // A permission error from the moderator check is not expected here and aborts the
                // whole listing as SfSystemException.
                throw new SfSystemException(e);
            }

            // Forums missing from the participant map had no approved, undeleted posts visible to
            // the user, so they show 0 participants.
            Integer participantCount = (Integer) participantCountMap.get(forumSummaryRow.getId());
            if (participantCount != null)
            {
                forumSummaryRow.setParticipantCount(participantCount);
            }
            else
            {
              forumSummaryRow.setParticipantCount(new Integer(0));
            }
                
            // The map only holds forums whose last recorded post came from a guest. For those, the
            // guest's poster id replaces the row's lastPostByPosterId; other rows keep what the
            // summary query gave them.
            String guestPosterEmail = (String)forumLastPosterMap.get(forumSummaryRow.getId());
            if (guestPosterEmail != null)
            {
                forumSummaryRow.setLastPostByPosterId(guestPosterEmail);
            }
        }
        return list;
    }

    /**
     * Get a map of forum folder to participant count (the number of active posters)<br>
     * This method lists the participant count data by combining the participant count for
     * public and private forums.
     *
     * @param projectPath current context project
     * @return map of forum folder to participant count
     * @throws RBACPermissionDeniedException
     */
    private Map getParticipantCountsInAppByForum(ProjectPath projectPath) throws RBACPermissionDeniedException
    {
        // Both maps start empty, so a refused query adds nothing. Only when both are refused does
        // the caller get a permission error.
        Map countMap = new HashMap();
        Map countPrivateMap = new HashMap();

        boolean publicPermission = false;
        boolean privatePermission = false;

        try
        {
            countMap = getParticipantCountsInAppByPublicForum(projectPath);
        }
        catch (RBACPermissionDeniedException rbe)
        {
            publicPermission = true;
        }
        try
        {
            countPrivateMap = getParticipantCountsInAppByPrivateForum(projectPath);
        }
        catch (RBACPermissionDeniedException rbe)
        {
            privatePermission = true;
        }
        // No permission on both public and private forums
        if (publicPermission && privatePermission)
        {
            throw new RBACPermissionDeniedException();
        }
        // The two queries differ only in the permission operation. Where both return a forum, the
        // private count is kept because it is merged last.
        if (!countPrivateMap.isEmpty())
            countMap.putAll(countPrivateMap);

        return countMap;
    }

    /**
     * Get a map of forum folder to participant count (the number of active posters)
     *
     * @param projectPath current context project
     * @return map of forum folder to participant count
     * @throws RBACPermissionDeniedException
     */
    private Map getParticipantCountsInAppByPublicForum(ProjectPath projectPath) throws RBACPermissionDeniedException
    {
        // Counts distinct creators of approved ("A"), undeleted posts per forum in one project.
        // For example, posts in forum F by u1, u2 and u1 again give F mapped to 2.
        Operation operation = PostType.CATEGORY_VIEW.VIEW;

        PostFields post = new PostFields();
        Query query = new Query();
        FieldElement projectPathElement =
            query.addMember(post.extensionItem().folder().project().path(), "projectPath");
        FieldElement creatorElement = query.addMember(post.extensionItem().createdBy().username(), "postCreator");
        FieldElement postStatus = query.addMember(post.status(), "postStatus");
        // The DISTINCT operator wraps the creator name and COUNT wraps that, so each user is
        // counted once per forum no matmatter how many posts they made.
        FieldElement distinctCreatorElement =
            query.addOperator(Aggregators.DISTINCT, creatorElement, "distinctCreator");
        FieldElement participantCount = query.addOperator(Aggregators.COUNT, distinctCreatorElement, "count");
        // The forum is the parent of the post's folder; grouping by that id gives one count per
        // forum.
        FieldElement forumIdElement = query.addMember(post.extensionItem().folder().parentFolder().id(), "forumId");

        FieldElement deleted = query.addMember(post.extensionItem().deleted(), "deleted");

        query.addWhere(new EqualityClause(projectPathElement, EqualityClause.EQUALS, projectPath.getProjectPathString()));
        query.addWhere(new EqualityClause(postStatus, EqualityClause.EQUALS, "A"));
        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        query.addSelect(forumIdElement);
        query.addSelect(participantCount);

        query.addGroupByColumn(forumIdElement);

        // Rows are limited to posts the current user may view in this project; a refusal here
        // propagates to getParticipantCountsInAppByForum.
        accessControlService.addPermissionCheckToQuery(query, post, projectPathElement, projectPath, operation);
        List countList = query.selectMultiple(null);

        Map countMap = new HashMap();

        Iterator i = countList.iterator();
        while (i.hasNext())
        {
            Object[] objects = (Object[]) i.next();
            // Each result row holds the selected columns in select order: the forum id first, then
            // the count.
            countMap.put(objects[0], objects[1]);
        }
        return countMap;
    }

    /**
     * Get a map of forum folder to participant count (the number of active posters)
     *
     * @param projectPath current context project
     * @return map of forum folder to participant count
     * @throws RBACPermissionDeniedException
     */
    private Map getParticipantCountsInAppByPrivateForum(ProjectPath projectPath) throws RBACPermissionDeniedException
    {
        // Built the same way as the public variant, but checked against the private-post view
        // operation.
        Operation operation = PostType.CATEGORY_VIEW.VIEW_PRIVATE_POST;

        PostFields post = new PostFields();
        Query query = new Query();
        FieldElement projectPathElement =
            query.addMember(post.extensionItem().folder().project().path(), "projectPath");
        FieldElement creatorElement = query.addMember(post.extensionItem().createdBy().username(), "postCreator");
        FieldElement postStatus = query.addMember(post.status(), "postStatus");
        FieldElement distinctCreatorElement =
            query.addOperator(Aggregators.DISTINCT, creatorElement, "distinctCreator");
        FieldElement participantCount = query.addOperator(Aggregators.COUNT, distinctCreatorElement, "count");
        FieldElement forumIdElement = query.addMember(post.extensionItem().folder().parentFolder().id(), "forumId");

        FieldElement deleted = query.addMember(post.extensionItem().deleted(), "deleted");

        query.addWhere(new EqualityClause(projectPathElement, EqualityClause.EQUALS, projectPath.getProjectPathString()));
        query.addWhere(new EqualityClause(postStatus, EqualityClause.EQUALS, "A"));
        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        query.addSelect(forumIdElement);
        query.addSelect(participantCount);

        query.addGroupByColumn(forumIdElement);

        accessControlService.addPermissionCheckToQuery(query, post, projectPathElement, projectPath, operation);
        List countList = query.selectMultiple(null);

        Map countMap = new HashMap();

        Iterator i = countList.iterator();
        while (i.hasNext())
        {
            Object[] objects = (Object[]) i.next();
            countMap.put(objects[0], objects[1]);
        }
        return countMap;
    }

    /**
     * Get a map of forum folder to pending post count in the current project<br>
     * Only forums moderated by the current user are counted.
     *
     * @param projectPath current context project
     * @return map of forum folder to pending post count
     * @throws RBACPermissionDeniedException
     */
    private Map getPendingPostCountsInProjectByForum(ProjectPath projectPath) throws RBACPermissionDeniedException
    {
        // Counts waiting ("W"), undeleted posts per forum, for forums the current user moderates.
        // For example, a user moderating F with 3 waiting posts gets F mapped to 3, and forums
        // they do not moderate do not appear.
        String userId = this.authService.getCurrentUserPOJO().getId();

        PostFields post = new PostFields();
        ModeratorFields moderatorFields = new ModeratorFields();
        Query query = new Query();
        FieldElement projectPathElement =
            query.addMember(post.extensionItem().folder().project().path(), "projectPath");
        FieldElement postIdElement = query.addMember(post.id(), "postId");
        FieldElement postCount = query.addOperator(Aggregators.COUNT, postIdElement, "count");
        FieldElement forumIdElement = query.addMember(post.extensionItem().folder().parentFolder().id(), "forumId");
        FieldElement deleted = query.addMember(post.extensionItem().deleted(), "deleted");
        FieldElement status = query.addMember(post.status(), "status");
        FieldElement moderator = query.addMember(moderatorFields.userId(), "moderator");
        FieldElement moderatedForum = query.addMember(moderatorFields.forumId(), "moderatedForum");

        query.addWhere(new EqualityClause(projectPathElement, EqualityClause.EQUALS, projectPath.getProjectPathString()));

        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(status, EqualityClause.EQUALS, "W"));
        // Joins the moderator table to the post's forum, so only moderator rows for that same
        // forum count.
        query.addWhere(new EqualityClause(moderatedForum, EqualityClause.EQUALS, forumIdElement));
        // Restricting the moderator column to the current user limits the result to forums that
        // user moderates.
        query.addWhere(new EqualityClause(moderator, EqualityClause.EQUALS, userId));

        query.addSelect(forumIdElement);
        query.addSelect(postCount);

        query.addGroupByColumn(forumIdElement);

        List countList = query.selectMultiple(null);

        Map countMap = new HashMap();

        Iterator i = countList.iterator();
        while (i.hasNext())
        {
            Object[] objects = (Object[]) i.next();
            countMap.put(objects[0], objects[1]);
        }
        return countMap;
    }

    /*
     * get the guest poster of the last post of each forum
     */
    private Map getLastPosterByForum(ProjectPath projectPath)
    {
        // Finds, for each forum in the project, the poster id of the forum's recorded last post
        // when that post came from a guest.
        PostFields post = new PostFields();
        ForumFields forum = new ForumFields();
        Query query = new Query();
        query.addMember(post.id(), "postId");
        FieldElement posterId = query.addMember(post.posterId(), "posterId");
        FieldElement posterType = query.addMember(post.posterType(), "posterType");
        FieldElement postCreatedBy = query.addMember(post.extensionItem().createdBy().id(), "postCreatedBy");
        FieldElement postDate = query.addMember(post.extensionItem().dateCreated(), "postDate");
        FieldElement folderId = query.addMember(post.extensionItem().folder().parentFolder().id(), "folderId");
        FieldElement lastPostDate = query.addMember(forum.lastPostedDate(), "lastPostedDate");
        FieldElement lastPostUser = query.addMember(forum.lastPostedUser(), "lastPostedUser");
        FieldElement forumId = query.addMember(forum.id(),"forumId");
        FieldElement projectPathElement =
            query.addMember(post.extensionItem().folder().project().path(), "projectPath");

        query.addWhere(new EqualityClause(projectPathElement, EqualityClause.EQUALS, projectPath.getProjectPathString()));
        // Poster type "String" marks guest posters; sendSubscriptionProbe uses the same value for
        // guests, and "SfUser" for users.
        query.addWhere(new EqualityClause(posterType, EqualityClause.EQUALS, "String"));
        query.addWhere(new EqualityClause(folderId, EqualityClause.EQUALS, forumId));
        // Matching the post's creation date and creator to the forum's lastPostedDate and
        // lastPostedUser picks out the post recorded by setForumSummary as the last one.
        query.addWhere(new EqualityClause(lastPostDate, EqualityClause.EQUALS, postDate));
        query.addWhere(new EqualityClause(lastPostUser, EqualityClause.EQUALS, postCreatedBy));

        query.addSelect(folderId);
        query.addSelect(posterId);

        List lastPostList = query.selectMultiple(null);
        Map forumLastPosterMap = new HashMap();

        Iterator i = lastPostList.iterator();
        while (i.hasNext())
        {
            Object[] objects = (Object[]) i.next();
            // Keyed by forum id; if several posts match one forum, the later row overwrites the
            // earlier.
            forumLastPosterMap.put(objects[0], objects[1]);
        }
        return forumLastPosterMap;
    }

    /**
     * Get ForumList of forums that belong to the projectPath passed in that matches
     * given filter criteria<br>
     * The forums matching a UNION of the following are selected:
     * 1) Forums in the projectPath passed in<br>
     * 2) Forums in the sub-projects of the projectPath passed in <br>
     * If recursive == false, only forums in the top level project's app folder will
     * be returned. Otherwise, the forums tree of the project passed in will be
     * searched for matching forums.
     *
     * @param projectPath
     * @param filter
     * @param recursive If true, sub-projects will be searched
     * @return ForumList
     * @throws RBACPermissionDeniedException
     * @throws SearchQuerySyntaxException
     */
    public ForumList listForums(ProjectPath projectPath, Filter filter, boolean recursive, boolean addMonitoring)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException
    {
        // Public listing always adds permission checks; only the copy path lists without them.
        return listForums(projectPath, filter, recursive, addMonitoring, true);
    }

    /**
     * Get ForumList of forums with translated replyTo values that belong to the
     * projectPath passed in that matches given filter criteria<br>
     * The forums matching a UNION of the following are selected:
     * 1) Forums in the projectPath passed in<br>
     * 2) Forums in the sub-projects of the projectPath passed in <br>
     * If recursive == false, only forums in the top level project's app folder will
     * be returned. Otherwise, the forums tree of the project passed in will be
     * searched for matching forums.
     *
     * @param projectPath
     * @param filter
     * @param recursive If true, sub-projects will be searched
     * @return ForumList
     * @throws RBACPermissionDeniedException
     * @throws SearchQuerySyntaxException
     */
    public ForumList listForumsWithReplyTo(ProjectPath projectPath, Filter filter, boolean recursive,
            boolean addMonitoring) throws RBACPermissionDeniedException, SearchQuerySyntaxException
    {
        // Same listing as listForums, with each row's reply-to code replaced by its localized
        // label.
        ForumList forumList = listForums(projectPath, filter, recursive, addMonitoring, true);
        return getTranslatedReplyToValue(forumList);
    }

    private ForumList listForumsToCopy(ProjectPath projectPath, Filter filter, boolean recursive,
            boolean addMonitoring) throws RBACPermissionDeniedException, SearchQuerySyntaxException
    {
        // Lists without permission checks, so a copy sees every undeleted forum, public or
        // private, in the source project.
        return listForums(projectPath, filter, recursive, addMonitoring, false);
    }

    /**
     * Get ForumList of forums that belong to the projectPath passed in that matches
     * given filter criteria<br>
     * The forums matching a UNION of the following are selected:
     * 1) Forums in the projectPath passed in<br>
     * 2) Forums in the sub-projects of the projectPath passed in <br>
     * If recursive == false, only forums in the top level project's app folder will
     * be returned. Otherwise, the forums tree of the project passed in will be
     * searched for matching forums.
     *
     * @param projectPath
     * @param filter
     * @param recursive If true, sub-projects will be searched
     * @return ForumList
     * @throws RBACPermissionDeniedException
     * @throws SearchQuerySyntaxException
     */
    private ForumList listForums(ProjectPath projectPath, Filter filter, boolean recursive, boolean addMonitoring,
            boolean addPermissionCheck) throws RBACPermissionDeniedException, SearchQuerySyntaxException
    {
        // Merges the public and private listings. A refused side gives an empty list, and a
        // permission error is raised only when both sides are refused.
        this.coreService.getProjectKey(projectPath);

        ForumList forumList = null;
        ForumList privateForumList = null;

        boolean publicPermission = false;
        boolean privatePermission = false;

        try
        {
            // The public query runs first, with the caller's filter unchanged.
            forumList = listPublicForums(projectPath, filter, recursive, addMonitoring, addPermissionCheck);
        }
        catch (RBACPermissionDeniedException rbe)
        {
            publicPermission = true;
            forumList = new ForumList();
        }

        try
        {
            // A combined filter that carries RBAC parameters has its operation switched to the
            // private view operation before the private query. This changes the caller's filter
            // object, which is why it happens only after the public query has run.
            if (filter instanceof FilterCombiner)
            {
                FilterCombiner filterCombiner = (FilterCombiner)filter;
                if (filterCombiner.hasRBACParameters())
                    filterCombiner.setOperation(ForumType.CATEGORY_VIEW.VIEW_PRIVATE_FORUM);
            }
            privateForumList = listPrivateForums(projectPath, filter, recursive, addMonitoring, addPermissionCheck);
        }
        catch (RBACPermissionDeniedException rbe)
        {
            // Send empty forum list
            privatePermission = true;
            privateForumList = new ForumList();
        }

        // No permission on both public and private forums
        if (publicPermission && privatePermission)
        {
            throw new RBACPermissionDeniedException();
        }

        // Private rows are appended after public ones; the two queries exclude each other by the
        // private flag, so no forum appears twice.
        forumList.addAll(privateForumList);
        return forumList;
    }

    /**
     * Get ForumList of public forums that belong to the projectPath passed in that matches
     * given filter criteria<br>
     *
     * @param projectPath
     * @param filter
     * @param recursive If true, sub-projects will be searched
     * @return ForumList
     * @throws RBACPermissionDeniedException
     * @throws SearchQuerySyntaxException
     */
    private ForumList listPublicForums(ProjectPath projectPath, Filter filter, boolean recursive,
            boolean addMonitoring, boolean addPermissionCheck) throws RBACPermissionDeniedException,
            SearchQuerySyntaxException
    {
        ForumFields forumFields = new ForumFields();
        // The base query from ForumList supplies the named elements used here, such as "deleted",
        // "projectPathString" and "privateForum".
        Query query = ForumList.getBaseQuery(forumFields);

        FieldElement deleted = query.getFieldElement("deleted");
        FieldElement projectPathString = query.getFieldElement("projectPathString");
        FieldElement privateForum = query.getFieldElement("privateForum");

        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        query.addWhere(new EqualityClause(privateForum, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // Covers only the given project, or also its subprojects when recursive is true; the
        // permission flag is passed on to this condition as well.
        query.addProjectOrSubprojectCondition("projectPathString", projectPath.getProjectPathString(), recursive, addPermissionCheck);

        query.addFilter(filter);

        if(addPermissionCheck)
        {
            // Permission is checked against every project path the filter selects, falling back to
            // the given project, with the public view operation.
            ProjectPath[] projectPaths = QueryUtils.getProjectPathsSelected(filter, projectPath);
            accessControlService.addPermissionCheckToQuery(query, forumFields, projectPathString, projectPaths, ForumType.CATEGORY_VIEW.VIEW);
        }

        if(addMonitoring)
        {
            // Adds a monitoringUserId column joined on the forum id, so each row can show whether
            // it is monitored.
            QueryUtils.addMonitoringToQuery(query, "monitoringUserId", "discussion_forum.id");
        }

        return (ForumList) query.execute(new ForumList());
    }

    /**
     * Get ForumList of private forums that belong to the projectPath passed in that matches
     * given filter criteria<br>
     *
     * @param projectPath
     * @param filter
     * @param recursive If true, sub-projects will be searched
     * @return ForumList
     * @throws RBACPermissionDeniedException
     * @throws SearchQuerySyntaxException
     */
    private ForumList listPrivateForums(ProjectPath projectPath, Filter filter, boolean recursive,
            boolean addMonitoring, boolean addPermissionCheck)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException
    {
        // Same as listPublicForums except that it keeps only private forums and checks the
        // private-forum view operation.
        ForumFields forumFields = new ForumFields();
        Query query = ForumList.getBaseQuery(forumFields);

        FieldElement deleted = query.getFieldElement("deleted");
        FieldElement projectPathString = query.getFieldElement("projectPathString");
        FieldElement privateForum = query.getFieldElement("privateForum");

        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        query.addWhere(new EqualityClause(privateForum, EqualityClause.EQUALS, QueryConstants.BOOLEAN_TRUE));

        query.addProjectOrSubprojectCondition("projectPathString", projectPath.getProjectPathString(), recursive, addPermissionCheck);

        query.addFilter(filter);

        if(addPermissionCheck)
        {
            ProjectPath[] projectPaths = QueryUtils.getProjectPathsSelected(filter, projectPath);
            accessControlService.addPermissionCheckToQuery(query, forumFields, projectPathString, projectPaths, ForumType.CATEGORY_VIEW.VIEW_PRIVATE_FORUM);
        }

        if(addMonitoring)
        {
            QueryUtils.addMonitoringToQuery(query, "monitoringUserId", "discussion_forum.id");
        }

        return (ForumList) query.execute(new ForumList());
    }

    private ForumList getTranslatedReplyToValue(ForumList forumList)
    {
        String replyTo = null;

        // The configuration and translator are only set up when there is at least one row to
        // translate.
        if (!forumList.isEmpty())
        {
            ConfigurationDO configuration = this.configurationHelperBean.getConfiguration();
            Locale locale = configuration.getSystemDefaultLocale();
            Translator translator = new Translator(locale);

            Iterator i = forumList.iterator();
            while (i.hasNext())
            {
                ForumRow forumRow = (ForumRow)i.next();
                // The three known codes are translated from the "discussion" bundle, using the
                // code itself as the fallback text. getReplyTo must not be null on any row.
                if (forumRow.getReplyTo().equals("REPLYTOLIST"))
                {
                    replyTo = translator.getLocalName("discussion", "REPLYTOLIST",
                    "REPLYTOLIST");
                }
                else if (forumRow.getReplyTo().equals("REPLYTOSENDER"))
                {
                    replyTo =translator.getLocalName("discussion", "REPLYTOSENDER",
                    "REPLYTOSENDER");
                }
                else if (forumRow.getReplyTo().equals("NOREPLYTO"))
                {
                    replyTo = translator.getLocalName("discussion", "NOREPLYTO",
                    "NOREPLYTO");
                }
                else
                {
                    // Any other value is taken as an alternate address: it becomes the localized
                    // label, a colon, and the stored value. For example, "x" becomes "Alternate
                    // address:x" with the fallback label.
                    replyTo = translator.getLocalName("discussion", "Forum.replyToDifferentEmail", "Alternate address")
                              + ":" + forumRow.getReplyTo();
                }

                if (replyTo != null)
                {
                    forumRow.setReplyTo(replyTo);
                }
                // Reset each round, so a row never takes the previous row's label.
                replyTo = null;
            }
        }
        return forumList;
    }

    /**
     * Merges public and private summaries the same way as listForums. A refused side is empty, and
     * a permission error is raised only when both sides are refused.
     */
    private ForumSummaryList getForumSummaryList(ProjectPath projectPath, Filter filter)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException
    {
        ForumSummaryList forumSummaryList = null;
        ForumSummaryList privateForumList = null;
        boolean publicPermission = false;
        boolean privatePermission = false;

        try
        {
            forumSummaryList = getPublicForumSummaryList(projectPath, filter);
        }
        catch (RBACPermissionDeniedException rbe)
        {
            publicPermission = true;
            forumSummaryList = new ForumSummaryList();
        }

        try
        {
            // The guids of forums already returned as public are passed on, so the private query
            // can leave them out and no forum is listed twice.
            ArrayList forumIds = new ArrayList();
            if (!forumSummaryList.isEmpty())
            {
                Iterator i = forumSummaryList.iterator();
                while (i.hasNext())
                {
                    ForumSummaryRow forumRow = (ForumSummaryRow)i.next();
                    forumIds.add(forumRow.getId().getGuid());
                }
            }
            privateForumList = getPrivateForumSummaryList(projectPath, filter, forumIds);
        }
        catch (RBACPermissionDeniedException rbe)
        {
            privatePermission = true;
            privateForumList = new ForumSummaryList();
        }

        // No permission on both public and private forums
        if (publicPermission && privatePermission)
        {
            throw new RBACPermissionDeniedException();
        }

        forumSummaryList.addAll(privateForumList);
        return forumSummaryList;
    }

    /**
     * Builds the private-forum summary rows for one project, without subprojects. It selects the
     * same columns in the same order as getPublicForumSummaryList, so the two lists can be
     * appended.
     */
    private ForumSummaryList getPrivateForumSummaryList(ProjectPath projectPath, Filter filter,
            ArrayList forumIds) throws RBACPermissionDeniedException, SearchQuerySyntaxException
    {

        Query query = new Query();

        ForumFields forumFields = new ForumFields();
        UserFields userFields = new UserFields();

        FieldElement id = query.addMember(forumFields.id(), "id");
        FieldElement title = query.addMember(forumFields.extensionFolder().title(), "title");
        FieldElement description = query.addMember(forumFields.extensionFolder().description(), "description");
        FieldElement projectPathString = query.addMember(forumFields.extensionFolder().project().path(), "projectPathString");
        FieldElement folderPathString = query.addMember(forumFields.extensionFolder().path(), "folderName");

        // created by user
        FieldElement createdByUsername = query.addMember(forumFields.extensionFolder().createdBy().username(), "createdByUserName");
        FieldElement createdByFullname = query.addMember(forumFields.extensionFolder().createdBy().fullName(), "createdByFullName");

        FieldElement createdDate = query.addMember(forumFields.extensionFolder().dateCreated(), "createdDate");
        FieldElement deleted = query.addMember(forumFields.extensionFolder().deleted(), "deleted");
        FieldElement isPrivate = query.addMember(forumFields.privateForum(), "privateForum");
        FieldElement topicCount = query.addMember(forumFields.topicCount(), "topicCount");
        FieldElement postCount = query.addMember(forumFields.postCount(), "postCount");

        // last post
        FieldElement lastPostedUserId =  query.addMember(forumFields.lastPostedUser(), "last_post_user");
        FieldElement lastPostedUserName =  query.addMember(userFields.username(), "lastPostByUserName");
        FieldElement lastPostedByFullname =  query.addMember(userFields.fullName(), "lastPostByFullName");
        FieldElement userId = query.addMember(userFields.id(), "userId");

        FieldElement lastPostedDate = query.addMember(forumFields.lastPostedDate(), "lastPostDate");

        // join conditions for pathing between the tables
        LeftJoinClause leftJoin = new LeftJoinClause(lastPostedUserId, userId);
        query.addWhere(leftJoin);

        query.addWhere(new EqualityClause(projectPathString, EqualityClause.EQUALS, projectPath.getProjectPathString()));

        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        query.addWhere(new EqualityClause(isPrivate, EqualityClause.EQUALS, QueryConstants.BOOLEAN_TRUE));

        // The NOT IN condition is added only when there are public ids, so no IN clause is built
        // from an empty list.
        if (!forumIds.isEmpty())
        {
            InClause forumsNotInPublicForum = new InClause(id, forumIds);
            forumsNotInPublicForum.setNot(true);
            query.addWhere(forumsNotInPublicForum);
        }

        QueryUtils.addMonitoringToQuery(query, "monitoringUserId", "discussion_forum.id");

        query.addSelect(id);
        query.addSelect(title);
        query.addSelect(description);
        query.addSelect(projectPathString);
        query.addSelect(folderPathString);
        query.addSelect(createdByUsername);
        query.addSelect(createdByFullname);
        query.addSelect(createdDate);
        query.addSelect(topicCount);
        query.addSelect(postCount);
        query.addSelect(lastPostedUserName);
        query.addSelect(lastPostedDate);
        query.addSelect(lastPostedByFullname);

        // Ordered by creation date, then by id, so forums created at the same time come back in a
        // fixed order.
        query.addOrderByColumn(createdDate);
        query.addOrderByColumn(id);

        query.addFilter(filter);
        // The filter is applied before the permission check restricts rows to forums whose private
        // content the user may view.
        accessControlService.addPermissionCheckToQuery(query, forumFields, projectPathString, projectPath, ForumType.CATEGORY_VIEW.VIEW_PRIVATE_FORUM);
        return (ForumSummaryList) query.execute(new ForumSummaryList());
    }

    /**
     * Builds the public-forum summary rows for one project, without subprojects, including the
     * last poster's name, the monitoring column and a check against the public view operation.
     */
    private ForumSummaryList getPublicForumSummaryList(ProjectPath projectPath, Filter filter)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException
    {

        Query query = new Query();

        ForumFields forumFields = new ForumFields();
        UserFields userFields = new UserFields();

        FieldElement id = query.addMember(forumFields.id(), "id");
        FieldElement title = query.addMember(forumFields.extensionFolder().title(), "title");
        FieldElement description = query.addMember(forumFields.extensionFolder().description(), "description");
        FieldElement projectPathString = query.addMember(forumFields.extensionFolder().project().path(), "projectPathString");
        FieldElement folderPathString = query.addMember(forumFields.extensionFolder().path(), "folderName");

        // created by user
        FieldElement createdByUsername = query.addMember(forumFields.extensionFolder().createdBy().username(), "createdByUserName");
        FieldElement createdByFullname = query.addMember(forumFields.extensionFolder().createdBy().fullName(), "createdByFullName");

        FieldElement createdDate = query.addMember(forumFields.extensionFolder().dateCreated(), "createdDate");
        FieldElement deleted = query.addMember(forumFields.extensionFolder().deleted(), "deleted");
        FieldElement privateForum = query.addMember(forumFields.privateForum(), "privateForum");

        FieldElement topicCount = query.addMember(forumFields.topicCount(), "topicCount");
        FieldElement postCount = query.addMember(forumFields.postCount(), "postCount");

        // last post
        FieldElement lastPostedUserId =  query.addMember(forumFields.lastPostedUser(), "last_post_user");
        FieldElement lastPostedUserName =  query.addMember(userFields.username(), "lastPostByUserName");
        FieldElement lastPostedByFullname =  query.addMember(userFields.fullName(), "lastPostByFullName");
        FieldElement userId = query.addMember(userFields.id(), "userId");

        FieldElement lastPostedDate = query.addMember(forumFields.lastPostedDate(), "lastPostDate");

        // join conditions for pathing between the tables
        LeftJoinClause leftJoin = new LeftJoinClause(lastPostedUserId, userId);
        query.addWhere(leftJoin);

        query.addWhere(new EqualityClause(projectPathString, EqualityClause.EQUALS, projectPath.getProjectPathString()));

        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        query.addWhere(new EqualityClause(privateForum, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        QueryUtils.addMonitoringToQuery(query, "monitoringUserId", "discussion_forum.id");

        query.addSelect(id);
        query.addSelect(title);
        query.addSelect(description);
        query.addSelect(projectPathString);
        query.addSelect(folderPathString);
        query.addSelect(createdByUsername);
        query.addSelect(createdByFullname);
        query.addSelect(createdDate);
        query.addSelect(topicCount);
        query.addSelect(postCount);
        query.addSelect(lastPostedUserName);
        query.addSelect(lastPostedDate);
        query.addSelect(lastPostedByFullname);

        query.addOrderByColumn(createdDate);
        query.addOrderByColumn(id);

        query.addFilter(filter);
        accessControlService.addPermissionCheckToQuery(query, forumFields, projectPathString, projectPath, ForumType.CATEGORY_VIEW.VIEW);
        return (ForumSummaryList) query.execute(new ForumSummaryList());
    }

    /**
     * Get ForumSummaryList of moderatedforums that hold pending reviews for a project and its subprojects
     *
     * @param projectPath with listArchiving enabled
     * @return ForumSummaryList
     * @throws RBACPermissionDeniedException
     */
    private ForumSummaryList getPendingCountProjectQuery(ProjectPath projectPath)
    throws RBACPermissionDeniedException
    {
        // Counts waiting posts in public moderated ("MF") forums that the current user moderates,
        // grouped by project. Posts in deleted projects are skipped.
        Operation operation = PostType.CATEGORY_EDIT.EDIT;
        PostFields post = new PostFields();
        ModeratorFields moderator = new ModeratorFields();
        ForumFields forum = new ForumFields();

        String userId = this.authService.getCurrentUserPOJO().getId();
        Query query = new Query();

        FieldElement projectPathElement =
            query.addMember(post.extensionItem().folder().project().path(), "projectPath");
        FieldElement projectTitle = query.addMember(post.extensionItem().folder().project().title(), "projectTitle");
        FieldElement projectDeletedField = query.addMember(post.extensionItem().folder().project().deleted(), "projectDeleted");

        FieldElement postIdElement = query.addMember(post.id(), "postId");
        FieldElement postCount = query.addOperator(Aggregators.COUNT, postIdElement, "count");
        FieldElement deleted = query.addMember(post.extensionItem().deleted(), "deleted");
        FieldElement status = query.addMember(post.status(), "status");
        FieldElement moderatorUser = query.addMember(moderator.userId(), "moderatedUser");
        FieldElement moderatedForum = query.addMember(moderator.forumId(), "moderatedForum");
        FieldElement forumType = query.addMember(forum.forumType(), "forumType");
        FieldElement privateType = query.addMember(forum.privateForum(), "isPrivate");
        FieldElement forumId = query.addMember(forum.id(), "forumId");
        FieldElement folderParent = query.addMember(post.extensionItem().folder().parentFolder().id(), "parentFolder");

        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(projectDeletedField, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(status, EqualityClause.EQUALS, "W"));
        // These joins tie together the forum, the moderator row and the post's parent folder, so
        // each counted post lies in a forum that this user moderates.
        query.addWhere(new EqualityClause(forumId, EqualityClause.EQUALS, moderatedForum));
        query.addWhere(new EqualityClause(forumType, EqualityClause.EQUALS, "MF"));
        query.addWhere(new EqualityClause(moderatorUser, EqualityClause.EQUALS, userId));
        query.addWhere(new EqualityClause(folderParent, EqualityClause.EQUALS, forumId));
        query.addWhere(new EqualityClause(privateType, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addSelect(postCount);
        query.addSelect(projectPathElement);
        query.addSelect(projectTitle);
        // Grouping by both path and title gives one row per project.
        query.addGroupByColumn(projectPathElement);
        query.addGroupByColumn(projectTitle);

        accessControlService.addPermissionCheckToQuery(query, post, projectPathElement, projectPath, operation);
        ForumSummaryList countList = new ForumSummaryList();
        List results = query.selectMultiple(null);

        for (Object result : results)
        {
            Object[] resultRow = (Object[])result;
            ForumSummaryRow row = new ForumSummaryRow();
            // Result columns follow select order: the count at index 0, the path at 1, the title
            // at 2. For example, 4 waiting posts in one project give a row with pending count 4
            // and that project's title and path.
            row.setPendingPostCount(new Integer(resultRow[0].toString()));
            row.setTitle(resultRow[2].toString());
            row.setProjectPathString(resultRow[1].toString());
            countList.add(row);
        }
        return countList;
    }

    /**
     * Get ForumSummaryList of moderated private forums that hold pending reviews for a project and its subprojects
     *
     * @param projectPath with listArchiving enabled
     * @return ForumSummaryList
     * @throws RBACPermissionDeniedException
     */
    private ForumSummaryList getPendingCountPrivateForumQuery(ProjectPath projectPath)
    throws RBACPermissionDeniedException
    {
        // Same as getPendingCountProjectQuery for private forums, checked with the private-post
        // edit operation; this query does not filter on the project's deleted flag.
        Operation operation = PostType.CATEGORY_EDIT.EDIT_PRIVATE_POST;
        PostFields post = new PostFields();
        ModeratorFields moderator = new ModeratorFields();
        ForumFields forum = new ForumFields();

        String userId = this.authService.getCurrentUserPOJO().getId();
        Query query = new Query();

        FieldElement projectPathElement =
            query.addMember(post.extensionItem().folder().project().path(), "projectPath");
        FieldElement projectTitle = query.addMember(post.extensionItem().folder().project().title(), "projectTitle");

        FieldElement postIdElement = query.addMember(post.id(), "postId");
        FieldElement postCount = query.addOperator(Aggregators.COUNT, postIdElement, "count");
        FieldElement deleted = query.addMember(post.extensionItem().deleted(), "deleted");
        FieldElement status = query.addMember(post.status(), "status");
        FieldElement moderatorUser = query.addMember(moderator.userId(), "moderatedUser");
        FieldElement moderatedForum = query.addMember(moderator.forumId(), "moderatedForum");
        FieldElement forumType = query.addMember(forum.forumType(), "forumType");
        FieldElement privateType = query.addMember(forum.privateForum(), "isPrivate");
        FieldElement forumId = query.addMember(forum.id(), "forumId");
        FieldElement folderParent = query.addMember(post.extensionItem().folder().parentFolder().id(), "parentFolder");

        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(status, EqualityClause.EQUALS, "W"));
        query.addWhere(new EqualityClause(forumId, EqualityClause.EQUALS, moderatedForum));
        query.addWhere(new EqualityClause(forumType, EqualityClause.EQUALS, "MF"));
        query.addWhere(new EqualityClause(moderatorUser, EqualityClause.EQUALS, userId));
        query.addWhere(new EqualityClause(folderParent, EqualityClause.EQUALS, forumId));
        query.addWhere(new EqualityClause(privateType, EqualityClause.EQUALS, QueryConstants.BOOLEAN_TRUE));
        query.addSelect(postCount);
        query.addSelect(projectPathElement);
        query.addSelect(projectTitle);
        query.addGroupByColumn(projectPathElement);
        query.addGroupByColumn(projectTitle);

        accessControlService.addPermissionCheckToQuery(query, post, projectPathElement, projectPath, operation);
        ForumSummaryList countList = new ForumSummaryList();
        List results = query.selectMultiple(null);

        for (Object result : results)
        {
            Object[] resultRow = (Object[])result;
            ForumSummaryRow row = new ForumSummaryRow();
            row.setPendingPostCount(new Integer(resultRow[0].toString()));
            row.setTitle(resultRow[2].toString());
            row.setProjectPathString(resultRow[1].toString());
            countList.add(row);
        }
        return countList;
    }

    /** 
     * Prepare the forum for delete by Event subscribers
     *
     * @param forumPath path of the forum being deleted.
     */
    public void prepareForDeleteForum(FolderPath forumPath, boolean projectDeleteContext)
    {
        // Reads the forum's data by path and passes it, together with projectDeleteContext, to the
        // delete event for its subscribers.
        ForumDO forumData = this.getForumData(forumPath);
        FolderEvent.notifyDelete(forumData, projectDeleteContext);
    }

    public void sendConfirmationMessageForGuest(String purpose, String email, String forumTitle)
    {
        // Guests always get subscription type 1, so their message reads "Email Per Change"; the
        // email address stands in as both recipient and display name.
        sendConfirmationMessage(purpose, email, forumTitle, 1, true);
    }

    public void sendConfirmationMessage(String purpose, String username, String forumTitle, int subscriptionType)
    {
        sendConfirmationMessage(purpose, username, forumTitle, subscriptionType, false);
    }

    /**
     * Fills the "forum_monitor_change_notification" template context. Subscription type 1 gives
     * "Email Per Change", 2 gives "Daily Digest Email", and anything else gives "Default".
     */
    private void sendConfirmationMessage(String purpose, String username, String forumTitle, int subscriptionType, boolean isGuest)
    {
        User poster = null;
        HashMap context = new HashMap();
        try
        {
            context.put("monitor", purpose);
            context.put("forumTitle", forumTitle);
            if (subscriptionType == 1)
            {
                context.put("type", "Email Per Change");
            }
            else if (subscriptionType == 2)
            {
                context.put("type", "Daily Digest Email");
            }
            else 
            {
                context.put("type", "Default");            
            }
            // A guest is named by the given address. A user is looked up by username, and the
            // template shows their full name.
            if (isGuest)
            {
                context.put("username", username);
            }
            else
            {
                poster = userService.getUserPOJOUsingCache(username);            
                context.put("username", poster.getFullName());            
            }
            // The recipient is the guest's address, or the user's username from the looked-up
            // user; the guest flag is passed on to the messaging service as well.
            messagingService.sendTemplatedEmailTransportSystemSourceMessage("forum_monitor_change_notification", context, null, 
                    null, null, isGuest, isGuest? username: poster.getUsername(), null);
        }
        catch(InvalidUsernameException iu)
        {
            // An unknown username only logs a warning, and no message is sent.
            smLogger.warn("Invalid user name", iu);
        }
        return;
    }
    
    public void sendSubscriptionProbe(String username, String email, int subscriptionType, ForumDO forumDO)
       throws InvalidUsernameException
    {
        // A null username means the subscriber is a guest known only by the email address.
        boolean isGuest = false;
        if (username == null)
            isGuest = true;
        Date createdDate = null;
        if (isGuest)
        {
            // Creates a subscription for the forum with status "C", then keeps its creation date,
            // which the confirmation hash below depends on.
            GuestMonitoringSubscriptionDO msDO = monitoringService.createGuestMonitoringSubscription(forumDO.getPath(), forumDO.getId(), email, subscriptionType,
                            "C");
            createdDate = msDO.getCreatedDate();                
        }
        else
        {
            MonitoringSubscriptionDO msDO = monitoringService.createMonitoringSubscription(forumDO.getPath(), forumDO.getId(), username, subscriptionType,
                            "C");
            createdDate = msDO.getCreatedDate();
        }
        ConfigurationDO configuration = configurationHelperBean.getConfiguration();
        HashMap context = new HashMap();
        Map messagePropertyMap = new HashMap();
        ProjectPath projectPath = forumDO.getPath().getProjectPath();
        // The list address is the project-qualified list name followed by "@" and the configured
        // email FQDN.
        String listName = DiscussionUtil.getFullForumListName(projectPath, forumDO.getListName());
        String listAddress = listName + "@" + configuration.getEmailFqdn();
        context.put("forumTitle", forumDO.getTitle());
        context.put("listaddress", listAddress);
        // The reply-to address is "<list>-confirm-<hash>@<fqdn>". The hash is built from the
        // subscription's creation date, the poster kind ("String" for a guest, "SfUser" for a
        // user) and the subscriber, under the site's shared secret. So the subscription has to be
        // created first, as it is above, because its date feeds the hash.
        String replyTo = listName + "-confirm-" + 
                            DiscussionUtil.getHashpartForConfirmEmail(createdDate, isGuest ? "String"
                                            : "SfUser", isGuest ? email : username) + "@" + configuration.getEmailFqdn();
        // The confirm address goes into the message's Reply-to header.
        messagePropertyMap.put("Reply-to", replyTo);

        // The probe goes to the guest's email or the user's username, using the
        // "forum_monitor_confirm_notification" template.
        messagingService.sendTemplatedEmailTransportSystemSourceMessage("forum_monitor_confirm_notification", context, 
                        null, null, null, isGuest, isGuest ? email : username, messagePropertyMap);
    }
    
    // adds participantCount to a ForumSummaryDO by counting the number of different posters
    // who made that post in the forum with forumPath.
    // requires: the forum with forumPath belongs to the project in which it is located
    private void addParticipantCount(FolderPath forumPath, ForumSummaryDO forumSummaryDO) throws RBACPermissionDeniedException {
        // Loads the forum to pick the public or private query by its private flag.
        List countList = new ArrayList();
        if (!(getForumData(forumPath).getPrivateForum())) {
            countList = addPublicParticipantCount(forumPath, forumSummaryDO);
        }
        else { 
            countList = addPrivateParticipantCount(forumPath, forumSummaryDO);
        }
        
        // The count query should give one value. More than one row aborts with SfSystemException,
        // and no rows give 0 participants.
        if (countList.size() > 1) {
            throw new SfSystemException();
        }
        if (countList.size() == 0) {
            forumSummaryDO.setParticipantCount(0);   
        } else {
            Integer count = (Integer) countList.get(0);
            forumSummaryDO.setParticipantCount(count);
        }
    }      

    //counts the distinct posters of active posts in the public forum corresponding to forumPath and returns the list
    private List addPublicParticipantCount(FolderPath forumPath, ForumSummaryDO forumSummaryDO)
            throws RBACPermissionDeniedException {
        // Counts distinct creator ids of approved ("A"), undeleted posts in one public forum. For
        // example, creators u1, u1 and u2 give a count of 2.
        Query query = new Query();
        
        PostFields postFields = new PostFields();
        
        FieldElement creatorId = query.addMember(postFields.extensionItem().createdBy().id(), "postCreators");
        FieldElement projectPathString = query.addMember(postFields.extensionItem().folder().project().path(), "projectPath");
        // A post belongs to the forum when the parent of its folder has the forum's path; the
        // project path is matched as well.
        FieldElement forumPathField = query.addMember(postFields.extensionItem().folder().parentFolder().path(), "forumPath");
        FieldElement deleted = query.addMember(postFields.extensionItem().deleted(), "deleted");
        FieldElement postStatus= query.addMember(postFields.status(), "status");
        
        query.addWhere(new EqualityClause(forumPathField, EqualityClause.EQUALS, forumPath.getFolderPathString()));
        query.addWhere(new EqualityClause(projectPathString, EqualityClause.EQUALS, forumPath.getProjectPathString()));
        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(postStatus, EqualityClause.EQUALS, "A"));
        
        FieldElement distinct = query.addOperator(Aggregators.DISTINCT, creatorId, "distinctCreators");
        FieldElement participantCount = query.addOperator(Aggregators.COUNT, distinct, "count");
        query.addSelect(participantCount);
        
        // Posts are limited to those the current user may view in the forum's project. A refusal
        // here propagates out through addParticipantCount and getForumSummaryData.
        accessControlService.addPermissionCheckToQuery(query, postFields, projectPathString, forumPath.getProjectPath(), PostType.CATEGORY_VIEW.VIEW);
        return query.selectSingle(null);
    }

    //counts the distinct posters of active posts in the private forum corresponding to forumPath and returns the list
    private List addPrivateParticipantCount(FolderPath forumPath, ForumSummaryDO forumSummaryDO)
            throws RBACPermissionDeniedException {
        // Same query as addPublicParticipantCount, checked with the private-post view operation.
        Query query = new Query();
        
        PostFields postFields = new PostFields();
        
        FieldElement creatorId = query.addMember(postFields.extensionItem().createdBy().id(), "postCreators");
        FieldElement projectPathString = query.addMember(postFields.extensionItem().folder().project().path(), 
                "projectPath");
        FieldElement forumPathField = query.addMember(postFields.extensionItem().folder().parentFolder().path(), "forumPath");
        FieldElement deleted = query.addMember(postFields.extensionItem().deleted(), "deleted");
        FieldElement postStatus= query.addMember(postFields.status(), "status");
        
        query.addWhere(new EqualityClause(forumPathField, EqualityClause.EQUALS, forumPath.getFolderPathString()));
        query.addWhere(new EqualityClause(projectPathString, EqualityClause.EQUALS, forumPath.getProjectPathString()));
        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(postStatus, EqualityClause.EQUALS, "A"));
        
        FieldElement distinct = query.addOperator(Aggregators.DISTINCT, creatorId, "distinctCreators");
        FieldElement participantCount = query.addOperator(Aggregators.COUNT, distinct, "count");
        query.addSelect(participantCount);
        
        accessControlService.addPermissionCheckToQuery(query, postFields, projectPathString, forumPath.getProjectPath(), PostType.CATEGORY_VIEW.VIEW_PRIVATE_POST);
        return query.selectSingle(null);
    }
}
