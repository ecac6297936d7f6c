/*
 * JPA entity for ia_project_association, pairing a project id with an integrated application id
 * under a sequence-generated key. Its named queries find associations by project and application,
 * by prefix through a join with IAPrefixAssociation on linkedPluggableId, or by application while
 * joining Project to skip deleted projects. The version, audit and deletion accessors hold no
 * state, and getPrefix always returns 'prpl'.
 */
package com.galroto.ctf.pluggable.model;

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

/**
 * findByProjectPluggableComponentPrefix compares prefixes exactly while the next two lower-case
 * both sides, so a stored 'ABC' is found by those two for 'abc' but not by the exact query. Of the
 * two Project joins, the first also requires p.path to start with 'projects.', so 'projects.alpha'
 * passes and any other path is dropped; both exclude deleted projects. Parameter names vary:
 * lower-case projectid and pluggableid in the first query, projectId and iaId elsewhere.
 */
@Entity
@Table(name = "ia_project_association")
@NamedQueries(value={
		@NamedQuery(name = "IAProjectAssociation.findByLinkPluggableComponent", query = "SELECT c FROM IAProjectAssociation c WHERE c.projectId = :projectid AND c.integratedApplicationId = :pluggableid"),
		@NamedQuery(name = "IAProjectAssociation.findByProjectPluggableComponentPrefix", query = "SELECT c FROM IAProjectAssociation c, IAPrefixAssociation p  WHERE c.id = p.linkedPluggableId and p.prefix = :prefix"),
		@NamedQuery(name = "IAProjectAssociation.findByLinkPluggableComponentPrefix", query = "SELECT c FROM IAProjectAssociation c, IAPrefixAssociation p  WHERE c.id = p.linkedPluggableId and LOWER(p.prefix) = LOWER(:prefix)"),
		@NamedQuery(name = "IAProjectAssociation.findByLinkPluggableComponentPrefixAndProject", query = "SELECT c FROM IAProjectAssociation c, IAPrefixAssociation p  WHERE c.id = p.linkedPluggableId and LOWER(p.prefix) = LOWER(:prefix) and c.projectId = :projectId"),
		@NamedQuery(name = "IAProjectAssociation.findByPluggableComponentLinkProject", query = "SELECT c FROM IAProjectAssociation c WHERE c.projectId = :projectId"),
		@NamedQuery(name = "IAProjectAssociation.findByProjectsPluggableComponentId", query = "SELECT c FROM  IAProjectAssociation c, Project p WHERE c.projectId = p.id  and c.integratedApplicationId = :iaId and p.deleted = FALSE and p.path LIKE 'projects.%'"),
		@NamedQuery(name = "IAProjectAssociation.findAllProjectsByPluggableComponentId", query = "SELECT c FROM IAProjectAssociation c, Project p WHERE c.projectId = p.id  and c.integratedApplicationId = :iaId and p.deleted = FALSE")
})
public class IAProjectAssociation extends CTFObject implements Serializable {

	private static final long serialVersionUID = -680099353273502853L;

	// The key is drawn from ia_project_association_key_seq through the custom string generator;
	// IAPrefixAssociation rows refer to it as linkedPluggableId.
	@Id
	@NotNull
	@Column(name = "id", nullable = false)
	@GenericGenerator(name = "IAPROJASSOCIATION_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = { @Parameter(name = "sequence", value = "ia_project_association_key_seq") })
	@GeneratedValue(generator = "IAPROJASSOCIATION_SEQ")
	private String id;

	// The mapped field is projectId, which JPQL uses, though its accessors are named getProject
	// and setProject.
	@Column(name = "project_id", nullable = false)
	private String projectId;

	// Likewise exposed as getPluggableId and setPluggableId, while queries refer to
	// integratedApplicationId.
	@Column(name = "integrated_application_id", nullable = false)
	private String integratedApplicationId;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProject() {
		return projectId;
	}

	public void setProject(String projectId) {
		this.projectId = projectId;
	}

	public String getPluggableId() {
		return integratedApplicationId;
	}

	public void setPluggableId(String integratedApplicationId) {
		this.integratedApplicationId = integratedApplicationId;
	}

	// Version and audit accessors are inert: setters ignore their input and getters return 0, null
	// or false.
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

	// Constant 'prpl', the same text as the prpl_id column name in IAPrefixAssociation.
	public String getPrefix() {
		return "prpl";
	}

}
