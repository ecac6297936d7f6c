/*
 * Maps discussion_topic rows to a JPA entity that holds a view counter and a one-to-one link to a
 * Post through the last_post_id column. The id comes from a sequence-backed generator.
 * incrementViewCount changes only the in-memory count, and the CTFObject version, audit and delete
 * members are stubs.
 */
package com.galroto.ctf.discussion.model;

import com.galroto.ctf.common.CTFObject;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

@Entity
@Table(name = "discussion_topic")
public class Topic extends CTFObject   implements   Serializable {

	private static final long	 serialVersionUID	= 9220461671504355342L;

	@Id
	@GenericGenerator(name = "TOPIC_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = @Parameter(name = "sequence", value = "discussion_topic_key_seq"))
	@GeneratedValue(generator = "TOPIC_SEQ")
	@NotNull
	private String			id;
	
	@Column(name = "view_count", nullable = false)
	private int            viewCount;

	/**
	 * cascade ALL means that persisting, merging or removing a topic does the same to its last
	 * post, so removing a topic also deletes that Post row. The foreign key lives in this table as
	 * last_post_id and references the post's id.
	 */
	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "last_post_id", referencedColumnName = "id")
	private Post lastPost;

	// Getters and Setters

	@Override
	public String getId() {
		return this.id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	

	public int getViewCount() {
		return viewCount;
	}

	public void setViewCount(final int viewCount) {
		this.viewCount = viewCount;
	}
	
	public Post getLastPost() {
		return lastPost;
	}

	public void setLastPost(final Post lastPost) {
		this.lastPost = lastPost;
	}

	/**
	 * These overrides keep no state: getVersion gives 0, the setters drop their argument, the
	 * audit getters give null and getDeleted gives false.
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
	/**
	 * Adds one through the setter, so a count of 41 becomes 42. The new value reaches the database
	 * only when the managed entity is flushed. At Integer.MAX_VALUE, the int addition wraps to a
	 * negative number.
	 */
	public void incrementViewCount() {
		this.setViewCount(this.getViewCount() + 1);
	}

	/**
	 * Returns the fixed string "topc".
	 */
	public String getPrefix() {
		return "topc";
	}

	
}
