/*
 * Declares the local operations of a registry session bean whose keys are addressed by RegPath and
 * hold named string values. Keys can be checked, created under a parent or as a whole path, listed
 * and removed, and values can be read one at a time or as a map and written by name.
 */
package com.galroto.ctf.registry.service;

import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.registry.DuplicateKeyException;
import com.jalvinex.sf.server.services.registry.InvalidRegistryKeyException;
import com.jalvinex.sf.server.services.registry.NonEmptyKeyException;
import com.jalvinex.sf.server.types.InvalidRegPathException;
import com.jalvinex.sf.server.types.RegPath;

import java.util.Map;
import java.util.Set;

/**
 * Local business interface of the RegistryServiceImpl session bean.
 */
public interface RegistryService {

    boolean registryKeyExists(RegPath keyPath);

    RegPath createRegistryKey(RegPath parentKeyPath, String name) throws InvalidRegistryKeyException,
            DuplicateKeyException;

    /**
     * Unlike createRegistryKey, this takes one full path rather than a parent and a name, and
     * declares InvalidRegPathException instead of the key exceptions.
     */
    RegPath createRegistryPath(RegPath keyPath) throws InvalidRegPathException;

    /**
     * The only removal here; besides InvalidRegistryKeyException it declares NonEmptyKeyException.
     */
    void removeRegistryPath(RegPath keyPath) throws InvalidRegistryKeyException, NonEmptyKeyException;

    /**
     * The Set is raw, so its element type is not fixed here and callers must cast.
     */
    Set getChildRegistryKeys(RegPath parentKeyPath) throws InvalidRegistryKeyException;

    Map getRegistryValues(RegPath keyPath) throws InvalidRegistryKeyException;

    String getRegistryValue(RegPath keyPath, String name) throws InvalidRegistryKeyException;

    void setRegistryValue(RegPath keyPath, String name, String value) throws InvalidRegistryKeyException;

    String status(ServiceMetaData serviceInfo);
}
