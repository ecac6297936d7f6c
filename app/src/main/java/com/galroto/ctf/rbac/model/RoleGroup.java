/*
 * Maps one row of role_group, which links a role, a group and a project only by their id strings,
 * with no JPA associations, so nothing joins or cascades across them. The two named queries find a
 * link by all three ids or list every link for a role. The setGroupLocal and setProjectLocal
 * helpers take entity objects and store only their ids. The CTFObject audit, version and delete
 * members are constants: setters ignore their input and getters return 0, null or false.
 */
package com.galroto.ctf.rbac.model;

import com.galroto.ctf.common.CTFObject;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.group.model.Group;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table (name="role_group")
@NamedQueries( {
    // The parameter names differ from the field names: :group binds groupId, :role binds roleId
    // and :project binds projectId.
    @NamedQuery(name="RoleGroup.findByGroupId",
            query="SELECT rg FROM RoleGroup rg WHERE rg.groupId = :group AND rg.roleId = :role  AND rg.projectId = :project"),
    @NamedQuery(name="RoleGroup.findRoleGroups",
            query="SELECT rg FROM RoleGroup rg where rg.roleId = :role")
    })
public class RoleGroup  extends CTFObject implements Serializable {

	private static final long serialVersionUID = 4727620061260749292L;
	
	// Caller-assigned id; there is no generator, so it must be set before persisting.
	@Id
	@NotNull
    @Column(name="id")
	private String id;
	
	// Plain id string, so deleting a Role through JPA does not cascade to these rows.
	@Column(name="role_id")
	private String roleId;
	
	@Column(name="group_id")
	private String groupId;
	
	@Column(name="project_id")
	private String projectId;

    @Override
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRoleId() {
        return this.roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getGroup() {
        return this.groupId;
    }

    public void setGroup(String groupId) {
        this.groupId = groupId;
    }

    public String getProject() {
        return this.projectId;
    }

    public void setProject(String projectId) {
        this.projectId = projectId;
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
	
    // Copies only group.getId(); a null group sets groupId to null instead of throwing.
    public void setGroupLocal(Group group) {
        if (group != null) {
            this.setGroup(group.getId());
        } else {
            this.setGroup(null);
        }
    }

	// Same pattern for the project: its id is stored, and null clears the field.
	public void setProjectLocal(Project project) {
        if (project != null) {
            this.setProject(project.getId());
        } else {
            this.setProject(null);
        }
    }

    public String getPrefix() {
        return null;
    }
    
}
