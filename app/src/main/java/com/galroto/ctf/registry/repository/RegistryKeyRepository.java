package com.galroto.ctf.registry.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.registry.model.RegistryKey;
import com.jalvinex.sf.server.types.RegPath;

/**
 * Repository for the CRUD operations on the {@link RegistryKey} object.
 *
 */
public interface RegistryKeyRepository {
    /**
     * Creates a registry key with the corresponding parent key.
     * 
     * @param parentKey
     *            parent registry key object
     * @param parentRegPath
     *            the path of the parent registry key
     * @param name
     *            name of the registry key
     * @return registry key
     */
    public RegistryKey create(RegistryKey parentKey, RegPath parentRegPath, String name);
    
    /**
     * Creates the registry root.
     * 
     * @return root registry key object
     */
    public RegistryKey createRoot();
    
    /**
     * Finds the registry key by the path.
     * 
     * @param keyPath
     *            key path
     * @return registry key object
     * @throws NoSuchObjectException
     *             if the registry key was not found
     */
    public RegistryKey findByPath(String keyPath) throws NoSuchObjectException;
    
    /**
     * Removes the registry key.
     * 
     * @param key
     *            registry key to remove
     */
    public void remove(RegistryKey key);
}
