/*
 * Serves as the local RestrictedCacheService bean by forwarding each put, get and remove to the
 * injected CacheService, with the type as the cache name and the id as the key. Results and
 * exceptions, such as those for an unknown cache name or a null key, come straight from that
 * CacheService.
 */
package com.galroto.ctf.cache.service.impl;

import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.cache.service.RestrictedCacheService;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Singleton;

@Singleton
@Local(RestrictedCacheService.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@SuppressWarnings("PMD.AccessorClassGeneration")
public class RestrictedCacheServiceImpl implements RestrictedCacheService {

    /**
     * Container-injected CacheService; all three methods depend on it.
     */
    @EJB
    CacheService cacheService;


    @Override
    public void removeCachedObject(String type, Object id, UserSessionKey ... sessionKeys) {
        cacheService.removeCachedObject(type, id);
    }

    @Override
    public Object getCachedObject(String type, Object id, UserSessionKey ... sessionKeys) {
        return cacheService.getCachedObject(type, id);
    }

    @Override
    public void putCachedObject(String type, Object id, Object object, UserSessionKey ... sessionKeys) {
        cacheService.putCachedObject(type, id, object);
    }
}
