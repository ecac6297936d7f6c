/*
 * Maps one row of role_operation: a single operation name and category on an object type and
 * resource, granted to one Role and optionally placed in one OperationCluster. Both links are
 * many-to-one and are the owning sides of Role.roleOperations and OperationCluster.roleOperation,
 * so the foreign keys are written from here. Its named queries look up an exact grant, list a
 * role's grants either as entities, as names only, or as RoleOperationData projections, and narrow
 * the projection to one cluster name. As in the other link entities, the CTFObject audit, version
 * and delete members are constants.
 */
package com.galroto.ctf.rbac.model;

import com.galroto.ctf.common.CTFObject;
import com.jalvinex.sf.server.types.ObjectType;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table (name="role_operation")
@NamedQueries( {
        // Every column must match, including the cluster entity; JPQL equality with a null
        // parameter matches no row, so a grant whose cluster_id is null cannot be found through
        // this query.
        @NamedQuery (name = "RoleOperation.findByName",
                query = "SELECT ro FROM RoleOperation ro WHERE ro.operationName = :operationName  AND ro.operationCategory = :operationCategory AND ro.objectTypeId = :objectId AND  "
                        + "ro.resourceName = :resourceName AND ro.resourceValue = :resourceValue AND  ro.role.id = :roleId AND ro.operationCluster = :operationCluster"),
        @NamedQuery (name = "RoleOperation.findByRole",
                query = "SELECT ro FROM RoleOperation ro WHERE ro.role.id = :roleId"),
        @NamedQuery (name = "RoleOperation.findEventqOperationsByRole",
            query = " SELECT ro.operationName " +
                    " FROM RoleOperation ro, " +
                    "      IAPermission p, " +
                    "      IntegratedApplication ia " +
                    " WHERE ro.role.id = :roleId " +
                    "   AND ro.operationName = p.permission " +
                    "   AND p.integratedAppId = ia.id " +
                    "   AND ia.name = 'EventQ'"),
        @NamedQuery (name = "RoleOperation.findAllOperations",
            query = " select new com.galroto.ctf.dataobject.rbac.RoleOperationData( " +
                    "        roleOperation.operationName, " +
                    "        roleOperation.operationCategory, " +
                    "        roleOperation.objectTypeId, " +
                    "        roleOperation.resourceName, " +
                    "        roleOperation.resourceValue " +
                    ") from   RoleOperation roleOperation, " +
                    "        Role role " +
                    " where  role.id = roleOperation.role.id and " +
                    "        role.id = :roleId"),
        @NamedQuery (name = "RoleOperation.findOperations",
            query = " select new com.galroto.ctf.dataobject.rbac.RoleOperationData( " +
                    "        roleOperation.operationName, " +
                    "        roleOperation.operationCategory, " +
                    "        roleOperation.objectTypeId, " +
                    "        roleOperation.resourceName, " +
                    "        roleOperation.resourceValue " +
                    ") from   OperationCluster operationCluster, " +
                    "        RoleOperation roleOperation, " +
                    "        Role role " +
                    " where  role.id = roleOperation.role.id and " +
                    "        role.id = :roleId and " +
                    "        roleOperation.operationCluster.id = operationCluster.id and " +
                    "        operationCluster.clusterName = :clusterName"),
})
public class RoleOperation  extends CTFObject implements Serializable {

	private static final long serialVersionUID = 9086436965706145643L;

	// Caller-assigned id; no generator is declared.
	@Id
	@NotNull
    @Column(name="id")
	private String id;

    @ManyToOne
	@JoinColumn(name="role_id", referencedColumnName = "id")
	private Role role;

    @Column(name="operation_name")
    private String operationName;

    @Column(name="operation_category")
    private String operationCategory;

    @Column(name="object_type_id")
    private String objectTypeId;

    @Column(name="resource_name")
    private String resourceName;

    @Column(name="resource_value")
    private String resourceValue;
    
    // Writes the cluster_id column; nothing cascades from an operation to its cluster.
    @ManyToOne
	@JoinColumn(name="cluster_id", referencedColumnName = "id")
    private OperationCluster operationCluster; 
	
	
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

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public String getOperationCategory() {
		return operationCategory;
	}

	public void setOperationCategory(String operationCategory) {
		this.operationCategory = operationCategory;
	}

	public String getObjectTypeId() {
		return objectTypeId;
	}

	public void setObjectTypeId(String objectTypeId) {
		this.objectTypeId = objectTypeId;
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


	public OperationCluster getOperationCluster() {
		return operationCluster;
	}

	public void setOperationCluster(OperationCluster operationCluster) {
		this.operationCluster = operationCluster;
	}
	
	// Resolves objectTypeId through ObjectType.findObjectType on every call; the result is not
	// cached in the entity.
	public ObjectType getObjectType() {
		return ObjectType.findObjectType(this.getObjectTypeId());
	}	
	
    public String getPrefix() {
        return null;
    }
}
