/*
 * Builds and persists group monitoring subscriptions, and reads them back through named JPA
 * queries that match on group id, object key and event operation. create fills a new entity with a
 * generated GUID, whole-second timestamps, the starting version and a not-deleted flag, then
 * passes it to the inherited create. After that call it sets the creator fields on the same
 * instance it returns. Each finder binds its arguments by name to a named query on the inherited
 * entity manager and turns JPA's NoResultException into NoSuchObjectException, with the searched
 * values in the message.
 */
package com.galroto.ctf.monitoring.repository.impl;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.monitoring.model.GroupMonitoringSubscription;
import com.galroto.ctf.monitoring.repository.GroupMonitoringSubscriptionRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.GroupMonitoringSubscriptionKey;
import com.jalvinex.sf.server.types.ObjectKey;

import java.util.Collection;
import java.util.Date;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

/**
 * Dependent scope gives each injection point its own instance; the only field is the static
 * logger, so instances share nothing else.
 */
@Dependent
public class GroupMonitoringSubscriptionRepositoryImpl extends BaseRepositoryImpl<GroupMonitoringSubscription> implements GroupMonitoringSubscriptionRepository {
	
	private static final Logger smLogger = Logger.getLogger(GroupMonitoringSubscriptionRepositoryImpl.class);

	/**
	 * Binds the generic base repository to the GroupMonitoringSubscription entity class.
	 */
	public GroupMonitoringSubscriptionRepositoryImpl() {
		super(GroupMonitoringSubscription.class);
	}

	/**
	 * Version given to every subscription made by create, which is the only place in this class
	 * that reads it.
	 */
	public static final int SUBSCRIPTION_STARTING_VERSION = 1;

    /* (non-Javadoc)
	 * @see com.galroto.ctf.monitoring.repository.GroupMonitoringSubscriptionRepository#create(java.lang.String, java.lang.String, com.jalvinex.sf.server.types.ObjectKey, java.lang.String, int, java.lang.String)
	 */
    @Override
	public GroupMonitoringSubscription create(String group, String eventOperation, ObjectKey objectKey, String targetType, int subscriptionType, String createdByUserId) {
        GroupMonitoringSubscription groupMonitoringSubscription = new GroupMonitoringSubscription();
        // The id is the GUID of a freshly generated GroupMonitoringSubscriptionKey, so it is
        // already set when the entity reaches the base create.
        groupMonitoringSubscription.setId(TfKeyGenerator.generate(GroupMonitoringSubscriptionKey.class).getGuid());
        groupMonitoringSubscription.setGroupId(group);
        groupMonitoringSubscription.setEventOperation(eventOperation);
        // A null objectKey is stored as null rather than dereferenced; any other key is stored in
        // its string form.
        groupMonitoringSubscription.setObjectKey(objectKey != null ? objectKey.toString() : null);
        groupMonitoringSubscription.setEventTargetType(targetType);
        groupMonitoringSubscription.setSubscriptionType(subscriptionType);

		// The isDebugEnabled guard skips building the message string when debug logging is off.
		if (smLogger.isDebugEnabled()) {
			smLogger.debug("Creates GroupMonitoringSubscription : " + groupMonitoringSubscription.getId() + ", Target Path: " + objectKey);
		}

		// dates are truncated to whole seconds
		Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
		// Created and last-modified share one truncated value, so they are equal on a new row; for
		// example, a clock of 12345 ms gives 12345 / 1000 = 12, then 12 * 1000 = 12000 ms.
		groupMonitoringSubscription.setDateCreated(now);
		groupMonitoringSubscription.setDateLastModified(now);
        groupMonitoringSubscription.setVersion(SUBSCRIPTION_STARTING_VERSION);
        groupMonitoringSubscription.setIsDeleted(false);
        // The creator and last-modifier ids below are assigned after this call, on the instance
        // that is then returned.
        super.create(groupMonitoringSubscription);
        groupMonitoringSubscription.setCreatedById(createdByUserId);
        groupMonitoringSubscription.setLastModifiedById(createdByUserId);
        return groupMonitoringSubscription;
	}

	/* (non-Javadoc)
	 * @see com.galroto.ctf.monitoring.repository.GroupMonitoringSubscriptionRepository#findByObject(java.lang.String)
	 */
	@Override
	public Collection<GroupMonitoringSubscription> findByObject(String objectKey) throws NoSuchObjectException {
		TypedQuery<GroupMonitoringSubscription> query = getEntityManager().createNamedQuery("GroupMonitoringSubscription.findByObject", GroupMonitoringSubscription.class);
		query.setParameter("objectKey", objectKey);
		try {
			// When no rows match, JPA's getResultList returns an empty list, so an unknown object
			// key yields an empty collection.
			return query.getResultList();
		}
		catch (NoResultException e) {
			throw new NoSuchObjectException("objectkey : " + objectKey);
		}
	}

	/* (non-Javadoc)
	 * @see com.galroto.ctf.monitoring.repository.GroupMonitoringSubscriptionRepository#findByGroup(java.lang.String)
	 */
	@Override
	public Collection<GroupMonitoringSubscription> findByGroup(String group) throws NoSuchObjectException {
		TypedQuery<GroupMonitoringSubscription> query = getEntityManager().createNamedQuery("GroupMonitoringSubscription.findByGroup", GroupMonitoringSubscription.class);
		query.setParameter("group", group);
		try {
			// As with findByObject, a group with no subscriptions gives an empty collection.
			return query.getResultList();
		}
		catch (NoResultException e) {
			throw new NoSuchObjectException("group : " + group);
		}
	}

	/* (non-Javadoc)
	 * @see com.galroto.ctf.monitoring.repository.GroupMonitoringSubscriptionRepository#findSubscriptionByGroupObjectAndEvent(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public GroupMonitoringSubscription findSubscriptionByGroupObjectAndEvent(String group, String eventOperation, String objectKey) throws NoSuchObjectException {
		TypedQuery<GroupMonitoringSubscription> query = getEntityManager().createNamedQuery("GroupMonitoringSubscription.findSubscriptionByGroupObjectAndEvent", GroupMonitoringSubscription.class);
		query.setParameter("group", group);
		query.setParameter("eventOperation", eventOperation);
		query.setParameter("objectKey", objectKey);
		try {
			// No match raises NoResultException, which is turned into NoSuchObjectException below.
			// Several rows with the same group, event and object raise NonUniqueResultException,
			// which is passed up unchanged.
			return query.getSingleResult();
		}
		catch (NoResultException e) {
			throw new NoSuchObjectException("group : " + group + " eventOperation :" + eventOperation + " objectKey :" + objectKey);
		}
	}
}
