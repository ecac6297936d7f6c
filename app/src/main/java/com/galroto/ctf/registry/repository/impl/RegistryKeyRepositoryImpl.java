/*
 * Persists and finds RegistryKey rows using the base repository's entity manager. findByPath turns
 * a missing row into NoSuchObjectException, which the helper bean treats as the ordinary sign that
 * a key is absent. create builds the child's path from the parent path plus a name and assigns a
 * fresh guid.
 */
package com.galroto.ctf.registry.repository.impl;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.registry.model.RegistryKey;
import com.galroto.ctf.registry.repository.RegistryKeyRepository;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.RegPath;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

@Dependent
public class RegistryKeyRepositoryImpl extends BaseRepositoryImpl<RegistryKey>
        implements RegistryKeyRepository {
    
    public RegistryKeyRepositoryImpl() {
        super(RegistryKey.class);
    }
    
    @Override
    public RegistryKey create(RegistryKey parentKey, RegPath parentRegPath, String name) {
        RegistryKey registryKey = new RegistryKey();
        registryKey.setId(GuidKey.newKey("rkey").getGuid());
        // The path comes from parentRegPath, not from parentKey, so the two must describe the same
        // key; the helper passes getRegPath(parentKey).
        registryKey.setPath(new RegPath(parentRegPath, name).getPath());

        super.create(registryKey);

        registryKey.setParentKey(parentKey);

        return registryKey;
    }
    
    @Override
    public RegistryKey createRoot() {
        try {
            this.findByPath(RegPath.ROOT.getPath());
            // Reaching here means a root already exists, so creation is refused; only a missing
            // root leads into the catch, which stores a root with no parent.
            throw new SfSystemException();
        }
        catch (NoSuchObjectException e) {
            RegistryKey registryKey = new RegistryKey();
            GuidKey key = GuidKey.newKey("rkey");
            registryKey.setId(key.getGuid());
            registryKey.setPath(RegPath.ROOT.getPath());
            
            super.create(registryKey);
            return registryKey;
        }
    }
    

    @Override
    public RegistryKey findByPath(String keyPath) throws NoSuchObjectException {
        TypedQuery<RegistryKey> query = getEntityManager().createNamedQuery(
                "RegistryKey.findByPath", RegistryKey.class);
        query.setParameter("path", keyPath);
        try {
            // If several rows share the path, getSingleResult throws NonUniqueResultException,
            // which is not caught here.
            return query.getSingleResult();
        }
        catch (NoResultException e) {
            throw new NoSuchObjectException(
                    "Registry key path : " + keyPath);
        }
    }
}
