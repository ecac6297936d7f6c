/*
 * Maps one row of the role_user table, which links a Role to a user id and a project id held as
 * plain strings. The named native query finds one such assignment by username, role id and project
 * path, joining the sfuser and project tables to turn the username and path into ids. The version,
 * audit and deleted members that CTFObject requires are stubs: the getters return 0, null or false
 * and the setters do nothing, so none of those values is ever kept.
 */
package com.galroto.ctf.rbac.model;

import com.galroto.ctf.common.CTFObject;
import com.galroto.ctf.core.model.Project;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "role_user")
@NamedNativeQueries(@NamedNativeQuery(
	name = "RoleUser.findByName",
	query = "SELECT ru.* FROM role_user ru, sfuser u, project p "
		+ "WHERE ru.user_id = u.id AND  u.username = :username AND ru.role_id = :roleId AND "
		+ "ru.project_id = p.id AND p.path = :path",
	resultClass = RoleUser.class
))
public class RoleUser extends CTFObject implements Serializable {

	private static final long serialVersionUID = -3837355520547140791L;

	public RoleUser() {
		super();
	}

	@Id
	@NotNull
	@Column(name = "id")
	private String id;

	/**
	 * Only the role is loaded as an entity, through the role_id foreign key; the user and the
	 * project stay as id strings.
	 */
	@ManyToOne
	@JoinColumn(name = "role_id", referencedColumnName = "id")
	private Role role;

	@Column(name = "user_id")
	private String userId;

	@Column(name = "project_id")
	private String projectId;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public int getVersion() {
		return 0;
	}

	@Override
	public void setVersion(int version) {
		return;
	}

	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	/**
	 * Returns the raw user id, not a user object, and setUser likewise stores whatever id string
	 * it is given.
	 */
	public String getUser() {
		return userId;
	}

	public void setUser(String user) {
		this.userId = user;
	}

	public String getProject() {
		return projectId;
	}

	public void setProject(String project) {
		this.projectId = project;
	}

	@Override
	public void setDateLastModified(Date newDateLastModified) {
		return;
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
	public void setLastModifiedBy(String lastModifiedById) {
		return;
	}

	@Override
	public boolean getDeleted() {
		return false;
	}

	@Override
	public void setDeleted(boolean deleted) {
		return;
	}

	/**
	 * Copies only the project's id, so later changes to the Project object are not seen here. A
	 * null project clears the stored id instead of throwing.
	 */
	public void setProjectLocal(Project project) {
        if (project != null) {
            setProject(project.getId());
        }
        else {
            setProject(null);
        }

    }

	public String getPrefix() {
		return null;
	}

}
