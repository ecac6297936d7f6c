/*
 * Persists and looks up localized message strings for a pluggable component. create stamps each
 * entry with a fresh GuidKey id and the component's guid, then adds the locale, key and value
 * before persisting it. One finder returns every string for a component. The other picks the
 * single string for a given component, key and locale.
 */
package com.galroto.ctf.pluggable.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.pluggable.model.IAMessageResource;
import com.galroto.ctf.pluggable.repository.IAMessageResourceRepo;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.PluggableComponentKey;

import java.util.Collection;

import javax.persistence.TypedQuery;

public class IAMessageResourceRepoImpl extends
        BaseRepositoryImpl<IAMessageResource> implements
        IAMessageResourceRepo {

    public IAMessageResourceRepoImpl() {
        super(IAMessageResource.class);
    }

    public IAMessageResource create(PluggableComponentKey plugKey,
            String locale, String key, String value) {
        IAMessageResource msgResource = new IAMessageResource();
        // A new key is drawn on each call, so the entry's identity never comes from the caller's
        // key or locale.
        msgResource.setId(GuidKey.newKey().getGuid());
        msgResource.setPlugId(plugKey.getGuid());
        msgResource.setLocale(locale);
        msgResource.setKey(key); 
        msgResource.setValue(value);
        super.create(msgResource);

        return msgResource;
    }

    public Collection<IAMessageResource> findMessageResourceStringsByIntegratedApplication(
            String plugId) {
        TypedQuery<IAMessageResource> query = getEntityManager()
                .createNamedQuery(
                        "IAMessageResource.findMessageResourceStringsByIntegratedApplication",
                        IAMessageResource.class);
        query.setParameter("plugId", plugId);

        return query.getResultList();
    }

    public IAMessageResource findByPlugIdResourceKeyAndLocale(String plugId,
            String key, String locale) {
        TypedQuery<IAMessageResource> query = getEntityManager()
                .createNamedQuery(
                        "IAMessageResource.findByPlugIdResourceKeyAndLocale",
                        IAMessageResource.class);
        query.setParameter("plugId", plugId);
        query.setParameter("key", key);
        query.setParameter("locale", locale);

        // Throws NoResultException if no string exists for this component, key and locale, and
        // NonUniqueResultException if several do; callers that need a fallback must catch these.
        return query.getSingleResult();
    }

}
