/*
 * Maps discussion_trusted_user rows, each pairing a forum id with a user id, to a JPA entity.
 * Three named queries look these rows up: by row id, by forum and user, or by forum alone. The id
 * comes from a sequence-backed generator, and the CTFObject version, audit and delete members are
 * stubs that return fixed values.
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
@Table(name = "discussion_trusted_user")
@NamedQueries({
  // findById binds :id and returns the same row a primary-key lookup would. findByForumUser binds
  // :forumId and :userId, and an empty result means the user has no row for that forum.
  // findByForum binds :forumId and returns every row for the forum.
  @NamedQuery(name = "TrustedUser.findById", query = "SELECT o FROM TrustedUser o WHERE"
  + " o.id = :id"),
  @NamedQuery(name = "TrustedUser.findByForumUser", query = "SELECT o FROM TrustedUser o WHERE"
  + " o.forumId = :forumId AND   o.userId = :userId"),
  @NamedQuery(name = "TrustedUser.findByForum", query = "SELECT o FROM TrustedUser o WHERE"
	  + " o.forumId = :forumId")
  })
public class TrustedUser extends CTFObject implements   Serializable {


	private static final long	serialVersionUID	= -5199663033504278634L;

	// Generated from discussion_trusted_user_seq. Unlike the other entities' sequence names, this
	// one has no _key_ part, so keep it exactly as written.
	@Id
	@GenericGenerator(name = "TRUSTEDUSER_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = @Parameter(name = "sequence", value = "discussion_trusted_user_seq"))
	@GeneratedValue(generator = "TRUSTEDUSER_SEQ")
	@NotNull
	private String			id;

	// forumId and userId are plain strings with no relation mapping, so JPA neither checks them
	// against existing forums or users nor removes these rows when either is removed.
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

	// Returns the fixed string "trust".
	public String getPrefix() {
		return "trust";
	}

}
