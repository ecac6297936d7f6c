/*
 * Records monitoring subscription exceptions and reads or bulk-removes them through named JPA
 * queries. Each exception ties an object key and event operation to an optional user, group and
 * folder. create persists a new entity with a generated GUID, event and object key, then copies
 * the ids of whichever of user, group and folder are non-null. The finders bind group, user and
 * object key values by parameter name and map NoResultException to NoSuchObjectException. The four
 * remove methods run named bulk statements over a list of folder ids or object keys, and two of
 * them also narrow by one user.
 */
package com.galroto.ctf.monitoring.repository.impl;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.group.model.Group;
import com.galroto.ctf.monitoring.model.MonitoringSubscriptionException;
import com.galroto.ctf.monitoring.repository.MonitoringSubscriptionExceptionRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.MonitoringSubscriptionExceptionKey;

import java.util.Collection;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

/**
 * Dependent-scoped; apart from the static logger it holds no fields, so every method works only
 * through the inherited entity manager.
 */
@Dependent
public class MonitoringSubscriptionExceptionRepositoryImpl extends BaseRepositoryImpl<MonitoringSubscriptionException> implements MonitoringSubscriptionExceptionRepository {

	private static final Logger smLogger = Logger.getLogger(MonitoringSubscriptionExceptionRepositoryImpl.class);

	/**
	 * Binds the generic base repository to the MonitoringSubscriptionException entity class.
	 */
	public MonitoringSubscriptionExceptionRepositoryImpl() {
		super(MonitoringSubscriptionException.class);
	}

    /* (non-Javadoc)
	 * @see com.galroto.ctf.monitoring.repository.MonitoringSubscriptionExceptionRepository#create(com.jalvinex.sf.server.services.user.UserDO, com.galroto.ctf.group.model.Group, com.jalvinex.sf.server.types.FolderKey, java.lang.String, java.lang.String)
	 */
    @Override
	public MonitoringSubscriptionException create(UserDO user, Group group, FolderKey folderKey, String eventOperation, String objectKey) {
        MonitoringSubscriptionException monitoringSubscriptionException = new MonitoringSubscriptionException();
        // The id is the GUID of a new MonitoringSubscriptionExceptionKey and is set before the
        // entity reaches the base create.
        monitoringSubscriptionException.setId(TfKeyGenerator.generate(MonitoringSubscriptionExceptionKey.class).getGuid());
        monitoringSubscriptionException.setEventOperation(eventOperation);
        // objectKey is already a String and is stored as given. A null key is stored as null, but
        // when debug logging is on, the toString call in the message below throws
        // NullPointerException.
        monitoringSubscriptionException.setObjectKey(objectKey);

		if (smLogger.isDebugEnabled()) {
			smLogger.debug("Creates MonitoringSubscriptionException : " + monitoringSubscriptionException.getId() + ", Target Path: " + objectKey.toString());
		}

        // The user, group and folder ids are assigned after this call, on the same instance that
        // is returned.
        super.create(monitoringSubscriptionException);

        // Each link is optional: a null user, group or folder leaves its id null, so an exception
        // can be scoped to any mix of the three. A non-null user must also have a non-null id,
        // because getId().getGuid() is called on it.
        monitoringSubscriptionException.setUserId(user == null ? null : user.getId().getGuid());
        monitoringSubscriptionException.setGroupId(group == null ? null : group.getId());
        monitoringSubscriptionException.setFolderId(folderKey == null ? null : folderKey.getGuid());
		return monitoringSubscriptionException;
	}

	/* (non-Javadoc)
	 * @see com.galroto.ctf.monitoring.repository.MonitoringSubscriptionExceptionRepository#findByObject(java.lang.String)
	 */
	@Override
	public Collection<MonitoringSubscriptionException> findByObject(String objectKey) throws NoSuchObjectException {
		TypedQuery<MonitoringSubscriptionException> query = getEntityManager().createNamedQuery("MonitoringSubscriptionException.findByObject", MonitoringSubscriptionException.class);
		query.setParameter("objectKey", objectKey);
		try {
			// An object with no exceptions yields an empty collection, since getResultList returns
			// an empty list rather than throwing.
			return query.getResultList();
		}
		catch (NoResultException e) {
			throw new NoSuchObjectException("objectkey : " + objectKey);
		}
	}

	/* (non-Javadoc)
	 * @see com.galroto.ctf.monitoring.repository.MonitoringSubscriptionExceptionRepository#findByObjectAndUser(java.lang.String, java.lang.String)
	 */
	@Override
	public MonitoringSubscriptionException findByObjectAndUser(String objectKey, String user) throws NoSuchObjectException {
		TypedQuery<MonitoringSubscriptionException> query = getEntityManager().createNamedQuery("MonitoringSubscriptionException.findByObjectAndUser", MonitoringSubscriptionException.class);
		query.setParameter("objectKey", objectKey);
		query.setParameter("user", user);
		try {
			// Zero matches become NoSuchObjectException, whose message names only the object key.
			// If one user has several rows for the same object, getSingleResult throws
			// NonUniqueResultException, which is passed up unchanged.
			return query.getSingleResult();
		}
		catch (NoResultException e) {
			throw new NoSuchObjectException("objectkey : " + objectKey);
		}
	}

