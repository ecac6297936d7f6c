/*
 * Declares put, get and remove of an object by type name and id; each call takes zero or more user
 * session keys last.
 */
package com.galroto.ctf.cache.service;

import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Local business interface of the RestrictedCacheServiceImpl session bean.
 */
public interface RestrictedCacheService {

    void removeCachedObject(String type, Object id, UserSessionKey... sessionKeys);

    Object getCachedObject(String type, Object id, UserSessionKey... sessionKeys);

    void putCachedObject(String type, Object id, Object object, UserSessionKey... sessionKeys);
}
