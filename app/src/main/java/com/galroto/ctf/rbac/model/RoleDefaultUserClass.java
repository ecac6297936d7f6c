/*
 * Maps one row of role_default_user, linking one Role to a default user class number within a
 * project given by its id string. Its one named query finds the link by class number, role id and
 * project id. The CTFObject audit, version and delete members are constants: setters ignore their
 * input and getters return 0, null or false.
 */
package com.galroto.ctf.rbac.model;

import com.galroto.ctf.common.CTFObject;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table (name="role_default_user")
@NamedQueries( {
    // ru.role.id is reached through the association, while the :project parameter is compared with
    // the projectId field.
    @NamedQuery(name="RoleDefaultUserClass.findByName",
            query="SELECT ru FROM RoleDefaultUserClass ru WHERE ru.defaultUserClassId = :classId AND "
                    + " ru.role.id = :roleId AND ru.projectId = :project")
})
public class RoleDefaultUserClass extends CTFObject implements Serializable {

	private static final long serialVersionUID = -5153753770766606987L;

	// Caller-assigned id; no generator is declared, so setId must run before persisting.
	@Id
	@NotNull
    @Column(name = "id")
	private String id;

	// Owning side of Role.roleDefaultUserClasses. Only PERSIST cascades: persisting a new link
	// also persists a new Role, but merge and remove do not reach the Role.
	@OneToOne(cascade = CascadeType.PERSIST)
	@JoinColumn(name="role_id", referencedColumnName="id")
	private Role role;

	// Primitive int, so it can never be null; Role.findByDefaultUserClass compares against this
	// value.
	@Column(name="default_user_class_id")
	private int defaultUserClassId;

	// Exposed as getProject/setProject, but JPQL must use the field name projectId.
	@Column(name="project_id")
	private String projectId;

    @Override
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Role getRole() {
		return this.role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	public int getDefaultUserClassId() {
		return this.defaultUserClassId;
	}

	public void setDefaultUserClassId(int defaultUserClassId) {
		this.defaultUserClassId = defaultUserClassId;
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

    public String getPrefix() {
        return null;
    }

}