	/* (non-Javadoc)
	 * @see com.galroto.ctf.monitoring.repository.MonitoringSubscriptionExceptionRepository#findByGroup(java.lang.String)
	 */
	@Override
	public Collection<MonitoringSubscriptionException> findByGroup(String group) throws NoSuchObjectException {
		TypedQuery<MonitoringSubscriptionException> query = getEntityManager().createNamedQuery("MonitoringSubscriptionException.findByGroup", MonitoringSubscriptionException.class);
		query.setParameter("group", group);
		try {
			// A group with no exceptions gives an empty collection.
			return query.getResultList();
		}
		catch (NoResultException e) {
			throw new NoSuchObjectException("group : " + group);
		}
	}

	/* (non-Javadoc)
	 * @see com.galroto.ctf.monitoring.repository.MonitoringSubscriptionExceptionRepository#findRemovedSubscriptionsByGroupAndObject(java.lang.String, java.lang.String)
	 */
	@Override
	public Collection<MonitoringSubscriptionException> findRemovedSubscriptionsByGroupAndObject(String group,
			String objectKey) throws NoSuchObjectException {
		TypedQuery<MonitoringSubscriptionException> query = getEntityManager().createNamedQuery("MonitoringSubscriptionException.findRemovedSubscriptionsByGroupAndObject", MonitoringSubscriptionException.class);

		query.setParameter("group", group);
		query.setParameter("objectKey", objectKey);
		try {
			// Parameters are bound by name, so the order of the setParameter calls does not
			// matter; no match returns an empty list.
			return query.getResultList();
		}
		catch (NoResultException e) {
			throw new NoSuchObjectException("group : " + group + " objectkey : " + objectKey);
		}
	}

	/* (non-Javadoc)
	 * @see com.galroto.ctf.monitoring.repository.MonitoringSubscriptionExceptionRepository#findRemovedSubscriptionsByUserAndObject(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public MonitoringSubscriptionException findRemovedSubscriptionsByUserAndObject(String group, String objectKey,
			String user) throws NoSuchObjectException {
		TypedQuery<MonitoringSubscriptionException> query = getEntityManager().createNamedQuery("MonitoringSubscriptionException.findRemovedSubscriptionsByUserAndObject", MonitoringSubscriptionException.class);

		// Although the method name mentions only user and object, the group is bound too, so all
		// three values narrow the match.
		query.setParameter("group", group);
		query.setParameter("objectKey", objectKey);
		query.setParameter("user", user);
		try {
			// Zero matches become NoSuchObjectException, with all three values in the message;
			// more than one match raises NonUniqueResultException unchanged.
			return query.getSingleResult();
		}
		catch (NoResultException e) {
			throw new NoSuchObjectException("group : " + group + " objectkey : " + objectKey + " user : " + user);
		}
	}

	/* (non-Javadoc)
	 * @see com.galroto.ctf.monitoring.repository.MonitoringSubscriptionExceptionRepository#removeByFolderIdsAndUser(java.util.List, java.lang.String)
	 */
	@Override
	public void removeByFolderIdsAndUser(List<String> folderIds, String user) {
		// The whole folderIds list is bound to a single named parameter as a collection value.
		// executeUpdate runs as a bulk statement: it needs an active transaction and does not
		// refresh entities already loaded in the persistence context.
		Query query = getEntityManager().createNamedQuery("MonitoringSubscriptionException.removeSubscriptionsByFolderIdsAndUser");
		query.setParameter("folderIds", folderIds);
		query.setParameter("user", user);
		// The affected-row count from executeUpdate is discarded, so callers cannot tell whether
		// any row matched.
		query.executeUpdate();
	}

	/* (non-Javadoc)
	 * @see com.galroto.ctf.monitoring.repository.MonitoringSubscriptionExceptionRepository#removeByObjectKeysAndUser(java.util.List, java.lang.String)
	 */
	@Override
	public void removeByObjectKeysAndUser(List<String> objectKeys, String user) {
		Query query = getEntityManager().createNamedQuery("MonitoringSubscriptionException.removeSubscriptionsByObjectKeysAndUser");
		query.setParameter("objectKeys", objectKeys);
		query.setParameter("user", user);
		// Like removeByFolderIdsAndUser, but selects by object keys for one user; the row count is
		// likewise discarded.
		query.executeUpdate();
	}

	/* (non-Javadoc)
	 * @see com.galroto.ctf.monitoring.repository.MonitoringSubscriptionExceptionRepository#removeByObjectKeys(java.util.List)
	 */
	@Override
	public void removeByObjectKeys(List<String> objectKeys) {
		Query query = getEntityManager().createNamedQuery("MonitoringSubscriptionException.removeSubscriptionsByObjectKeys");
		query.setParameter("objectKeys", objectKeys);
		// Runs across all users, selecting only by object keys, so every user's exceptions for
		// those objects are affected.
		query.executeUpdate();
	}

	/* (non-Javadoc)
	 * @see com.galroto.ctf.monitoring.repository.MonitoringSubscriptionExceptionRepository#removeByFolderIds(java.util.List)
	 */
	@Override
	public void removeByFolderIds(List<String> folderIds) {
		Query query = getEntityManager().createNamedQuery("MonitoringSubscriptionException.removeSubscriptionsByFolderIds");
		query.setParameter("folderIds", folderIds);
		// Runs across all users for the given folder ids, in one bulk statement with the same
		// transaction requirement.
		query.executeUpdate();
	}
}
