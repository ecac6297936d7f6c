/*
 * Creates and finds the name/value pairs that belong to a registry key. The helper bean's
 * setRegistryValue calls findByName first and falls back to create when NoSuchObjectException is
 * thrown, while getRegistryValue maps that exception to null.
 */
package com.galroto.ctf.registry.repository.impl;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.registry.model.RegistryKey;
import com.galroto.ctf.registry.model.RegistryValue;
import com.galroto.ctf.registry.repository.RegistryValueRepository;
import com.jalvinex.sf.server.types.GuidKey;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

/**
 * The registry value repository.
 *
 */
@Dependent
public class RegistryValueRepositoryImpl extends BaseRepositoryImpl<RegistryValue> implements
        RegistryValueRepository {

    RegistryValueRepositoryImpl() {
        super(RegistryValue.class);
    }

    @Override
    public RegistryValue create(RegistryKey registryKey, String name, String value) {
        GuidKey key = GuidKey.newKey("rval");
        RegistryValue registryValue = new RegistryValue();
        registryValue.setId(key.getGuid());
        registryValue.setName(name);
        registryValue.setValue(value);

        super.create(registryValue);

        // registryKey is the owning side of the key-to-values link, so this field, not the key's
        // registryValues collection, ties the pair to its key.
        registryValue.setRegistryKey(registryKey);

        return registryValue;
    }

    @Override
    public RegistryValue findByName(RegistryKey registryKey, String name) throws NoSuchObjectException {
        TypedQuery<RegistryValue> query = this.getEntityManager().createNamedQuery(
                "RegistryValue.findByName", RegistryValue.class);
        // The key is bound as an entity, not as its id or path, together with the exact name.
        query.setParameter("registryKey", registryKey);
        query.setParameter("name", name);
        try {
            return query.getSingleResult();
        }
        catch (NoResultException e) {
            throw new NoSuchObjectException(
                    "Registry key with name : " + name, e);
        }
    }
}
