package com.galroto.ctf.monitoring.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.group.model.Group;
import com.galroto.ctf.monitoring.model.MonitoringSubscriptionException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;

import java.util.Collection;
import java.util.List;

/**
 * Exceptions to monitoring subscriptions. Each row holds an object key and an event operation,
 * plus an optional user, group and folder. In create, a null user, group or folder key is stored
 * as a null id. The remove-by-list methods run one bulk delete each. Each needs an active
 * transaction, skips entity callbacks and cascades, and leaves entities already loaded in the
 * persistence context unchanged. Single-result finders throw NoSuchObjectException on no match.
 */
public interface MonitoringSubscriptionExceptionRepository extends BaseRepository<MonitoringSubscriptionException> {

	/**
	 * Create a monitoring subscription exception
	 * @param user
	 * @param group
	 * @param folderKey
	 * @param eventOperation
	 * @param objectKey
	 * @return MonitoringSubscriptionException
	 */
	MonitoringSubscriptionException create(UserDO user, Group group, FolderKey folderKey, String eventOperation, String objectKey);

	/**
	 * find MonitoringSubscriptionException using objectKey
	 * @param objectKey
	 * @return Collection<MonitoringSubscriptionException>
	 * @throws NoSuchObjectException
	 */
	Collection<MonitoringSubscriptionException> findByObject(String objectKey) throws NoSuchObjectException;

	/**
	 * find MonitoringSubscriptionException using objectKey and user
	 * @param objectKey
	 * @param user
	 * @return MonitoringSubscriptionException
	 * @throws NoSuchObjectException
	 */
	MonitoringSubscriptionException findByObjectAndUser(String objectKey, String user)
			throws NoSuchObjectException;

	/**
	 * find MonitoringSubscriptionException using group
	 * @param group
	 * @return Collection<MonitoringSubscriptionException>
	 * @throws NoSuchObjectException
	 */
	Collection<MonitoringSubscriptionException> findByGroup(String group) throws NoSuchObjectException;

	/**
	 * find MonitoringSubscriptionException by group and object
	 * @param group
	 * @param objectKey
	 * @return Collection<MonitoringSubscriptionException>
	 * @throws NoSuchObjectException
	 */
	Collection<MonitoringSubscriptionException> findRemovedSubscriptionsByGroupAndObject(String group, String objectKey)
			throws NoSuchObjectException;

	/**
	 * find MonitoringSubscriptionException by group, object and user
	 * @param group
	 * @param objectKey
	 * @param user
	 * @return MonitoringSubscriptionException
	 * @throws NoSuchObjectException
	 */
	MonitoringSubscriptionException findRemovedSubscriptionsByUserAndObject(String group, String objectKey, String user)
			throws NoSuchObjectException;

	/**
	 * Remove the MonitoringSubscriptionException
	 * @param subscription
	 */
	@Override
	void remove(MonitoringSubscriptionException subscription);

	/**
	 * remove subscription exceptions using folder keys and user
	 * @param folderIds
	 * @param user
	 */
	void removeByFolderIdsAndUser(List<String> folderIds, String user);

	/**
	 * remove subscription exceptions using object keys and user
	 * @param objectKeys
	 * @param user
	 */
	void removeByObjectKeysAndUser(List<String> objectKeys, String user);

	/**
	 * remove subscription exceptions using object keys
	 * @param objectKeys
	 */
	void removeByObjectKeys(List<String> objectKeys);

	/**
	 * remove subscription exceptions using folder keys
	 * @param folderIds
	 */
	void removeByFolderIds(List<String> folderIds);
}
