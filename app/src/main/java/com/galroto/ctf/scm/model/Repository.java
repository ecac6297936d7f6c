/*
 * Maps a row of scm_repository to an entity with a generated string id, an external system id, a
 * repository path and three boolean settings. The id is shared with a Folder row: both named
 * queries join on repository id equal to folder id and skip folders marked deleted, so neither
 * query finds a repository whose folder is deleted.
 */
package com.galroto.ctf.scm.model;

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
@Table(name = "scm_repository")
@NamedQueries({
		// Returns the repository with the given system id and path only when the Folder that
		// shares its id is not deleted; the result is the Repository entity, not the folder.
		@NamedQuery(name = "Repository.findBySystemIdAndRepositoryPath", query = "SELECT repo FROM Repository repo, Folder f WHERE repo.systemId = :systemId AND repo.repositoryPath = :repositoryPath AND repo.id = f.id AND f.deleted = FALSE"),
		@NamedQuery(name = "Repository.findFolderPathFromRepositoryDirectory", query = "SELECT project.path, folder.path FROM Folder folder, Project project, Repository scm_repository"
				+ " WHERE scm_repository.id = folder.id"
				+ " AND folder.project.id = project.id"
				+ " AND folder.deleted = false"
				+ " AND scm_repository.systemId = :systemId AND scm_repository.repositoryPath = :repositoryPath") })
public class Repository extends CTFObject implements Serializable {

	private static final long serialVersionUID = -6402931064206492892L;

	// Generated on persist by REPOSITORY_SEQ from the scm_repository_key_seq sequence, and mapped
	// to a non-null id column.
	@Id
	@NotNull
	@GenericGenerator(name = "REPOSITORY_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = @Parameter(name = "sequence", value = "scm_repository_key_seq"))
	@GeneratedValue(generator = "REPOSITORY_SEQ")
	@Column(name = "id", nullable = false)
	private String id;

	@Column(name = "system_id")
	private String systemId;

	@Column(name = "repository_path")
	private String repositoryPath;

	@Column(name = "id_required_on_commit")
	private boolean idRequiredOnCommit;

	@Column(name = "hide_monitoring_details")
	private boolean hideMonitoringDetails;
	
	@Column(name = "search_enabled")
	private boolean searchEnabled;

	/** {@inheritDoc} */
	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getRepositoryPath() {
		return repositoryPath;
	}

	public void setRepositoryPath(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	public boolean getIdRequiredOnCommit() {
		return idRequiredOnCommit;
	}

	public void setIdRequiredOnCommit(boolean idRequiredOnCommit) {
		this.idRequiredOnCommit = idRequiredOnCommit;
	}

	public boolean getHideMonitoringDetails() {
		return hideMonitoringDetails;
	}

	public void setHideMonitoringDetails(boolean hideMonitoringDetails) {
		this.hideMonitoringDetails = hideMonitoringDetails;
	}

	public boolean getSearchEnabled() {
		return searchEnabled;
	}

	public void setSearchEnabled(boolean searchEnabled) {
		this.searchEnabled = searchEnabled;
	}
	
	// Audit stubs: version is always 0, dates and user names are null, and deleted is false, so
	// the entity always reports itself as not deleted. Each of these setters ignores its argument.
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
		return "reps";
	}

}
