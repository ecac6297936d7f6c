/*
 * Declares calls that put, read and remove a value under a cache name and key, clear one named
 * cache or all of them, and start, stop or report the status of the service from its metadata.
 */
package com.galroto.ctf.cache.service;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.services.ServiceMetaData;

/**
 * Local business interface of the CacheServiceImpl session bean.
 */
public interface CacheService {

    void putCachedObject(String cacheName, Object key, Object value);

    Object getCachedObject(String cacheName, Object key);

    void removeCachedObject(String cacheName, Object key);

    void clearAllCaches();

    void clearCache(String cacheName);

    void stop(ServiceMetaData serviceInfo) throws SfApplicationException;

    String status(ServiceMetaData serviceInfo) throws SfApplicationException;

    void start(ServiceMetaData serviceInfo) throws SfApplicationException;
}
