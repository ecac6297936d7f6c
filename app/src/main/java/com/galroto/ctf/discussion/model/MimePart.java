/*
 * Maps a row of discussion_mime_part to a JPA entity. The row points to a post, a parent part and
 * a file only through string id columns, so the mapping creates no joins or cascades between them.
 * The id comes from a sequence-backed generator at persist time. The CTFObject version, audit and
 * delete members are stubs that return fixed values, and getPrefix returns a constant.
 */
package com.galroto.ctf.discussion.model;

import com.galroto.ctf.common.CTFObject;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

@Entity
@Table(name = "discussion_mime_part")
public class MimePart extends CTFObject  implements Serializable  {
	/**
	 * JPA builds loaded rows through this no-argument constructor, so it must stay if other
	 * constructors are added.
	 */
	public MimePart() {
		
	}
	
	private static final long serialVersionUID = 821656169995540500L;
	
	@Id
	@GenericGenerator(name = "MIMEPART_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = @Parameter(name = "sequence", value = "discussion_mime_part_key_seq"))
    @GeneratedValue(generator = "MIMEPART_SEQ")
	@NotNull
    private String			id;

	/**
	 * parentMimeId, postId and fileId are plain strings, not relations, so loading a part never
	 * loads its parent, post or file, and removing any of them does not touch this row through
	 * JPA.
	 */
	@Column(name = "parent_mime_id", nullable = false)
	private String parentMimeId;
	
	@Column(name = "post_id", nullable = false)
	private String postId;
	 
	/**
	 * The field is isMultiPart, but its accessors are getIsMultipart and setIsMultipart with a
	 * lower-case p; criteria queries use the field name, as in MimePart_.
	 */
	@Column(name = "ismultipart", nullable = false)
	private boolean isMultiPart;
	
	@Column(name = "isprimary", nullable = false)
	private boolean isPrimary;
	
	@Column(name = "header", nullable = false)
	private String header;
	
	@Column(name = "mime_type", nullable = false)
	private String mimeType;
	
	@Column(name = "file_id", nullable = false)
	private String fileId;
	
	// Getters and Setters

	@Override
	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}


	/**
	 * @return the parentMimeId
	 */
	public String getParentMimeId() {
		return parentMimeId;
	}

	/**
	 * @param parentMimeId the parentMimeId to set
	 */
	public void setParentMimeId(String parentMimeId) {
		this.parentMimeId = parentMimeId;
	}

	/**
	 * @return the postId
	 */
	public String getPostId() {
		return postId;
	}

	/**
	 * @param postId the postId to set
	 */
	public void setPostId(String postId) {
		this.postId = postId;
	}


	public boolean getIsMultipart() {
		return this.isMultiPart;
	}

	public void setIsMultipart(final boolean isMultiPart) {
		this.isMultiPart = isMultiPart;
	}


	public boolean getIsPrimary() {
		return this.isPrimary;
	}

	public void setIsPrimary(final boolean isPrimary) {
		this.isPrimary = isPrimary;
	}

	public String getHeader() {
		return this.header;
	}

	public void setHeader(final String header) {
		this.header = header;
	}

	/**
	 * @return the mimeType
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * @param mimeType the mimeType to set
	 */
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}	
	
	/**
	 * @return the fileId
	 */
	public String getFileId() {
		return fileId;
	}

	/**
	 * @param fileId the fileId to set
	 */
	public void setFileId(String fileId) {
		this.fileId = fileId;
	}
	/**
	 * These CTFObject overrides keep no state: setters drop their argument, getVersion gives 0,
	 * the audit getters give null and getDeleted gives false.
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
	 * Returns the fixed string "mime" rather than any stored value.
	 */
	public String getPrefix() {
		return "mime";
	}

}
