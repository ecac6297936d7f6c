package com.galroto.ctf.monitoring.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.monitoring.model.GroupMonitoringSubscription;
import com.jalvinex.sf.server.types.ObjectKey;

import java.util.Collection;

/**
 * Stores subscriptions through which a whole group monitors an object for one event operation.
 * Object keys are passed to the finders as strings. In the implementation, the collection finders
 * give an empty collection when nothing matches. Only the single-result finder throws
 * NoSuchObjectException on no match.
 */
public interface GroupMonitoringSubscriptionRepository extends BaseRepository<GroupMonitoringSubscription> {

    /**
     * Create a monitoring subscription - entity is persisted
     * @param group
     * @param eventOperation
     * @param objectKey
     * @param targetType
     * @param subscriptionType
     * @param createdByUserId
     * @return the DAO entity
     */
    GroupMonitoringSubscription create(String group, String eventOperation, ObjectKey objectKey, String targetType, int subscriptionType, String createdByUserId);

	/**
	 * find group subscriptions using object key
	 * @param objectKey
	 * @return Collection<GroupMonitoringSubscription>
	 * @throws NoSuchObjectException
	 */
	Collection<GroupMonitoringSubscription> findByObject(String objectKey) throws NoSuchObjectException;

	/**
	 * find group subscriptions using group id
	 * @param group
	 * @return Collection<GroupMonitoringSubscription>
	 * @throws NoSuchObjectException
	 */
	Collection<GroupMonitoringSubscription> findByGroup(String group) throws NoSuchObjectException;

	/**
	 * find subscription using group, object and event
	 * @param group
	 * @param eventOperation
	 * @param objectKey
	 * @return GroupMonitoringSubscription
	 * @throws NoSuchObjectException
	 */
	GroupMonitoringSubscription findSubscriptionByGroupObjectAndEvent(String group,
			String eventOperation, String objectKey) throws NoSuchObjectException;

    /**
     * Remove the GroupMonitoringSubscription
     * @param subscription
     */
    @Override
    void remove(GroupMonitoringSubscription subscription);
}
