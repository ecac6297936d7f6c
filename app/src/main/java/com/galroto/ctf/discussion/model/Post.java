/*
 * Maps one row of the discussion_post table to a Post entity that extends CTFObject. It holds the
 * post's content, status, poster, source email message id, reply path and the post it replies to.
 * Its id is a string drawn from a database sequence. The version, audit and deleted members
 * inherited from CTFObject are fixed stubs here, so none of those values are stored. The named
 * query finds a post in a forum by joining it to the Item that shares its id.
 */
package com.galroto.ctf.discussion.model;

import com.galroto.ctf.common.CTFObject;
import com.jalvinex.sf.server.types.PostType;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * A post of a discussion topic. The post is an item in its topic folder, which is a child of
 * the forum folder.
 */
@Entity
@Table(name = "discussion_post")
@NamedQueries({
        // Post and Item share an id. i.folder is the topic folder, and its parentFolder is the
        // forum, so :parentFolder must be bound to the forum folder id, not the topic folder id.
        @NamedQuery(name = "Post.findByMessageIdAndForumId", query = "SELECT p FROM Post p, Item i WHERE p.id = i.id AND p.messageId = :messageId AND i.folder.parentFolder.id = :parentFolder") })
public class Post extends CTFObject implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is generated from discussion_post_key_seq when the row is first persisted, after the
    // prefix of getPrefix.
    @Id
    @NotNull
    @GenericGenerator(name = "POST_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = @Parameter(name = "sequence", value = "discussion_post_key_seq"))
    @GeneratedValue(generator = "POST_SEQ")
    @Column(name = "id")
    private String id;

    @Column(name = "content")
    private String content;

    @Column(name = "status")
    private String status;

    @Column(name = "poster_id")
    private String posterId;

    @Column(name = "poster_type")
    private String posterType;

    // The message id of the email the post came from, if any.
    @Column(name = "message_id")
    private String messageId;

    // The ids of the posts of the thread from its first post down to this one, joined by ".".
    @Column(name = "reply_path")
    private String replyPath;

    // This links to the post this one answers through reply_to_id. The column has no @NotNull, and
    // several posts may point at the same parent.
    @ManyToOne
    @JoinColumn(name = "reply_to_id")
    private Post replyToPost;

    @Override
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPosterId() {
        return this.posterId;
    }

    public void setPosterId(String posterId) {
        this.posterId = posterId;
    }

    public String getPosterType() {
        return this.posterType;
    }

    public void setPosterType(String posterType) {
        this.posterType = posterType;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getReplyPath() {
        return this.replyPath;
    }

    public void setReplyPath(String replyPath) {
        this.replyPath = replyPath;
    }

    public Post getReplyToPost() {
        return this.replyToPost;
    }

    public void setReplyToPost(Post replyToPost) {
        this.replyToPost = replyToPost;
    }

    // The version is not stored: getVersion always returns 0, and setVersion discards its
    // argument.
    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public void setVersion(int version) {
    }

    // The audit setters ignore their input, and the audit getters below always return null.
    // Callers reading creation or modification data must therefore handle null dates and users.
    @Override
    public void setDateLastModified(Date modified) {
    }

    @Override
    public void setLastModifiedBy(String userId) {
    }

    @Override
    public Date getDateCreated() {
        return null;
    }

    @Override
    public Date getDateLastModified() {
        return null;
    }

    @Override
    public String getCreatedBy() {
        return null;
    }

    @Override
    public String getLastModifiedBy() {
        return null;
    }

    // A post is never reported as deleted, and setDeleted has no effect.
    @Override
    public boolean getDeleted() {
        return false;
    }

    @Override
    public void setDeleted(boolean isDeleted) {
    }

    // Every post gets the same prefix from PostType. The id field's comment says the generated id
    // follows this prefix.
    public String getPrefix() {
        return PostType.getType().getPrefix();
    }
}
