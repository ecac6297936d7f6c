/*
 * Stores and looks up auto-assign entries through JPA named queries on the entity manager
 * inherited from BaseRepositoryImpl. Creation gives each entry a fresh GUID and stores the field
 * as its string value. Lookups use that same string, so entries saved here match later field
 * queries. The single-entry lookup turns a missing row into NoSuchObjectException, while the
 * user-based lookups return lists.
 */
package com.galroto.ctf.tracker.repository.impl;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.tracker.model.AutoAssign;
import com.galroto.ctf.tracker.model.Tracker;
import com.galroto.ctf.tracker.repository.AutoAssignRepository;
import com.jalvinex.sf.server.services.tracker.AutoAssignField;
import com.jalvinex.sf.server.types.GuidKey;

import java.util.Collection;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

/**
 * Implementation of the {@link AutoAssignRepository} interface.
 * 
 */
@Dependent
public class AutoAssignRepositoryImpl extends BaseRepositoryImpl<AutoAssign> implements
        AutoAssignRepository {

    public AutoAssignRepositoryImpl() {
        // Passing the entity class lets the inherited base operations work on AutoAssign entities.
        super(AutoAssign.class);
    }

    @Override
    public AutoAssign create(Tracker tracker, AutoAssignField autoAssignField,
            String autoAssignValue, String autoAssignUserId) {
        AutoAssign autoAssign = new AutoAssign();
        // Each new entry gets a newly generated GUID as its id before it is persisted.
        autoAssign.setId(GuidKey.newKey().getGuid());
        // The field is stored as its string value, the same form findByFieldAndValueId binds as
        // its query parameter.
        autoAssign.setAutoAssignField(autoAssignField.getValueAsString());
        autoAssign.setValueId(autoAssignValue);
        autoAssign.setAutoAssignUserId(autoAssignUserId);
        super.create(autoAssign);
        // The tracker is attached after the base create call, so the returned entry carries it.
        autoAssign.setTracker(tracker);
        return autoAssign;
    }

    @Override
    public AutoAssign findByFieldAndValueId(Tracker tracker, AutoAssignField assignField, String valueId)
            throws NoSuchObjectException {
        TypedQuery<AutoAssign> query = getEntityManager().createNamedQuery(
                "AutoAssign.findByFieldAndValueId", AutoAssign.class);
        query.setParameter("tracker", tracker);
        query.setParameter("autoAssignField", assignField.getValueAsString());
        query.setParameter("valueId", valueId);
        try {
            // When no row matches, NoResultException is turned into NoSuchObjectException naming
            // the tracker id, field value and value id.
            return query.getSingleResult();
        } catch (NoResultException e) {
            throw new NoSuchObjectException("tracker id : " + tracker.getId()
                    + ", auto-assign field value : " + assignField.getValueAsString()
                    + ", value id : " + valueId);
        }
    }

    @Override
    public Collection<AutoAssign> findByProjectAndUser(String projectPath, String userId) {
        TypedQuery<AutoAssign> query = getEntityManager().createNamedQuery(
                "AutoAssign.findByProjectAndUser", AutoAssign.class);
        query.setParameter("projectPath", projectPath);
        query.setParameter("userId", userId);
        // When nothing matches, getResultList gives an empty list rather than an exception.
        return query.getResultList();
    }

    @Override
    public Collection<AutoAssign> findByUser(String userId) {
        TypedQuery<AutoAssign> query = getEntityManager().createNamedQuery(
                "AutoAssign.findByUser", AutoAssign.class);
        query.setParameter("autoAssignUserId", userId);
        return query.getResultList();
    }

}
