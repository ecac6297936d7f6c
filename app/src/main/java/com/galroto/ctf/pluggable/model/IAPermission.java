/*
 * JPA entity mapping one row of ia_permission: a permission string tied to an integrated
 * application, with two text flags for default access and site admin. Its named queries look rows
 * up by application, by permission or by flag, and the flags are compared as strings, not
 * booleans. The version, audit and deletion accessors are inert here, returning zero, null or
 * false, and the id comes from a database sequence.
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
 * The first two queries split an application's rows by the site-admin text flag, so a row whose
 * flag holds some other text, such as 'yes', matches neither, while findAllPermissions returns it.
 * Parameter names differ: the first three queries bind integratedAppId, the last two bind iAppId,
 * and the default-permission query also binds dap.
 */
@Entity
@Table(name = "ia_permission")
@NamedQueries(value = {
		@NamedQuery(name = "IAPermission.findByPluggableComponentId", query = "SELECT p FROM IAPermission p WHERE p.integratedAppId = :integratedAppId  and p.isSiteAdminPermission='false'"),
		@NamedQuery(name = "IAPermission.findAdminPermissionByPluggableComponentId", query = "SELECT p FROM IAPermission p WHERE p.integratedAppId = :integratedAppId  and p.isSiteAdminPermission='true'"),
		@NamedQuery(name = "IAPermission.findByPluggableIdAndPermission", query = "SELECT p from IAPermission p where p.integratedAppId=:integratedAppId and p.permission=:permission"),
		@NamedQuery(name = "IAPermission.findByPlugIdAndDefaultPerm", query = "SELECT p from IAPermission p where p.integratedAppId=:iAppId and p.isDefaultAccessPermission=:dap"),
		@NamedQuery(name = "IAPermission.findAllPermissions", query = "SELECT p FROM IAPermission p WHERE p.integratedAppId = :iAppId") 
		})
public class IAPermission extends CTFObject implements Serializable {

	private static final long serialVersionUID = 1416439292100354134L;

	// The key value is produced by the named custom generator, which is configured to read the
	// ia_permission_key_seq sequence.
	@Id
	@NotNull
	@Column(name = "id", nullable = false)
	@GenericGenerator(name = "IAPERMISSION_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = { @Parameter(name = "sequence", value = "ia_permission_key_seq") })
	@GeneratedValue(generator = "IAPERMISSION_SEQ")
	private String id;

	@Column(name = "integrated_application_id", nullable = false)
	private String integratedAppId;

	@Column(name = "permission", nullable = false)
	private String permission;

	// Stored as text rather than a boolean; findByPlugIdAndDefaultPerm binds it through :dap, so
	// callers pass it in the same string form.
	@Column(name = "is_default_access_permission", nullable = false)
	private String isDefaultAccessPermission;

	// Text flag that the two admin queries compare with the literals 'true' and 'false'.
	@Column(name = "is_site_admin_permission", nullable = false)
	private String isSiteAdminPermission;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	// Accessor name differs from the field: getPlugId and setPlugId expose integratedAppId, and
	// JPQL queries must use the field name integratedAppId.
	public String getPlugId() {
		return integratedAppId;
	}

	public void setPlugId(String integratedAppId) {
		this.integratedAppId = integratedAppId;
	}

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	// Returns the raw is_default_access_permission text, not a parsed boolean.
	public String getDapMappedTo() {
		return isDefaultAccessPermission;
	}

	public void setDapMappedTo(String isDefaultAccessPermission) {
		this.isDefaultAccessPermission = isDefaultAccessPermission;
	}
	
	// Returns the site-admin flag as stored text, so compare it with 'true' rather than treating
	// it as a boolean.
	public String getIsToolAdmin() {
		return isSiteAdminPermission;
	}

	public void setIsToolAdmin(String isSiteAdminPermission) {
		this.isSiteAdminPermission = isSiteAdminPermission;
	}

	// These accessors keep no version, audit or deletion state: setters discard their argument and
	// getters return fixed 0, null or false, so nothing set through them is persisted.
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

	// Fixed type prefix 'perm' for every row; unlike IAPrefixAssociation, the prefix here is a
	// constant, not a column.
	public String getPrefix() {
		return "perm";
	}
	
	
}
