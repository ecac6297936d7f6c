/*
 * Finds a single Preference by object type and preference name, narrowed by both user and folder,
 * by folder only, by user only, or by neither for the application-wide value. Each method binds
 * its parameters into its own named query and returns getSingleResult. So a missing preference
 * surfaces as NoResultException and several matches as NonUniqueResultException. Which level to
 * consult, and in what order, is left to the caller.
 */
package com.galroto.ctf.core.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.core.model.Preference;
import com.galroto.ctf.core.repository.PreferenceRepository;

import javax.enterprise.context.Dependent;
import javax.persistence.TypedQuery;

@Dependent
public class PreferenceRepositoryImpl extends BaseRepositoryImpl<Preference> implements PreferenceRepository {

    public PreferenceRepositoryImpl() {
        super(Preference.class);
    }

    public Preference findByAll(String objectType, String preferenceName, String userId, String folderId) {
        // The only lookup built directly on the entity manager; the narrower variants use the base
        // class's createNamedQueryWithCache.
        TypedQuery<Preference> query = getEntityManager().createNamedQuery("Preference.findByAll", Preference.class);
        query.setParameter("objectType", objectType);
        query.setParameter("preferenceName", preferenceName);
        query.setParameter("userId", userId);
        query.setParameter("folderId", folderId);

        // The result must match user and folder together, so a folder-only or user-only preference
        // is found through the other methods.
        return query.getSingleResult();
    }

    public Preference findByFolder(String objectType, String preferenceName, String folderId) {
        TypedQuery<Preference> query = createNamedQueryWithCache("Preference.findByFolder", Preference.class);
        query.setParameter("objectType", objectType);
        query.setParameter("preferenceName", preferenceName);
        query.setParameter("folderId", folderId);

        return query.getSingleResult();
    }

    public Preference findByUser(String objectType, String preferenceName, String userId) {
        TypedQuery<Preference> query = createNamedQueryWithCache("Preference.findByUser", Preference.class);
        query.setParameter("objectType", objectType);
        query.setParameter("preferenceName", preferenceName);
        query.setParameter("userId", userId);

        return query.getSingleResult();
    }

    /**
     * Uses no user or folder, so it answers for the application as a whole.
     */
    public Preference findByApplication(String objectType, String preferenceName) {
        TypedQuery<Preference> query = createNamedQueryWithCache("Preference.findByApplication", Preference.class);
        query.setParameter("objectType", objectType);
        query.setParameter("preferenceName", preferenceName);
        
        return query.getSingleResult();
    }

}
