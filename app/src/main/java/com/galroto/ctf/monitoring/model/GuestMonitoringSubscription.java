/*
 * Maps one row of guest_mntr_subscription, which ties an email address, rather than a user or
 * group id, to an object key and an event operation. Rows are found by object key, by the email,
 * event and object triple, or by that triple limited to status 'A' through the active query.
 * Unlike the group and user subscription entities, it has no deleted flag, last-modified audit
 * columns or version column.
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
@Table(name = "guest_mntr_subscription")
@NamedQueries({
		// The plain triple lookup returns rows of any status, while the active lookup adds status
		// = 'A'. Neither uses DISTINCT, and nothing here makes the triple unique.
		@NamedQuery(name = "GuestMonitoringSubscription.findByObject", query = "SELECT DISTINCT gs FROM GuestMonitoringSubscription gs WHERE gs.objectKey= :objectKey"),
		@NamedQuery(name = "GuestMonitoringSubscription.findSubscriptionByEmailObjectAndEvent", query = "SELECT gs FROM GuestMonitoringSubscription gs WHERE gs.email = :email AND gs.eventOperation = :eventOperation AND gs.objectKey = :objectKey"),
		@NamedQuery(name = "GuestMonitoringSubscription.findActiveSubscriptionByEmailObjectAndEvent", query = "SELECT s FROM GuestMonitoringSubscription s WHERE s.email = :email AND s.eventOperation = :eventOperation AND s.objectKey = :objectKey AND s.status = 'A'") })
public class GuestMonitoringSubscription implements Serializable {

	private static final long serialVersionUID = 1L;

	// With no @Column this key maps to a column named id, and the caller assigns it because no
	// generation strategy is declared.
	@Id
	@NotNull
	private String id;

	@Column(name = "created_by_id")
	private String createdById;

	@Column(name = "date_created")
	@NotNull
	private Date dateCreated;

	// Required; both email-based queries compare it with plain equality against the :email
	// parameter.
	@NotNull
	private String email;

	@Column(name = "event_operation")
	@NotNull
	private String eventOperation;

	@Column(name = "event_target_type")
	private String eventTargetType;

	@Column(name = "object_key")
	@NotNull
	private String objectKey;

	// The active query compares this against the literal 'A'. A row with any other value,
	// including null, is skipped by that query but still returned by the other two.
	private String status;

	@Column(name = "subscription_type")
	@NotNull
	private Integer subscriptionType;

	public GuestMonitoringSubscription() {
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

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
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

}
