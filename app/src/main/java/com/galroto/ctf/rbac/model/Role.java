/*
 * Maps one row of the role table and is the hub of the role model: it holds the role's own columns
 * and owns cascading collections of RoleOperation, RoleUser and OperationCluster rows plus a
 * one-to-one RoleDefaultUserClass, each mapped by a role field on the other side. Unlike the other
 * entities here, it keeps real version, audit and soft-delete state, and each of its named queries
 * hides rows whose isDeleted flag is set. The project is stored as a plain id string, which
 * setCreatedInProjectLocal derives from a Project object.
 */
package com.galroto.ctf.rbac.model;

import com.galroto.ctf.common.CTFObject;
import com.galroto.ctf.core.model.Project;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

@Entity
@Table(name = "role")
@NamedQueries({
        // Theta join between Role and Project on createdInProject = p.id, so the project is picked
        // by path rather than by id; soft-deleted roles are excluded.
        @NamedQuery(name = "Role.findByQuickRoleUser", query = "SELECT r FROM Role r, Project p WHERE r.quickRoleUserId = :quickRoleUserId AND r.createdInProject = p.id  AND p.path = :path AND r.isDeleted = FALSE"),
        @NamedQuery(name = "Role.findByTitle", query = "SELECT r FROM Role r WHERE r.createdInProject = :createdInProject AND r.title = :title AND r.isDeleted = FALSE"),
        @NamedQuery(name = "Role.findByDefaultUserClass", query = "SELECT r FROM Role r WHERE r.createdInProject = :createdInProject AND r.roleDefaultUserClasses.defaultUserClassId = :defaultUserClassId AND r.isDeleted = FALSE"),
        @NamedQuery(name = "Role.findByProjectId", query = "SELECT r FROM Role r WHERE r.createdInProject = :createdInProject AND r.isDeleted = FALSE")
})
public class Role extends CTFObject implements Serializable {

	private static final long serialVersionUID = 4691773497811139826L;

	// The only id in this package that is generated: the named generator class makes it, with
	// role_key_seq as its sequence parameter, instead of the caller setting it.
	@Id
    @GenericGenerator(
            name="ROLE_SEQ",
            strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator",
            parameters = { @Parameter(name = "sequence", value = "role_key_seq") }
    )
    @GeneratedValue(generator = "ROLE_SEQ")
    @NotNull
    private String id;

    @Column(name = "title")
    private String title;

    // A plain column with no @Version annotation, so JPA does no optimistic-lock checks on it;
    // whatever setVersion stores is written as is.
    @Column(name = "version")
    private int version;

    @Column(name = "date_created")
	private Date dateCreated;

    @Column(name = "date_last_modified")
	private Date dateLastModified;

    @Column(name = "created_by_id")
    private String createdById;

    @Column(name = "last_modified_by_id")
    private String lastModifiedById;

    // Soft-delete flag; setDeleted(true) keeps the row but hides it from all four named queries.
    @Column(name = "is_deleted")
    private boolean isDeleted;

    @Column(name = "description")
    private String description;

    @Column(name = "status")
    private String status;

    // Project id held as a string rather than an association, so JPA makes no join or cascade to
    // Project for it.
    @Column(name = "created_in_project")
    private String createdInProject;

    // Exposed through getQuickRoleUser/setQuickRoleUser, but JPQL must use the field name
    // quickRoleUserId, as findByQuickRoleUser does.
    @Column(name = "quick_role_user_id")
    private String quickRoleUserId;

    @Column(name = "block_recurse")
    private boolean blockRecurse;

    @Column(name = "type")
    private String type;
    
    @Column(name = "requestable")
    private boolean requestable;

	// Inverse side: the role_id column lives in role_default_user and is written from
	// RoleDefaultUserClass.role.
	@OneToOne(mappedBy = "role", cascade = CascadeType.ALL)
	private RoleDefaultUserClass roleDefaultUserClasses;

    @OneToMany(mappedBy = "role", cascade = CascadeType.ALL)
	private Collection<RoleOperation> roleOperations;

	// orphanRemoval means that dropping a RoleUser from this collection deletes its row on flush;
	// for roleOperations and operationClusters, removal from the collection alone deletes nothing.
	@OneToMany(mappedBy = "role",cascade=CascadeType.ALL, orphanRemoval=true)
	private Collection<RoleUser> roleUsers;

    // Removing a role cascades to its clusters, and each cluster's own CascadeType.ALL then
    // reaches the operations in its collection.
    @OneToMany(mappedBy = "role", cascade = CascadeType.ALL )
    private Collection<OperationCluster> operationClusters;

    @Override
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int getVersion() {
        return this.version;
    }

    @Override
    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public Date getDateCreated() {
        return this.dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public Date getDateLastModified() {
        return this.dateLastModified;
    }

    @Override
    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    @Override
    public String getCreatedBy() {
        return this.createdById;
    }

    // Named setCreatedBy to pair with the inherited getCreatedBy, but it writes the created_by_id
    // column.
    public void setCreatedBy(String createdById) {
        this.createdById = createdById;
    }

    @Override
    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCreatedInProject() {
        return this.createdInProject;
    }

    public void setCreatedInProject(String createdInProject) {
        this.createdInProject = createdInProject;
    }

    public String getQuickRoleUser() {
        return this.quickRoleUserId;
    }

    public void setQuickRoleUser(String quickRoleUserId) {
        this.quickRoleUserId = quickRoleUserId;
    }

    public boolean getBlockRecurse() {
        return this.blockRecurse;
    }

    public void setBlockRecurse(boolean blockRecurse) {
        this.blockRecurse = blockRecurse;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getRequestable() {
        return this.requestable;
    }

    public void setRequestable(boolean requestable) {
        this.requestable = requestable;
    }

    @Override
    public void setLastModifiedBy(String userId) {
        this.lastModifiedById = userId;
    }

    @Override
    public String getLastModifiedBy() {
        return this.lastModifiedById;
    }

    @Override
    public boolean getDeleted() {
        return this.isDeleted;
    }

    // Stores only the project's id, e.g. a Project whose getId() is "p1" makes createdInProject
    // "p1"; a null project clears the field to null instead of throwing.
    public void setCreatedInProjectLocal(Project createdInProject) {
        if (createdInProject != null) {
            this.setCreatedInProject(createdInProject.getId());
        } else {
            this.setCreatedInProject(null);
        }
    }

	public Collection<RoleOperation> getRoleOperations() {
		return roleOperations;
	}

	public void setRoleOperations(Collection<RoleOperation> roleOperations) {
		this.roleOperations = roleOperations;
	}

	public Collection<RoleUser> getRoleUsers() {
		return roleUsers;
	}


	public void setRoleUsers(Collection<RoleUser> roleUsers) {
		this.roleUsers = roleUsers;
	}
	
	public RoleDefaultUserClass getRoleDefaultUserClasses() {
		return roleDefaultUserClasses;
	}

	public void setRoleDefaultUserClasses(RoleDefaultUserClass roleDefaultUserClasses) {
		this.roleDefaultUserClasses = roleDefaultUserClasses;
	}

	public Collection<OperationCluster> getOperationClusters() {
		return operationClusters;
	}

	public void setOperationClusters(Collection<OperationCluster> operationClusters) {
		this.operationClusters = operationClusters;
	}

    // Returns the fixed text "role"; every other entity in this package returns null here.
    public String getPrefix() {
        return "role";
    }
	
}
