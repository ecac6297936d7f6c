package com.galroto.ctf.registry.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.registry.model.RegistryKey;
import com.galroto.ctf.registry.model.RegistryValue;

/**
 * Repository for the CRUD operations on the {@link RegistryValue} entity.
 *
 */
public interface RegistryValueRepository {
    /**
     * Creates a registry values.
     * 
     * @param registryKey
     *            registry key object
     * @param name
     *            registry key name
     * @param value
     *            registry value entry
     * @return registry value object
     */
    public RegistryValue create(RegistryKey registryKey, String name,
            String value);

    /**
     * Finds the registry value object by the name of the attribute.
     * 
     * @param registryKey
     *            registry key object
     * @param name
     *            name of the registry key
     * @return corresponding registry value object
     * @throws NoSuchObjectException
     *             if the the registry value was not found
     */
    public RegistryValue findByName(RegistryKey registryKey, String name) throws NoSuchObjectException;
}
