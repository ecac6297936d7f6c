/*
 * Maps one row of mntr_subscription_exception, which records a user id, group id, folder id and
 * object key together with an event operation. Its lookup queries name these rows as removed
 * subscriptions. Select queries filter by object, by object and user, by group, or by group and
 * object. Bulk DELETE queries drop rows by folder ids or by object keys, in each case either for
 * one user or for all users. Only the id is validated as required.
 */
package com.galroto.ctf.monitoring.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "mntr_subscription_exception")
@NamedQueries({
		// findRemovedSubscriptionsByUserAndObject filters on group as well as user, so callers
		// must bind all three of :group, :objectKey and :user. The DELETE queries are bulk
		// operations run through executeUpdate, and these skip the persistence context. Instances
		// of deleted rows that are already loaded therefore stay in memory until the context is
		// cleared or refreshed.
		@NamedQuery(name = "MonitoringSubscriptionException.findByObject", query = "SELECT DISTINCT s FROM MonitoringSubscriptionException s WHERE s.objectKey = :objectKey"),
		@NamedQuery(name = "MonitoringSubscriptionException.findByObjectAndUser", query = "SELECT DISTINCT s FROM MonitoringSubscriptionException s WHERE s.objectKey = :objectKey AND s.userId = :user"),
		@NamedQuery(name = "MonitoringSubscriptionException.findByGroup", query = "SELECT DISTINCT s FROM MonitoringSubscriptionException s WHERE s.groupId = :group"),
		@NamedQuery(name = "MonitoringSubscriptionException.findRemovedSubscriptionsByGroupAndObject", query = "SELECT s FROM MonitoringSubscriptionException s WHERE s.groupId= :group AND s.objectKey= :objectKey"),
		@NamedQuery(name = "MonitoringSubscriptionException.findRemovedSubscriptionsByUserAndObject", query = "SELECT s FROM MonitoringSubscriptionException s WHERE s.groupId= :group AND s.objectKey= :objectKey AND s.userId= :user"),
		@NamedQuery(name = "MonitoringSubscriptionException.removeSubscriptionsByFolderIdsAndUser", query = "DELETE FROM MonitoringSubscriptionException s WHERE s.folderId IN (:folderIds)  AND s.userId= :user "),
		@NamedQuery(name = "MonitoringSubscriptionException.removeSubscriptionsByObjectKeysAndUser", query = "DELETE FROM MonitoringSubscriptionException s WHERE s.objectKey IN (:objectKeys)  AND s.userId= :user "),
		@NamedQuery(name = "MonitoringSubscriptionException.removeSubscriptionsByObjectKeys", query = "DELETE FROM MonitoringSubscriptionException s WHERE s.objectKey IN (:objectKeys)"),
		@NamedQuery(name = "MonitoringSubscriptionException.removeSubscriptionsByFolderIds", query = "DELETE FROM MonitoringSubscriptionException s WHERE s.folderId IN (:folderIds)") })
public class MonitoringSubscriptionException implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@NotNull
	private String id;

	@Column(name = "event_operation")
	private String eventOperation;

	@Column(name = "group_id")
	private String groupId;

	// The folder-id delete queries match on this column. A null folder id never satisfies IN, so
	// such rows are removed only by the object-key deletes.
	@Column(name = "folder_id")
	private String folderId;

	@Column(name = "object_key")
	private String objectKey;

	@Column(name = "user_id")
	private String userId;

	public MonitoringSubscriptionException() {
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEventOperation() {
		return this.eventOperation;
	}

	public void setEventOperation(String eventOperation) {
		this.eventOperation = eventOperation;
	}

	public String getGroupId() {
		return this.groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getObjectKey() {
		return this.objectKey;
	}

	public void setObjectKey(String objectKey) {
		this.objectKey = objectKey;
	}

	public String getUserId() {
		return this.userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}
}
