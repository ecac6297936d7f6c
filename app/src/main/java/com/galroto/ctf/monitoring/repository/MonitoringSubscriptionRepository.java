package com.galroto.ctf.monitoring.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.monitoring.model.MonitoringSubscription;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ObjectKey;

import java.util.Collection;
import java.util.List;

/**
 * Per-user monitoring subscriptions. The short create overload takes no subscription type and no
 * email notification period; the longer overload sets both. Create takes a UserDO, while the
 * finders take the user as a string. findTeamMonitoringUsers returns users, not subscriptions, and
 * matches on an ancestor path instead of an object key. It and findSubscriptionsByFolderIds
 * declare no checked exception. Note that findSubscriptionByUserObjectAndEvent takes the object
 * key before the event, which is the reverse of the group and guest repositories.
 */
public interface MonitoringSubscriptionRepository extends BaseRepository<MonitoringSubscription> {

    /**
     * Create a monitoring subscription - entity is persisted
     * @param userDO
     * @param eventOperation
     * @param objectKey
     * @param targetType
     * @param createdByUserId
     * @return the DAO entity
     */
    MonitoringSubscription create(UserDO userDO, String eventOperation, ObjectKey objectKey, String targetType, String createdByUserId);


    /**
     * Create a monitoring subscription - entity is persisted
     * @param userDO
     * @param eventOperation
     * @param objectKey
     * @param targetType
     * @param subscriptionType
     * @param emailNotificationPeriod
     * @param createdByUserId
     * @return the DAO entity
     */
    MonitoringSubscription create(UserDO userDO, String eventOperation, ObjectKey objectKey, String targetType,int subscriptionType, String emailNotificationPeriod, String createdByUserId);

	/**
	 * find subscription using user, object and event
	 * @param user
	 * @param objectKey
	 * @param eventOperation
	 * @return MonitoringSubscription
	 * @throws NoSuchObjectException
	 */
	MonitoringSubscription findSubscriptionByUserObjectAndEvent(String user, String eventOperation, String objectKey)
			throws NoSuchObjectException;

	/**
	 * find subscription using userName
	 * @param userName
	 * @return Collection<MonitoringSubscription>
	 * @throws NoSuchObjectException
	 */
	Collection<MonitoringSubscription> findByUser(String userName) throws NoSuchObjectException;

	/**
	 * find users monitoring through a team for the given path and event
	 * @param ancestorPath
	 * @param eventOperation
	 * @return List<User>
	 */
	List<User> findTeamMonitoringUsers(String ancestorPath, String eventOperation);

	/**
	 * find subscriptions using object key
	 * @param objectKey
	 * @return Collection<MonitoringSubscription>
	 * @throws NoSuchObjectException
	 */
	Collection<MonitoringSubscription> findByObject(String objectKey) throws NoSuchObjectException;

	/**
	 * find subscriptions using user and object key
	 * @param user
	 * @param objectKey
	 * @return Collection<MonitoringSubscription>
	 * @throws NoSuchObjectException
	 */
	Collection<MonitoringSubscription> findSubscriptionsByUserAndObject(String user, String objectKey) throws NoSuchObjectException;

    /**
     * Remove the MonitoringSubscription
     * @param subscription
     */
    @Override
    void remove(MonitoringSubscription subscription);

	/**
	 * find subscriptions using folder ids and user
	 * @param folderKeys
	 * @param user
	 * @return Collection<MonitoringSubscription>
	 */
	Collection<MonitoringSubscription> findSubscriptionsByFolderIds(final List<String> folderKeys, String user);
}
