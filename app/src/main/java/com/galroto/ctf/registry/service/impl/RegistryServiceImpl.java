/*
 * Exposes registry operations as a singleton EJB, and every public method hands its arguments
 * unchanged to the injected RegistryHelperBean, returning that helper's result or letting its
 * exception through. The container calls start once after injection and before the bean serves
 * calls, so the root key is in place before anything is read or created beneath it. Concurrency is
 * bean-managed, so the container takes no lock around these calls and concurrent callers reach the
 * helper at the same time.
 */
package com.galroto.ctf.registry.service.impl;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.registry.ejb.impl.RegistryHelperBean;
import com.galroto.ctf.registry.service.RegistryService;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.registry.DuplicateKeyException;
import com.jalvinex.sf.server.services.registry.InvalidRegistryKeyException;
import com.jalvinex.sf.server.services.registry.NonEmptyKeyException;
import com.jalvinex.sf.server.types.InvalidRegPathException;
import com.jalvinex.sf.server.types.RegPath;

import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Singleton;
import javax.inject.Inject;

/**
 * Implements the registry service as a singleton ejb. The root key is created
 * when the singleton is constructed.
 */
@Profiled
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class RegistryServiceImpl extends Service implements RegistryService {

    @Inject
    private Logger logger;

    @Inject
    private RegistryHelperBean mRegistryHelper;

    @SuppressWarnings("unused")
    @PostConstruct
    private void start() {
        if (logger.isDebugEnabled()) {
            logger.debug("Starting Registry Service...");
        }
        // Runs only after logger and mRegistryHelper have been injected, and must finish before
        // any other method runs, because every other key is read or created under the root.
        mRegistryHelper.createRootKey();
        if (logger.isDebugEnabled()) {
            logger.debug("Started Registry Service.");
        }
    }

    @Override
    public boolean registryKeyExists(RegPath keyPath) {
        return mRegistryHelper.registryKeyExists(keyPath);
    }

    @Override
    public RegPath createRegistryKey(RegPath parentKeyPath, String name)
            throws InvalidRegistryKeyException, DuplicateKeyException {
        return mRegistryHelper.createRegistryKey(parentKeyPath, name);
    }

    @Override
    public RegPath createRegistryPath(RegPath keyPath)
            throws InvalidRegPathException {
        return mRegistryHelper.createRegistryPath(keyPath);
    }

    public void removeRegistryPath(RegPath keyPath)
            throws InvalidRegistryKeyException, NonEmptyKeyException {
        mRegistryHelper.removeRegistryPath(keyPath);
    }

    /**
     * Returns the raw Set here and the raw Map in getRegistryValues exactly as the helper builds
     * them, so no element types are stated at this level.
     */
    @Override
    public Set getChildRegistryKeys(RegPath parentKeyPath)
            throws InvalidRegistryKeyException {
        return mRegistryHelper.getChildRegistryKeys(parentKeyPath);
    }

    @Override
    public Map getRegistryValues(RegPath keyPath)
            throws InvalidRegistryKeyException {
        return mRegistryHelper.getRegistryValues(keyPath);
    }

    @Override
    public String getRegistryValue(RegPath keyPath, String name)
            throws InvalidRegistryKeyException {
        return mRegistryHelper.getRegistryValue(keyPath, name);
    }

    @Override
    public void setRegistryValue(RegPath keyPath, String name, String value)
            throws InvalidRegistryKeyException {
        mRegistryHelper.setRegistryValue(keyPath, name, value);
    }

    /**
     * Returns the same fixed text whatever serviceInfo holds, including null, and never asks the
     * helper whether the registry is working.
     */
    public String status(ServiceMetaData serviceInfo) {
        return "The service is running normally.";
    }
}
