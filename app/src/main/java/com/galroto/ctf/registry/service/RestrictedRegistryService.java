/*
 * Declares a session-bean view of the registry that offers a subset of RegistryService's
 * operations, each with a trailing UserSessionKey varargs parameter: checking a key, reading
 * values, creating keys, setting values and listing children. It has no counterpart for
 * createRegistryPath, removeRegistryPath or status.
 */
package com.galroto.ctf.registry.service;

import com.jalvinex.sf.server.services.registry.DuplicateKeyException;
import com.jalvinex.sf.server.services.registry.InvalidRegistryKeyException;
import com.jalvinex.sf.server.types.RegPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;
import java.util.Set;

/**
 * Local business interface of the RestrictedRegistryServiceImpl session bean.
 */
public interface RestrictedRegistryService {

    /**
     * The session key varargs may be omitted or empty. Either way the result is the same.
     */
    boolean registryKeyExists(RegPath keyPath, UserSessionKey... sessionKey);

    /**
     * The Map is raw, as in RegistryService.getRegistryValues.
     */
    Map getRegistryValues(RegPath keyPath, UserSessionKey... sessionKey) throws InvalidRegistryKeyException;

    String getRegistryValue(RegPath keyPath, String name, UserSessionKey... sessionKey)
            throws InvalidRegistryKeyException;

    /**
     * Declares the same two exceptions as RegistryService.createRegistryKey.
     */
    RegPath createRegistryKey(RegPath parentKeyPath, String name, UserSessionKey... sessionKey)
            throws InvalidRegistryKeyException, DuplicateKeyException;

    void setRegistryValue(RegPath keyPath, String name, String value, UserSessionKey... sessionKey)
            throws InvalidRegistryKeyException;

    Set getChildRegistryKeys(RegPath parentKeyPath, UserSessionKey... sessionKey) throws InvalidRegistryKeyException;
}
