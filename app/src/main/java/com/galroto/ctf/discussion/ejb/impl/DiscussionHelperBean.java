/*
 * Builds the data objects for discussion topics, forums and posts by combining folder or item data
 * kept by CoreService with the fields stored on the Topic, Forum and Post entities. Public methods
 * take a FolderPath or PostKey, resolve it to an entity through a repository, then hand the entity
 * to a protected overload that fills the data object. Topic data reuses post data for the topic's
 * last post, and post data reads an enclosing folder to fill in the forum title. A missing entity
 * is reported as InvalidPathException, NoSuchObjectException or SfSystemException depending on the
 * method.
 */
package com.galroto.ctf.discussion.ejb.impl;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.discussion.model.Forum;
import com.galroto.ctf.discussion.model.Post;
import com.galroto.ctf.discussion.model.Topic;
import com.galroto.ctf.discussion.repo.ForumRepository;
import com.galroto.ctf.discussion.repo.PostRepository;
import com.galroto.ctf.discussion.repo.TopicRepository;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.discussion.PostDO;
import com.jalvinex.sf.server.services.discussion.TopicDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ForumKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PostKey;
import com.jalvinex.sf.server.types.TopicKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

@Dependent
public class DiscussionHelperBean {

    /**
     * Each repository is searched by the guid of an object key, and find signals a missing row
     * with NoResultException, which every caller below maps to its own exception.
     */
    @Inject
    protected PostRepository postRepo;

    @EJB
    protected CoreService coreService;

    @Inject
    protected ForumRepository forumRepo;

    @Inject
    protected TopicRepository topicRepo;

    /**
     * Retrieve a topic.
     * 
     * @param topicPath the path of the topic to retrieve
     * @return the topic
     */
    public TopicDO getTopicData(FolderPath topicPath) {
        // The key comes from the folder handle for the path, and its guid is the id looked up in
        // the Topic repository.
        ObjectKey key = coreService.getFolderKey(coreService.getFolderHandle(topicPath));
        try {
            Topic topicLocal = topicRepo.find(key.getGuid());
            return getTopicData(topicLocal);
        } catch(NoResultException e) {
            // Only a missing Topic row maps to InvalidPathException here; errors from the two
            // CoreService calls above propagate unchanged.
            throw new InvalidPathException(topicPath, e);
        }
    }

    /**
     * Retrieve a topic.
     * 
     * @param topic the entity for this topic.
     * @return the topic
     */
    
    protected TopicDO getTopicData(Topic topic) {
        TopicDO topicDO = new TopicDO();
        try {
            // Generic folder fields are filled first, and the topic-specific fields below are set
            // on top of them.
            coreService.copyFolderData(topicDO, coreService.getFolderHandle(new TopicKey(topic.getId())));
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        topicDO.setViewCount(topic.getViewCount());

        // A topic without a last post keeps the last-post fields and status as copyFolderData left
        // them.
        Post post = topic.getLastPost();
        if (post != null) {
            // copy the latest post values (date, id, user) within the topic
            PostDO postDO = getPostData(post);
            topicDO.setLastPostId((PostKey) postDO.getId());
            topicDO.setLastPostBy(postDO.getCreatedBy());
            topicDO.setLastPostDate(postDO.getCreatedDate());

            // The topic's status is taken from its last post rather than from the Topic entity.
            topicDO.setStatus(postDO.getStatus());
        }

        return topicDO;
    }

    protected Topic getTopicLocal(FolderPath topicPath) {
        // Unlike getTopicData, the key comes from getObjectKey and a missing row becomes
        // SfSystemException.
        ObjectKey key = coreService.getObjectKey(topicPath);
        try {
            return topicRepo.find(key.getGuid());
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        }
    }

    public ForumDO getForumData(FolderPath forumPath) {
        Forum forumLocal = getForum(forumPath);
        return getForumData(forumLocal);
    }

    protected ForumDO getForumData(Forum forumLocal) {
        // Folder fields come from CoreService through getForumFolderData; the list and posting
        // settings are then copied one by one from the Forum entity.
        ForumDO forumData = new ForumDO();
        getForumFolderData(forumLocal, forumData);
        forumData.setListName(forumLocal.getListName());
        forumData.setListEnabled(forumLocal.getListEnabled());
        forumData.setPrefix(forumLocal.getPrefix());
        forumData.setMessageSize(forumLocal.getMessageSize());
        forumData.setFooter(forumLocal.getFooter());
        forumData.setForumType(forumLocal.getForumType());
        forumData.setPrivateForum(forumLocal.getPrivateForum());
        forumData.setReplyTo(forumLocal.getReplyTo());
        forumData.setEmailPosting(forumLocal.getEmailPosting());
        forumData.setEmailMonitoring(forumLocal.getEmailMonitoring());
        forumData.setWebPosting(forumLocal.getWebPosting());
        forumData.setCaptcha(forumLocal.getCaptcha());

        return forumData;
    }

    /**
     * Fills the caller's FolderDO in place, so a ForumDO receives its folder fields without a
     * second object.
     */
    protected void getForumFolderData(Forum forum, FolderDO folderDO) {
        try {
            coreService.copyFolderData(folderDO,
                    coreService.getFolderHandle(new ForumKey(forum.getId())));
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    protected Forum getForum(FolderPath forumPath) {
        IFolder folder = coreService.getFolderHandle(forumPath);
        FolderKey folderKey = coreService.getFolderKey(folder);
        try {
            // A path that resolves but has no Forum row gives the unchecked SfSystemException
            // rather than a checked exception.
            return forumRepo.find(folderKey.getGuid());
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        }
    }

    public PostDO getPostData(PostKey postKey) throws NoSuchObjectException {
        Post postLocal = getPostLocal(postKey);
        return getPostData(postLocal);
    }

    protected Post getPostLocal(PostKey postKey) throws NoSuchObjectException {
        // Unlike the other lookups, a missing post stays a checked NoSuchObjectException carrying
        // the guid, so callers of getPostData(PostKey) can handle it.
        try {
            return postRepo.find(postKey.getGuid());
        } catch (NoResultException e) {
            throw new NoSuchObjectException(postKey.getGuid());
        }
    }

    protected PostDO getPostData(Post post) {
        try {
            PostDO postDO = new PostDO();
            // Item fields, including the path read below, come from CoreService before the post's
            // own fields are added.
            IItem postItem = coreService.getItemHandle(new PostKey(post.getId()));
            coreService.copyItemData(postDO, postItem);

            postDO.setContent(post.getContent());
            Post replyToPostLocal = post.getReplyToPost();
            // replyToId stays unset for a post that does not reply to another post.
            if (replyToPostLocal != null) {
                postDO.setReplyToId(new PostKey(replyToPostLocal.getId()));
            }

            // add forum title
            FolderPath forumPath = postDO.getPath().getFolderPath()
                    .getParentFolderPath();
            FolderDO forumData = coreService.getFolderData(coreService
                    .getFolderKey(forumPath));
            postDO.setForumTitle(forumData.getTitle());

            postDO.setMessageId(post.getMessageId());
            postDO.setReplyPath(post.getReplyPath());

            postDO.setStatus(post.getStatus());
            postDO.setPosterId(post.getPosterId());
            postDO.setPosterType(post.getPosterType());

            return postDO;
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

}
