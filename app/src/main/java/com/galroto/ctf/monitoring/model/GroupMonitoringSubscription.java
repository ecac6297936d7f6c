/*
 * Maps one row of group_mntr_subscription, which links a group id to an object key and an event
 * operation and records who created and last changed it and when. Callers find rows through the
 * three named queries below: by object, by group, or by the exact group, event and object triple.
 * They fill the entity through its plain setters before persisting. Several boxed fields carry
 * @NotNull, so bean validation on persist rejects an instance until those fields are set.
 */
package com.galroto.ctf.monitoring.model;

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
@Table(name = "group_mntr_subscription")
@NamedQueries({
		// The two DISTINCT queries return every row for an object key or group id with no filter
		// on isDeleted or status. The triple lookup has no DISTINCT, and nothing here makes the
		// triple unique, so it can match more than one row.
		@NamedQuery(name = "GroupMonitoringSubscription.findByObject", query = "SELECT DISTINCT gs FROM GroupMonitoringSubscription gs WHERE gs.objectKey= :objectKey"),
		@NamedQuery(name = "GroupMonitoringSubscription.findByGroup", query = "SELECT DISTINCT gs FROM GroupMonitoringSubscription gs WHERE gs.groupId= :group"),
		@NamedQuery(name = "GroupMonitoringSubscription.findSubscriptionByGroupObjectAndEvent", query = "SELECT s FROM GroupMonitoringSubscription s WHERE s.groupId = :group AND s.eventOperation = :eventOperation AND s.objectKey = :objectKey") })
public class GroupMonitoringSubscription implements Serializable {

	private static final long serialVersionUID = 1L;

	// A caller-assigned string key, since no generation strategy is declared.
	@Id
	@Column(name = "id")
	@NotNull
	private String id;

	@Column(name = "created_by_id")
	private String createdById;

	@Column(name = "date_created")
	private Date dateCreated;

	// Unlike dateCreated this column is required, so it must be set on every new instance before
	// persist.
	@Column(name = "date_last_modified")
	@NotNull
	private Date dateLastModified;

	@Column(name = "event_operation")
	private String eventOperation;

	@Column(name = "event_target_type")
	private String eventTargetType;

	@Column(name = "group_id")
	private String groupId;

	// Boxed and required: a fresh instance holds null here, not false, and fails validation until
	// it is set.
	@Column(name = "is_deleted")
	@NotNull
	private Boolean isDeleted;

	@Column(name = "last_modified_by_id")
	private String lastModifiedById;

	@Column(name = "object_key")
	private String objectKey;

	// With no @Column this maps to a column named status by JPA default naming, and the code here
	// places no constraint on its value.
	private String status;

	// Boxed and required, so a new instance holds null and must be given a value before persist.
	@Column(name = "subscription_type")
	@NotNull
	private Integer subscriptionType;

	// A required plain integer with no @Version, so the provider neither increments nor checks it
	// and callers set it themselves.
	@NotNull
	private Integer version;

	public GroupMonitoringSubscription() {
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCreatedById() {
		return this.createdById;
	}

	public void setCreatedById(String createdById) {
		this.createdById = createdById;
	}

	public Date getDateCreated() {
		return this.dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Date getDateLastModified() {
		return this.dateLastModified;
	}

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

	public String getGroupId() {
		return this.groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public Boolean getIsDeleted() {
		return this.isDeleted;
	}

	public void setIsDeleted(Boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public String getLastModifiedById() {
		return this.lastModifiedById;
	}

	public void setLastModifiedById(String lastModifiedById) {
		this.lastModifiedById = lastModifiedById;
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

	public Integer getSubscriptionType() {
		return this.subscriptionType;
	}

	public void setSubscriptionType(Integer subscriptionType) {
		this.subscriptionType = subscriptionType;
	}

	public Integer getVersion() {
		return this.version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

}
