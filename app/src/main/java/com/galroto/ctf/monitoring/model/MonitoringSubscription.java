/*
 * Maps one row of mntr_subscription, which ties a user id to an object key and an event operation.
 * It overrides the id, audit, deleted-flag and version accessors of its CTFObject supertype. Named
 * queries find rows by user, by object, by user and object, by the full user, event and object
 * triple, or by a set of folder ids for one user. One further query returns the active users who
 * monitor a given team.
 */
package com.galroto.ctf.monitoring.model;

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

@Entity
@Table(name = "mntr_subscription")
@NamedQueries({
		// The team query joins team, user, project and subscription through WHERE conditions only.
		// It returns users whose subscription has status 'A' and whose object key is the selected
		// team id, provided the user status is 'Active', the project matches and is not deleted,
		// and the team belongs to that project and is not deleted. It has no DISTINCT, so a user
		// with two such rows for the team, say for two event operations, appears twice. The folder
		// query matches the folder ids against objectKey.
		@NamedQuery(name = "MonitoringSubscription.findSubscriptionByUserObjectAndEvent", query = "SELECT s FROM MonitoringSubscription s WHERE s.userId = :user AND s.eventOperation =  :eventOperation AND s.objectKey = :objectKey"),
		@NamedQuery(name = "MonitoringSubscription.findByUser", query = "SELECT DISTINCT s FROM MonitoringSubscription s WHERE s.userId= :user"),
		@NamedQuery(name = "MonitoringSubscription.findByObject", query = "SELECT DISTINCT s FROM MonitoringSubscription s WHERE s.objectKey = :objectKey"),
		@NamedQuery(name = "MonitoringSubscription.findSubscriptionsByUserAndObject", query = "SELECT s FROM MonitoringSubscription s WHERE s.userId = :user AND  s.objectKey = :objectKey"),
		@NamedQuery(name = "MonitoringSubscription.findTeamMonitoringUsers", query = "select u  from  JPATeam t,"
				+ "       JPAUser u, Project p,"
                + "       MonitoringSubscription ms " 
				+ " where ms.userId = u.id "
				+ "        and t.projectId = p.id "
				+ "        and ms.objectKey = t.id "
				+ "        and ms.status = 'A' "
				+ "        and u.status = 'Active' "
				+ "        and p.id = :selectedProjectId "
				+ "        and p.deleted = false "
				+ "        and t.isDeleted = false "
				+ "        and t.id = :selectedTeamId "),
       @NamedQuery(name = "MonitoringSubscription.findSubscriptionsByFolderIds", query = "SELECT s FROM MonitoringSubscription s WHERE s.objectKey IN (:folderIds) AND s.userId = :userId ") 
})
public class MonitoringSubscription extends CTFObject implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@NotNull
	private String id;

	@Column(name = "created_by_id")
	private String createdBy;

	@Column(name = "date_created")
	@NotNull
	private Date dateCreated;

	@Column(name = "date_last_modified")
	@NotNull
	private Date dateLastModified;

	@Column(name = "event_operation")
	private String eventOperation;

	@Column(name = "event_target_type")
	private String eventTargetType;

	// Primitive, so a new instance starts as false. Both setDeleted and setIsDeleted write this
	// field.
	@Column(name = "is_deleted")
	private boolean deleted;

	@Column(name = "last_modified_by_id")
	private String lastModifiedBy;

	@Column(name = "object_key")
	private String objectKey;

	private String status;

	// A primitive int, so @NotNull can never reject it, and an unset value persists as 0.
	@Column(name = "subscription_type")
	@NotNull
	private int subscriptionType;

	@Column(name = "user_id")
	private String userId;

	// Also defaults to 0. Without @Version it is a plain column that callers maintain, not an
	// optimistic lock.
	@NotNull
	private int version;

	public MonitoringSubscription() {
	}

	@Override
	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getCreatedBy() {
		return this.createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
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

	public String getEventOperation() {
		return this.eventOperation;
	}

	public void setEventOperation(String eventOperation) {
		this.eventOperation = eventOperation;
	}

	public String getEventTargetType() {
		return this.eventTargetType;
	}

	public void setEventTargetType(String eventTargetType) {
		this.eventTargetType = eventTargetType;
	}

	@Override
	public boolean getDeleted() {
		return this.deleted;
	}

	@Override
	public void setDeleted(boolean isDeleted) {
		this.deleted = isDeleted;
	}

	// Has the same effect as setDeleted, writing the single deleted field.
	public void setIsDeleted(boolean isDeleted) {
		this.deleted = isDeleted;
	}

	@Override
	public String getLastModifiedBy() {
		return this.lastModifiedBy;
	}

	@Override
	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public String getObjectKey() {
		return this.objectKey;
	}

	public void setObjectKey(String objectKey) {
		this.objectKey = objectKey;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getSubscriptionType() {
		return this.subscriptionType;
	}

	public void setSubscriptionType(int subscriptionType) {
		this.subscriptionType = subscriptionType;
	}

	public String getUserId() {
		return this.userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public int getVersion() {
		return this.version;
	}

	@Override
	public void setVersion(int version) {
		this.version = version;
	}

	// Returns the same constant for every instance, whatever the field values.
	public String getPrefix() {
		return "mnsb";
	}

}
