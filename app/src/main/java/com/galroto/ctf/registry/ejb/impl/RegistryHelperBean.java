package com.galroto.ctf.registry.ejb.impl;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.registry.model.RegistryKey;
import com.galroto.ctf.registry.model.RegistryValue;
import com.galroto.ctf.registry.repository.RegistryKeyRepository;
import com.galroto.ctf.registry.repository.RegistryValueRepository;
import com.jalvinex.sf.server.services.registry.DuplicateKeyException;
import com.jalvinex.sf.server.services.registry.InvalidRegistryKeyException;
import com.jalvinex.sf.server.services.registry.NonEmptyKeyException;
import com.jalvinex.sf.server.types.RegPath;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Helper Bean for the methods related with the
 * {@link com.jalvinex.sf.server.types.RegPath}.
 * 
 */
@Dependent
public class RegistryHelperBean {

    @Inject
    RegistryKeyRepository registryKeyRepository;

    @Inject
    RegistryValueRepository registryValueRepository;

    /**
     * Creates a new key path.
     * 
     * @param parentKeyPath
     *            the parent key path
     * @param name
     *            the name of the child key
     * @return the RegPath for the created key
     * @throws InvalidRegistryKeyException
     *             in case of invalid parent key
     * @throws DuplicateKeyException
     *             in case of duplication of the key
     */
    public RegPath createRegistryKey(RegPath parentKeyPath, String name)
            throws InvalidRegistryKeyException, DuplicateKeyException {

        // The duplicate check runs before the parent lookup, so an existing child is reported as
        // DuplicateKeyException even before the parent is resolved.
        RegPath path = new RegPath(parentKeyPath, name);
        if (this.registryKeyExists(path)) {
            throw new DuplicateKeyException(path);
        }

        RegistryKey parentKey = null;
        try {
            parentKey = registryKeyRepository
                    .findByPath(parentKeyPath.getPath());
            // The parent path passed on is rebuilt from the stored parent's path string, not taken
            // from parentKeyPath.
            registryKeyRepository.create(parentKey, this.getRegPath(parentKey), name);
            return path;
        }
        catch (NoSuchObjectException e) {
            // Only the parent lookup declares NoSuchObjectException, so this always means the
            // parent key is missing.
            throw new InvalidRegistryKeyException(parentKeyPath);
        }
    }

    /**
     * Ensures that a RegPath exists (that is, that the entire hierarchy exists). Creates
     * the keys if any missing.
     * 
     * @param keyPath
     *            the key path that needs to be created
     * @return the created key path
     */
    public RegPath createRegistryPath(RegPath keyPath) {
        // Once one segment is missing, every later one is missing too, so lookups stop and each
        // remaining token is created under the previous key. Example: with /a stored, /a/b/c finds
        // a, then creates b and c.
        boolean pastCreated = false;
        RegistryKey parentKey = this.getRootKey();
        // StringTokenizer skips empty tokens, so leading, trailing or doubled slashes add no
        // levels. The walk starts at the root key, which must already exist.
        StringTokenizer tokenizer = new StringTokenizer(keyPath.toString(), "/");
        while (tokenizer.hasMoreElements()) {
            String token = tokenizer.nextToken();
            if (!pastCreated) {
                try {
                    RegPath regPath = new RegPath(this.getRegPath(parentKey),
                            token);
                    parentKey = registryKeyRepository.findByPath(regPath
                            .getPath());
                }
                catch (NoSuchObjectException e) {
                    // There is no break here; the same token falls through to the create branch
                    // below.
                    pastCreated = true;
                }
            }
            if (pastCreated) {
                try {
                    parentKey = registryKeyRepository.create(parentKey, this.getRegPath(parentKey), token);
                }
                catch (Exception e) {
                    // Creation failures surface as unchecked SfSystemException. Keys created in
                    // earlier iterations stay in place.
                    throw new SfSystemException(e);
                }
            }
        }
        // The argument is returned unchanged, whether or not anything was created.
        return keyPath;
    }

    /**
     * Checks to see if a RegPath exists.
     * 
     * @param keyPath
     *            the path to check
     * @return true, if the key exists, otherwise false
     */
    public boolean registryKeyExists(RegPath keyPath) {
        // Existence is decided by whether findByPath throws, not by a null result.
        try {
            registryKeyRepository.findByPath(keyPath.getPath());
            return true;
        }
        catch (NoSuchObjectException e) {
            // This is not an exceptional condition
            return false;
        }
    }

    /**
     * Removes the key specified in the RegPath.
     * 
     * @param keyPath
     *            the path to the key to remove
     * @throws InvalidRegistryKeyException
     *             in case of invalid key path
     * @throws NonEmptyKeyException
     *             if the key has any children
     */
    public void removeRegistryPath(RegPath keyPath)
            throws InvalidRegistryKeyException, NonEmptyKeyException {

        RegistryKey key = null;
        try {
            key = registryKeyRepository.findByPath(keyPath
                    .getPath());
        }
        catch (NoSuchObjectException e) {
            throw new InvalidRegistryKeyException(keyPath);
        }

        // Only child keys block removal; values attached to the key are not checked here.
        Collection childKeys = key.getChildKeys();
        if (!childKeys.isEmpty()) {
            throw new NonEmptyKeyException(keyPath);
        }

        registryKeyRepository.remove(key);
    }

