/*
 * Maps discussion_moderator rows, each pairing a forum id with a user id, to a JPA entity. Two
 * named queries look these rows up, either by forum alone or by forum and user. Ids come from a
 * sequence-backed generator, and the CTFObject version, audit and delete members are stubs that
 * return fixed values.
 */
package com.galroto.ctf.discussion.model;

import com.galroto.ctf.common.CTFObject;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

@Entity
@Table(name = "discussion_moderator")
@NamedQueries({
  // findByForumUser needs both :forumId and :userId bound, and an empty result means no row pairs
  // that user with that forum. findByForum needs only :forumId and returns every moderator row of
  // the forum.
  @NamedQuery(name = "Moderator.findByForumUser", query = "SELECT o FROM Moderator o WHERE"
  + " o.forumId = :forumId AND o.userId = :userId"),
	@NamedQuery(name = "Moderator.findByForum", query = "SELECT o FROM Moderator o WHERE"
	  + " o.forumId = :forumId"),
  })
public class Moderator extends CTFObject implements   Serializable {

	

	private static final long		serialVersionUID	= 7970392704574990161L;

	// Assigned at persist from the sequence discussion_moderator_key_seq, so new rows need no
	// setId call.
	@Id
	@GenericGenerator(name = "MODERATOR_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = @Parameter(name = "sequence", value = "discussion_moderator_key_seq"))
	@GeneratedValue(generator = "MODERATOR_SEQ")
	@NotNull
	private String			id;

	// forumId and userId are plain string columns, not relations, so the mapping does not check
	// that the forum or user exists, and removing a forum through JPA leaves these rows in place.
	@Column(name = "forum_id", nullable = false)
	private String forumId;

	@Column(name = "user_id", nullable = false)
	private String userId;

	// Getters and Setters

	@Override
	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}
	
	public String getForumId() {
		return this.forumId;
	}

	public void setForumId(final String forumId) {
		this.forumId = forumId;
	}

	public String getUserId() {
		return this.userId;
	}

	public void setUserId(final String userId) {
		this.userId = userId;
	}

	// These overrides keep no state: getVersion gives 0, the setters drop their argument, the
	// audit getters give null and getDeleted gives false.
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

	@Override
	public boolean getDeleted() {
		return false;
	}

	@Override
	public void setDeleted(boolean isDeleted) {

	}

	// Returns the fixed string "modrt".
	public String getPrefix() {
		return "modrt";
	}

}
