/*
 * Stores and queries RecentAccess rows through the inherited entity manager. Access types are
 * always written and matched as RecentAccessType.toString(), so the text that create saves is the
 * text the finder and the count look up.
 */
package com.galroto.ctf.auditing.repository.impl;

import com.galroto.ctf.auditing.RecentAccessType;
import com.galroto.ctf.auditing.model.RecentAccess;
import com.galroto.ctf.auditing.repository.RecentAccessRepository;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserKey;

import java.util.Collection;
import java.util.Date;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

@Dependent
public class RecentAccessRepositoryImpl extends BaseRepositoryImpl<RecentAccess> implements RecentAccessRepository {
    
    public RecentAccessRepositoryImpl() {
        super(RecentAccess.class);
    }
    
    @Override
    public RecentAccess create(UserKey userKey, ObjectKey objectKey, RecentAccessType type) {
        RecentAccess recentAccess = new RecentAccess();
        // Only the GUIDs of the keys are stored, and the id is left unset for the entity's
        // generator.
        recentAccess.setUserId(userKey.getGuid());
        recentAccess.setObjectId(objectKey.getGuid());
        recentAccess.setAccessType(type.toString());
        // The creation time comes from this server's clock, and the aged-entry query compares
        // against it.
        recentAccess.setDateCreated(new Date());
        super.create(recentAccess);
        return recentAccess;
    }
    
    @Override
    public Collection<RecentAccess> findByUserAndType(String userId, RecentAccessType accessType)
        throws NoSuchObjectException {
        try {
            TypedQuery<RecentAccess> query = getEntityManager().createNamedQuery("RecentAccess.findByUserAndType",
                RecentAccess.class);
            query.setParameter("userId", userId);
            query.setParameter("accessType", accessType.toString());
            // When no rows match, the query returns an empty list.
            return query.getResultList();
        }
        catch (NoResultException nre) {
            throw new NoSuchObjectException("No records found in Recent Access, user id : " + userId + ", accessType : "
                + accessType);
        }
    }
    
    @Override
    public Collection<RecentAccess> findAllAgedRecentAccessEntries(Date dateCreated) throws NoSuchObjectException {
        try {
            TypedQuery<RecentAccess> query = getEntityManager().createNamedQuery(
                "RecentAccess.findAllAgedRecentAccessEntries", RecentAccess.class);
            // Only rows created strictly before this date are returned. For a cutoff of midnight,
            // a row created at exactly midnight is not included.
            query.setParameter("dateCreated", dateCreated);
            return query.getResultList();
        }
        catch (NoResultException nre) {
            throw new NoSuchObjectException("No records found in Recent Access, date created : " + dateCreated);
        }
    }
    
    @Override
    public int getRecentObjectCount(String userId, RecentAccessType accessType) {
        Query query = this.getEntityManager().createNamedQuery("RecentAccess.findCountByUserAndType");
        // Parameters are bound by name, so their order does not matter.
        query.setParameter("accessType", accessType.toString());
        query.setParameter("userId", userId);
        // COUNT yields a Long, which is read through Number and narrowed to int.
        return ((Number) query.getSingleResult()).intValue();
    }
}
