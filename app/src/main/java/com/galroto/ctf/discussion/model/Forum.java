/*
 * Maps one row of discussion_forum to a JPA entity that holds a forum's list settings, posting and
 * monitoring values, counters and last-post details, all through plain getters and setters. No id
 * generator is declared, so callers assign the id. The named query shows that the id equals the id
 * of a Folder that belongs to a Project. The version, audit and delete members inherited from
 * CTFObject are stubs: their setters discard the argument and their getters return fixed values.
 */
package com.galroto.ctf.discussion.model;

import com.galroto.ctf.common.CTFObject;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * The named query binds two parameters, :listName and :path. It joins Forum, Folder and Project
 * implicitly and returns forums whose list name matches, whose id equals a folder's id, whose
 * folder is not flagged deleted and whose folder's project has that path. A forum whose folder is
 * deleted is never returned, even when the list name matches.
 */
@Entity
@Table(name = "discussion_forum")
@NamedQuery(name = "Forum.findByListName", query = "SELECT o FROM Forum o, Folder f, "
		+ "Project p  WHERE o.listName = :listName AND   p.path = :path AND   o.id = f.id AND   p.id = f.project.id"
		+ " AND   f.deleted = FALSE" )
public class Forum extends CTFObject implements   Serializable {


	/**
	 * Fixed so that serialized Forum instances stay compatible across recompiles as long as this
	 * value is left unchanged.
	 */
	private static final long	serialVersionUID	= 6984502994723292257L;

	@Id
	@NotNull
	@Column(name = "id", nullable = false)
	private String id;

	@Column(name = "list_enabled", nullable = false)
	private boolean listEnabled;

	@Column(name = "list_name", nullable = false)
	private String listName;

	@Column(name = "prefix", nullable = false)
	private String prefix;

	@Column(name = "message_size", nullable = false)
	private int messageSize;

	@Column(name = "footer", nullable = false)
	private String footer;

	@Column(name = "forum_type", nullable = false)
	private String forumType;

	@Column(name = "private_forum", nullable = false)
	private boolean privateForum;

	@Column(name = "reply_to", nullable = false)
	private String replyTo;

	@Column(name = "email_posting", nullable = false)
	private int emailPosting;

	@Column(name = "email_monitoring", nullable = false)
	private int emailMonitoring;

	@Column(name = "web_posting", nullable = false)
	private int webPosting;

	/**
	 * topicCount and postCount are plain columns, and nothing in this class changes them, so code
	 * that adds topics or posts must set them itself.
	 */
	@Column(name = "topic_count", nullable = false)
	private int topicCount;

	@Column(name = "post_count", nullable = false)
	private int postCount;


	/**
	 * lastPostUser and lastPostDate are written through setLastPostedUser and setLastPostedDate,
	 * whose names differ from the fields; the metamodel Forum_ and JPQL use the field names.
	 */
	@Column(name = "last_post_user", nullable = false)
	private String lastPostUser;
	

	@Column(name = "last_post_date", nullable = false)
	private Date lastPostDate;

	@Column(name = "captcha", nullable = false)
	private String captcha;

	// Getters and Setters

	@Override
	public String getId() {
		return this.id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public boolean getListEnabled() {
		return this.listEnabled;
	}

	public void setListEnabled(final boolean listEnabled) {
		this.listEnabled = listEnabled;
	}

	public String getListName() {
		return this.listName;
	}

	public void setListName(final String listName) {
		this.listName = listName;
	}

	/**
	 * Returns the stored prefix column, whereas MimePart, Moderator, Topic and TrustedUser return
	 * a fixed literal from their getPrefix.
	 */
	public String getPrefix() {
		return this.prefix;
	}

	public void setPrefix(final String prefix) {
		this.prefix = prefix;
	}

	public int getMessageSize() {
		return this.messageSize;
	}

	public void setMessageSize(final int messageSize) {
		this.messageSize = messageSize;
	}

	public String getFooter() {
		return this.footer;
	}

	public void setFooter(final String footer) {
		this.footer = footer;
	}

	public String getForumType() {
		return this.forumType;
	}

	public void setForumType(final String forumType) {
		this.forumType = forumType;
	}

	public boolean getPrivateForum() {
		return this.privateForum;
	}

	public void setPrivateForum(final boolean privateForum) {
		this.privateForum = privateForum;
	}

	public String getReplyTo() {
		return this.replyTo;
	}

	public void setReplyTo(final String replyTo) {
		this.replyTo = replyTo;
	}

	public int getEmailPosting() {
		return this.emailPosting;
	}

	public void setEmailPosting(final int emailPosting) {
		this.emailPosting = emailPosting;
	}

	public int getEmailMonitoring() {
		return this.emailMonitoring;
	}

	public void setEmailMonitoring(final int emailMonitoring) {
		this.emailMonitoring = emailMonitoring;
	}

	public int getWebPosting() {
		return this.webPosting;
	}

	public void setWebPosting(final int webPosting) {
		this.webPosting = webPosting;
	}

	public int getTopicCount() {
		return this.topicCount;
	}

	public void setTopicCount(final int topicCount) {
		this.topicCount = topicCount;
	}

	public int getPostCount() {
		return this.postCount;
	}

	public void setPostCount(final int postCount) {
		this.postCount = postCount;
	}

	public String getLastPostUser() {
		return lastPostUser;
	}

	public void setLastPostedUser(final String lastPostUser) {
		this.lastPostUser = lastPostUser;
	}

	public Date getLastPostedDate() {
		return lastPostDate;
	}

	public void setLastPostedDate(Date lastPostDate) {
		this.lastPostDate = lastPostDate;
	}

	public String getCaptcha() {
		return captcha;
	}

	public void setCaptcha(final String captcha) {
		this.captcha = captcha;
	}

	/**
	 * getVersion always returns 0 and setVersion ignores its argument, so no version number is
	 * kept on a forum.
	 */
	@Override
	public int getVersion() {
		return 0;
	}

	@Override
	public void setVersion(int version) {
		
	}

	@Override
	public void setDateLastModified(Date modified) {
		
	}

	@Override
	public void setLastModifiedBy(String userId) {
		
	}

	/**
	 * Each audit getter returns null, so callers reading creation or modification data from a
	 * forum must handle null.
	 */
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

	/**
	 * getDeleted always returns false and setDeleted ignores its argument; the named query above
	 * filters on the folder's deleted flag instead.
	 */
	@Override
	public boolean getDeleted() {
		return false;
	}

	@Override
	public void setDeleted(boolean isDeleted) {
		
	}

}
