/*
 * JPA entity for ia_prefix_association, linking a prefix string to an IAProjectAssociation id held
 * in the prpl_id column. Its id has no generator, so it must be assigned before persisting.
 * getPrefix returns the stored column value rather than a fixed type prefix, and the audit,
 * version and deletion accessors store nothing.
 */
package com.galroto.ctf.pluggable.model;

import com.galroto.ctf.common.CTFObject;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * The second query matches the prefix exactly, case included, while IAProjectAssociation's prefix
 * lookups compare both sides in lower case.
 */
@Entity
@Table(name = "ia_prefix_association")
@NamedQueries(value = {
		@NamedQuery(name = "IAPrefixAssociation.findAllPluggablePrefixAssociationComponentforIntegration", query = "SELECT e FROM IAPrefixAssociation e WHERE e.linkedPluggableId = :linkedPluggableId"),
		@NamedQuery(name = "IAPrefixAssociation.findByPluggablePrefixAssociationComponent", query = "SELECT e FROM IAPrefixAssociation e WHERE e.linkedPluggableId = :linkedPluggableId and e.prefix = :prefix") })
public class IAPrefixAssociation extends CTFObject implements Serializable {

	private static final long serialVersionUID = 943965110326992999L;

	// No @GeneratedValue here, so setId must be called before persist.
	@Id
	@NotNull
	@Column(name = "id", nullable = false)
	private String id;

	// Holds an IAProjectAssociation id; that entity's prefix queries join on c.id =
	// p.linkedPluggableId.
	@Column(name = "prpl_id", nullable = false)
	private String linkedPluggableId;

	@Column(name = "prefix", nullable = false)
	private String prefix;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLinkedPluggableId() {
		return linkedPluggableId;
	}

	public void setLinkedPluggableId(String linkedPluggableId) {
		this.linkedPluggableId = linkedPluggableId;
	}

	// Returns the persisted prefix, so for this entity getPrefix varies from row to row.
	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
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

}
