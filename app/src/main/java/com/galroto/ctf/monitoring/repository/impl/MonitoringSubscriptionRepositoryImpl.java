/*
 * Builds monitoring subscription entities, persists them, and reads them back through JPA named
 * queries on the base repository's entity manager. The short create overload supplies subscription
 * type 0 and status "A" and passes everything to the full create. The full create assigns a
 * generated key, one shared timestamp and the starting version, calls the base create, and then
 * sets the user and audit fields. Only the single-result lookup turns an empty match into
 * NoSuchObjectException; the collection lookups return whatever their query yields.
 */
package com.galroto.ctf.monitoring.repository.impl;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.monitoring.model.MonitoringSubscription;
import com.galroto.ctf.monitoring.repository.MonitoringSubscriptionRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.MonitoringSubscriptionKey;
import com.jalvinex.sf.server.types.ObjectKey;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

@Dependent
public class MonitoringSubscriptionRepositoryImpl extends BaseRepositoryImpl<MonitoringSubscription>
        implements MonitoringSubscriptionRepository {
    private static final Logger smLogger = Logger.getLogger(MonitoringSubscription.class);

    public static final int SUBSCRIPTION_STARTING_VERSION = 1;

    public MonitoringSubscriptionRepositoryImpl() {
        super(MonitoringSubscription.class);
    }

    @Override
    public MonitoringSubscription create(UserDO user, String eventOperation, ObjectKey objectKey, String targetType,
            String createdByUserId) {

        // Passes subscription type 0 and status "A" to the full overload, so this call equals
        // create(user, op, key, target, 0, "A", creator).
        return create(user, eventOperation, objectKey, targetType, 0, "A", createdByUserId);
    }

    @Override
    public MonitoringSubscription create(UserDO user, String eventOperation, ObjectKey objectKey, String targetType,
            int subscriptionType, String status, String createdByUserId) {
        MonitoringSubscription monitoringSubscription = new MonitoringSubscription();
        // The id is the GUID of a newly generated MonitoringSubscriptionKey and does not come from
        // any argument, so two identical calls produce two separately keyed subscriptions.
        monitoringSubscription.setId(TfKeyGenerator.generate(MonitoringSubscriptionKey.class).getGuid());
        monitoringSubscription.setEventOperation(eventOperation);
        // objectKey is dereferenced here, so a null key throws NullPointerException before
        // anything is persisted; only its GUID string is stored.
        monitoringSubscription.setObjectKey(objectKey.getGuid());
        monitoringSubscription.setEventTargetType(targetType);
        monitoringSubscription.setStatus(status);
        monitoringSubscription.setSubscriptionType(subscriptionType);
        // set all initial field values
        // now will be the same for all the date columns
        Date now = getCurrentDate();
        monitoringSubscription.setDateCreated(now);
        monitoringSubscription.setDateLastModified(now);
        // Every subscription built here starts at SUBSCRIPTION_STARTING_VERSION with the deleted
        // flag false, whichever overload was called.
        monitoringSubscription.setVersion(SUBSCRIPTION_STARTING_VERSION);
        monitoringSubscription.setIsDeleted(false);

        // Persisting happens before the user and audit fields are assigned; the debug line then
        // reads the id set above.
        super.create(monitoringSubscription);
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Creates MonitoringSubscription : " + monitoringSubscription.getId() + ", Target Path: "
                    + objectKey.toString());
        }
        // A null user leaves userId null instead of failing; otherwise the user's key GUID is
        // stored, after super.create has returned.
        monitoringSubscription.setUserId(user == null ? null : user.getId().getGuid());
        monitoringSubscription.setCreatedBy(createdByUserId);
        monitoringSubscription.setLastModifiedBy(createdByUserId);
        return monitoringSubscription;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galroto.ctf.monitoring.repository.MonitoringSubscriptionRepository#
     * findSubscriptionByUserObjectAndEvent (java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public MonitoringSubscription findSubscriptionByUserObjectAndEvent(String user, String eventOperation,
            String objectKey) throws NoSuchObjectException {
        TypedQuery<MonitoringSubscription> query = getEntityManager().createNamedQuery(
                "MonitoringSubscription.findSubscriptionByUserObjectAndEvent", MonitoringSubscription.class);
        query.setParameter("user", user);
        query.setParameter("eventOperation", eventOperation);
        query.setParameter("objectKey", objectKey);
        try {
            // Returns the one matching row; an empty result becomes NoSuchObjectException carrying
            // the three values, while several matches raise JPA's NonUniqueResultException, which
            // is not caught.
            return query.getSingleResult();
        } catch (NoResultException e) {
            throw new NoSuchObjectException("user : " + user + "eventOperation : " + eventOperation + "objectKey : "
                    + objectKey);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galroto.ctf.monitoring.repository.MonitoringSubscriptionRepository#findTeamMonitoringUsers(java.lang.String, java.lang.String)
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<User> findTeamMonitoringUsers(String projectId, String teamId) {
        // The query is untyped, so its result list is cast unchecked to List<User>; the named
        // query must select User rows, or callers get ClassCastException when they read elements.
        Query query = getEntityManager().createNamedQuery("MonitoringSubscription.findTeamMonitoringUsers");
        query.setParameter("selectedProjectId", projectId);
        query.setParameter("selectedTeamId", teamId);
        return query.getResultList();
    }

    @Override
    public Collection<MonitoringSubscription> findByUser(String user) {
        TypedQuery<MonitoringSubscription> query = getEntityManager().createNamedQuery(
                "MonitoringSubscription.findByUser", MonitoringSubscription.class);
        query.setParameter("user", user);
        // getResultList gives an empty list, not an exception, when the user has no subscriptions.
        return query.getResultList();
    }

    @Override
    public Collection<MonitoringSubscription> findByObject(String objectKey) {
        TypedQuery<MonitoringSubscription> query = getEntityManager().createNamedQuery(
                "MonitoringSubscription.findByObject", MonitoringSubscription.class);
        query.setParameter("objectKey", objectKey);
        return query.getResultList();
    }

    @Override
    public Collection<MonitoringSubscription> findSubscriptionsByUserAndObject(String user, String objectKey) {
        TypedQuery<MonitoringSubscription> query = getEntityManager().createNamedQuery(
                "MonitoringSubscription.findSubscriptionsByUserAndObject", MonitoringSubscription.class);
        query.setParameter("user", user);
        query.setParameter("objectKey", objectKey);
        return query.getResultList();
    }

    @Override
    public Collection<MonitoringSubscription> findSubscriptionsByFolderIds(List<String> folderIds, String userId) {
        TypedQuery<MonitoringSubscription> query = getEntityManager().createNamedQuery(
                "MonitoringSubscription.findSubscriptionsByFolderIds", MonitoringSubscription.class);
        // The whole folder id list is bound as a single parameter value next to the user id.
        query.setParameter("folderIds", folderIds);
        query.setParameter("userId", userId);
        return query.getResultList();
    }
}