    /**
     * Gets the children key paths for the given parent key path.
     * 
     * @param parentKeyPath
     *            the parent key path
     * @return a set of child key paths
     * @throws InvalidRegistryKeyException
     *             in case of invalid parent key
     */
    public Set<RegPath> getChildRegistryKeys(RegPath parentKeyPath)
            throws InvalidRegistryKeyException {

        try {
            RegistryKey registryKey = registryKeyRepository
                    .findByPath(parentKeyPath.getPath());
            
            // Each child is turned into its full stored path, not its bare name.
            Collection<RegistryKey> childKeys = registryKey.getChildKeys();
            Set childPaths = new HashSet();
            for (Iterator iterator = childKeys.iterator(); iterator.hasNext();) {
                RegistryKey childKey = (RegistryKey) iterator.next();
                childPaths.add(this.getRegPath(childKey));
            }
            return childPaths;
        }
        catch (NoSuchObjectException e) {
            throw new InvalidRegistryKeyException(parentKeyPath, e);
        }
    }

    /**
     * Gets all of the name/value pairs for the given key's value map.
     * 
     * @param keyPath
     *            the key used to lookup the value map
     * @return a Map of name/value pairs
     * @throws InvalidRegistryKeyException
     *             in case of invalid key path
     */
    public Map getRegistryValues(RegPath keyPath)
            throws InvalidRegistryKeyException {
        try {
            RegistryKey key = registryKeyRepository.findByPath(keyPath.getPath());
            Collection<RegistryValue> registryValues = key.getRegistryValues();
            // HashMap keeps no order. If two values share a name, the one iterated later wins.
            Map map = new HashMap();
            for (Iterator iterator = registryValues.iterator(); iterator
                    .hasNext();) {
                RegistryValue registryValue = (RegistryValue) iterator.next();
                String name = registryValue.getName();
                String value = registryValue.getValue();
                map.put(name, value);
            }
            return map;
        }
        catch (NoSuchObjectException e) {
            throw new InvalidRegistryKeyException(keyPath, e);
        }
    }

    /**
     * Gets the value of a given name/value pair. This method returns null if no
     * name/value pair is found.
     * 
     * @param keyPath
     *            key associated with the value map to search
     * @param name
     *            the name (key) used to lookup the value
     * @return the value associated with the name
     * @throws InvalidRegistryKeyException
     *             in case of invalid key path
     */
    public String getRegistryValue(RegPath keyPath, String name)
            throws InvalidRegistryKeyException {
        RegistryKey registryKey = null;
        try {
            registryKey = registryKeyRepository
                    .findByPath(keyPath.getPath());
        }
        catch (NoSuchObjectException e) {
            throw new InvalidRegistryKeyException(keyPath);
        }

        try {
            RegistryValue registryValue = registryValueRepository
                    .findByName(registryKey, name);
            // A stored null value also returns null, so callers cannot tell it from a missing
            // name.
            return registryValue.getValue();
        }
        catch (NoSuchObjectException e) {
            // We don't want to throw an exception, just return null
            return null;
        }
    }

    /**
     * Stores a value in a name/value pair.
     * 
     * @param keyPath
     *            the key path used to lookup the values map
     * @param name
     *            the name (key) associated with the value
     * @param value
     *            a String object
     * @throws InvalidRegistryKeyException
     *             in case of invalid registry key
     */
    public void setRegistryValue(RegPath keyPath, String name, String value)
            throws InvalidRegistryKeyException {
        RegistryKey registryKey = null;
        try {
            registryKey = registryKeyRepository.findByPath(keyPath
                    .getPath());
        }
        catch (NoSuchObjectException e) {
            throw new InvalidRegistryKeyException(keyPath);
        }

        // The name is checked after the key lookup, so a missing key is reported even when name is
        // null.
        if (name == null) {
            throw new IllegalArgumentException("Name not specified.");
        }

        try {
            RegistryValue registryValue = registryValueRepository.findByName(registryKey, name);
            // An existing value is changed on the found entity; no repository call follows.
            registryValue.setValue(value);
        }
        catch (NoSuchObjectException e) {
            // A value is created only when no value with this name exists under the key; value may
            // be null.
            registryValueRepository.create(registryKey, name, value);
        }
    }

    /**
     * We need to create a root key at the very beginning
     */
    public void createRootKey() {
        // First we need to see if it already exists. In that case we do
        // nothing
        if (!this.registryKeyExists(RegPath.ROOT)) {
            // createRoot throws SfSystemException if the root exists, so this check makes repeated
            // calls a no-op.
            registryKeyRepository.createRoot();
        }
    }

    /**
     * Throws SfSystemException unless the root was created first, for example through
     * createRootKey.
     */
    public RegistryKey getRootKey() {
        try {
            return registryKeyRepository.findByPath(RegPath.ROOT.getPath());
        }
        catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }
    
    /**
     * Wraps the stored path string in a new RegPath.
     */
    private RegPath getRegPath(RegistryKey registryKey) {
        return new RegPath(registryKey.getPath());
    }
}
