/*
 * Maps one row of the operation_cluster table: a cluster name tied to one Role and one resource
 * name/value pair, which groups RoleOperation rows through their operationCluster field. The three
 * named queries find clusters by name alone, by the full role, name and resource tuple, or by role
 * and resource value. The audit, version and soft-delete members required by CTFObject are
 * constants: each setter drops its argument and each getter returns 0, null or false, so none of
 * that state is kept for clusters.
 */
package com.galroto.ctf.rbac.model;

import com.galroto.ctf.common.CTFObject;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table (name="operation_cluster")
@NamedQueries( {
	// findDefaultByName filters on clusterName only, so it yields one row for every role that has
	// a cluster with that name.
	@NamedQuery(name="OperationCluster.findDefaultByName", 
			query="SELECT ro FROM OperationCluster ro WHERE ro.clusterName = :clusterName"),
	@NamedQuery(name="OperationCluster.findByCluster", 
			query="SELECT ro FROM OperationCluster ro WHERE ro.role = :role AND ro.clusterName = :clusterName AND ro.resourceName = :resourceName AND ro.resourceValue = :resourceValue"),
	@NamedQuery(name="OperationCluster.findByRoleAndResourceValue", 
			query="SELECT ro FROM OperationCluster ro WHERE ro.role = :role AND ro.resourceValue = :resourceValue")
	})
public class OperationCluster extends CTFObject implements Serializable {

	private static final long serialVersionUID = -522694081137583526L;

	// No generator is declared, so the id must be set with setId before persisting; both @NotNull
	// and nullable=false reject a null id.
	@Id
	@NotNull
    @Column(name="id", nullable=false)
	private String id;
	
	// Owning side of Role.operationClusters: the role_id column is written from this field, not
	// from the Role's collection.
	@ManyToOne
	@JoinColumn(name="role_id", referencedColumnName = "id")
	private Role role;
	
	@Column(name="cluster_name")
	private String clusterName;
	
	@Column(name="resource_name")
	private String resourceName;
	
	@Column(name="resource_value")
	private String resourceValue;
	
	// Inverse side of RoleOperation.operationCluster, so adding an operation here does not set its
	// cluster_id. CascadeType.ALL carries persist, merge and remove of the cluster on to the
	// operations in this collection.
	@OneToMany(mappedBy="operationCluster", cascade=CascadeType.ALL )
	private Collection<RoleOperation> roleOperation;


	@Override
	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}
	
	public String getResourceValue() {
		return resourceValue;
	}

	public void setResourceValue(String resourceValue) {
		this.resourceValue = resourceValue;
	}
	
	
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

	public Collection<RoleOperation> getRoleOperation() {
		return roleOperation;
	}

	public void setRoleOperation(Collection<RoleOperation> roleOperation) {
		this.roleOperation = roleOperation;
	}
	
	// Returns null, whereas Role returns a fixed prefix.
	public String getPrefix() {
		return null;
	}
}
