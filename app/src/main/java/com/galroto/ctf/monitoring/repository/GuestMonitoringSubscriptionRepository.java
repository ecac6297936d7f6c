package com.galroto.ctf.monitoring.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.monitoring.model.GuestMonitoringSubscription;
import com.jalvinex.sf.server.types.ObjectKey;

import java.util.Collection;

/**
 * Subscriptions for guests, who are known only by email address and carry a status. The
 * implementation calls toString on the object key in create, so that key must not be null.
 * Collection finders give an empty collection on no match. The single-result finders throw
 * NoSuchObjectException when nothing matches, and a NonUniqueResultException when more than one
 * row matches.
 */
public interface GuestMonitoringSubscriptionRepository extends BaseRepository<GuestMonitoringSubscription> {

	/**
     * Create a monitoring subscription - entity is persisted
     * @param email
     * @param eventOperation
     * @param objectKey
     * @param targetType
     * @param subscriptionType
     * @param status
     * @param createdByUserId
     * @return the DAO entity
     */
    GuestMonitoringSubscription create(String email, String eventOperation, ObjectKey objectKey, String targetType, int subscriptionType, String status, String createdByUserId);

	/**
	 * find subscriptions using object key
	 * @param objectKey
	 * @return Collection<GuestMonitoringSubscription>
	 * @throws NoSuchObjectException
	 */
	Collection<GuestMonitoringSubscription> findByObject(String objectKey) throws NoSuchObjectException;

	/**
	 * find subscription using email, object and event
	 * @param email
	 * @param eventOperation
	 * @param objectKey
	 * @return GuestMonitoringSubscription
	 * @throws NoSuchObjectException
	 */
	GuestMonitoringSubscription findSubscriptionByEmailObjectAndEvent(String email, String eventOperation, String objectKey)
			throws NoSuchObjectException;

	/**
	 * find active subscription using email, object and event
	 * @param email
	 * @param eventOperation
	 * @param objectKey
	 * @return GuestMonitoringSubscription
	 * @throws NoSuchObjectException
	 */
	GuestMonitoringSubscription findActiveSubscriptionByEmailObjectAndEvent(String email, String eventOperation, String objectKey)
			throws NoSuchObjectException;

    /**
     * Remove the GuestMonitoringSubscription
     * @param subscription
     */
    @Override
    void remove(GuestMonitoringSubscription subscription);
}
