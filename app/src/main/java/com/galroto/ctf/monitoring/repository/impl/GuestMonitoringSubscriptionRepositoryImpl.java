/*
 * Creates guest monitoring subscriptions keyed by an email address, and looks them up by object
 * key or by email, event and object, using named JPA queries. create stores the string form of the
 * object key along with a status, sets the creator and creation date, and only then passes the
 * entity to the inherited create. The two single-result finders differ only in the named query
 * they run. Both report a missing row as NoSuchObjectException, whose message carries only the
 * object key.
 */
package com.galroto.ctf.monitoring.repository.impl;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.monitoring.model.GuestMonitoringSubscription;
import com.galroto.ctf.monitoring.repository.GuestMonitoringSubscriptionRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.GuestMonitoringSubscriptionKey;
import com.jalvinex.sf.server.types.ObjectKey;

import java.util.Collection;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

/**
 * Dependent-scoped; its only field is the static logger, so instances hold no shared mutable
 * state.
 */
@Dependent
public class GuestMonitoringSubscriptionRepositoryImpl extends BaseRepositoryImpl<GuestMonitoringSubscription> implements GuestMonitoringSubscriptionRepository {

	private static final Logger smLogger = Logger.getLogger(GuestMonitoringSubscriptionRepositoryImpl.class);

	/**
	 * Binds the generic base repository to the GuestMonitoringSubscription entity class.
	 */
	public GuestMonitoringSubscriptionRepositoryImpl() {
		super(GuestMonitoringSubscription.class);
	}

	/* (non-Javadoc)
	 * @see com.galroto.ctf.monitoring.repository.GuestMonitoringSubscriptionRepository#create(java.lang.String, java.lang.String, com.jalvinex.sf.server.types.ObjectKey, java.lang.String, int, java.lang.String, java.lang.String)
	 */
    @Override
	public GuestMonitoringSubscription create(String email, String eventOperation, ObjectKey objectKey, String eventTargetType, int subscriptionType, String status, String createdByUserId) {
        GuestMonitoringSubscription guestMonitoringSubscription = new GuestMonitoringSubscription();
        // The id is the GUID of a newly generated GuestMonitoringSubscriptionKey and is assigned
        // before the entity is persisted.
        guestMonitoringSubscription.setId(TfKeyGenerator.generate(GuestMonitoringSubscriptionKey.class).getGuid());
        guestMonitoringSubscription.setEmail(email);
        guestMonitoringSubscription.setEventOperation(eventOperation);
        // objectKey must be non-null: there is no null check, and it is converted with toString
        // both here and in the debug message below.
        guestMonitoringSubscription.setObjectKey(objectKey.toString());
        guestMonitoringSubscription.setEventTargetType(eventTargetType);
        guestMonitoringSubscription.setSubscriptionType(subscriptionType);
        // The status string is stored exactly as passed; this method does not validate it.
        guestMonitoringSubscription.setStatus(status);

		if (smLogger.isDebugEnabled()) {
			smLogger.debug("Creates GuestMonitoringSubscription : " + guestMonitoringSubscription.getId() + ", Target Path: " + objectKey.toString());
		}

        // The creator and creation date are set before super.create, so they are on the entity
        // when it is handed over. This create sets no version, deleted flag or last-modified
        // fields.
        guestMonitoringSubscription.setCreatedById(createdByUserId);
        guestMonitoringSubscription.setDateCreated(getCurrentDate());
        super.create(guestMonitoringSubscription);
		return guestMonitoringSubscription;
	}

	/* (non-Javadoc)
	 * @see com.galroto.ctf.monitoring.repository.GuestMonitoringSubscriptionRepository#findByObject(java.lang.String)
	 */
	@Override
	public Collection<GuestMonitoringSubscription> findByObject(String objectKey) throws NoSuchObjectException {
		TypedQuery<GuestMonitoringSubscription> query = getEntityManager().createNamedQuery("GuestMonitoringSubscription.findByObject", GuestMonitoringSubscription.class);
		query.setParameter("objectKey", objectKey);
		try {
			// With no matching rows the result is an empty list rather than an exception.
			return query.getResultList();
		}
		catch (NoResultException e) {
			throw new NoSuchObjectException("objectkey : " + objectKey);
		}
	}

	/* (non-Javadoc)
	 * @see com.galroto.ctf.monitoring.repository.GuestMonitoringSubscriptionRepository#findSubscriptionByEmailObjectAndEvent(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public GuestMonitoringSubscription findSubscriptionByEmailObjectAndEvent(String email, String eventOperation, String objectKey) throws NoSuchObjectException {
		TypedQuery<GuestMonitoringSubscription> query = getEntityManager().createNamedQuery("GuestMonitoringSubscription.findSubscriptionByEmailObjectAndEvent", GuestMonitoringSubscription.class);
		query.setParameter("email", email);
		query.setParameter("eventOperation", eventOperation);
		query.setParameter("objectKey", objectKey);
		try {
			// Zero matches become NoSuchObjectException. The message names only the object key,
			// although email and event also select the row. More than one match raises
			// NonUniqueResultException, which is not translated.
			return query.getSingleResult();
		}
		catch (NoResultException e) {
			throw new NoSuchObjectException("objectkey : " + objectKey);
		}
	}

	/* (non-Javadoc)
	 * @see com.galroto.ctf.monitoring.repository.GuestMonitoringSubscriptionRepository#findActiveSubscriptionByEmailObjectAndEvent(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public GuestMonitoringSubscription findActiveSubscriptionByEmailObjectAndEvent(String email, String eventOperation, String objectKey) throws NoSuchObjectException {
		TypedQuery<GuestMonitoringSubscription> query = getEntityManager().createNamedQuery("GuestMonitoringSubscription.findActiveSubscriptionByEmailObjectAndEvent", GuestMonitoringSubscription.class);
		query.setParameter("email", email);
		query.setParameter("eventOperation", eventOperation);
		query.setParameter("objectKey", objectKey);
		try {
			// Errors are handled as in the lookup above, so a subscription that exists but is
			// excluded by this named query's conditions also surfaces as NoSuchObjectException.
			return query.getSingleResult();
		}
		catch (NoResultException e) {
			throw new NoSuchObjectException("objectkey : " + objectKey);
		}
	}
}
