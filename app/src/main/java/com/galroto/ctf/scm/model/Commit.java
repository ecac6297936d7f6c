/*
 * Maps a row of table scm_commit to an entity that holds only a generated string id and a commit
 * message. The audit members inherited from CTFObject are fixed stubs, so nothing beyond those two
 * values is stored: version reads 0, dates and user names read null, deleted reads false, and
 * every audit setter discards its argument.
 */
package com.galroto.ctf.scm.model;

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
@Table(name = "scm_commit")
public class Commit extends CTFObject implements Serializable {

	private static final long serialVersionUID = -4668105961925663045L;
	/**
	 * The provider assigns the id on persist through the COMMIT_SEQ generator, which is configured
	 * with the scm_commit_key_seq sequence, so callers do not set it before saving.
	 */
	@Id
	@GenericGenerator(name = "COMMIT_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = @Parameter(name = "sequence", value = "scm_commit_key_seq"))
	@GeneratedValue(generator = "COMMIT_SEQ")
	@NotNull
	private String id;

	@Column(name = "commit_message")
	private String commitMessage;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getCommitMessage() {
		return commitMessage;
	}

	public void setCommitMessage(String commitMessage) {
		this.commitMessage = commitMessage;
	}
	
	public int getVersion() {
		return 0;
	}

	public void setVersion(int version) {
	}

	public void setDateLastModified(Date modified) {
	}

	public void setLastModifiedBy(String userId) {
	}

	public Date getDateCreated() {
		return null;
	}

	public Date getDateLastModified() {
		return null;
	}

	public String getCreatedBy() {
		return null;
	}

	public String getLastModifiedBy() {
		return null;
	}

	public boolean getDeleted() {
		return false;
	}

	public void setDeleted(boolean isDeleted) {
	}
	
	public String getPrefix() {
		return "cmmt";
	}
}
