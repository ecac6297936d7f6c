/*
 * Looks up integration data through the platform's integration data service and caches it in
 * memory. Namespace keys are cached by name, source association keys by object guid, and queue
 * configuration by user. Each getter checks its map first and calls the service only on a miss. A
 * failed lookup is logged, nothing is cached and null is returned, so the next call tries the
 * service again. Trackers use the work-item namespace and repositories the commit namespace, which
 * is how the public overloads choose where data is read and written.
 */
package com.galroto.ctf.orchestrate.util;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.IntegrationDataNamespaceKey;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserKey;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton that caches namespace keys, source association keys (per object guid) and queue config
 * (per user). Entries are never removed here; a saved SAK replaces the cached one, and elsewhere
 * putIfAbsent means that when two threads race, the first stored value wins.
 */
public class IntegrationDataHelper {
    /**
     * Logger that records warnings for failed lookups and saves.
     */
    private static Logger smLogger = Logger.getLogger(IntegrationDataHelper.class);

    private final static IntegrationDataHelper smInstance = new IntegrationDataHelper();

    /**
     * Namespace name to key, filled lazily by getNamespaceKey.
     */
    private ConcurrentHashMap<String,IntegrationDataNamespaceKey> mNamespaceKey;

    //Holds objectId to sak mapping
    private ConcurrentHashMap<String,String> mSakMap;

    //Holds user to queue configuration mapping
    private ConcurrentHashMap<UserKey,NamedValues> mQueueMap;

    private IntegrationDataHelper() {
        mNamespaceKey = new ConcurrentHashMap<String,IntegrationDataNamespaceKey>();
        mSakMap = new ConcurrentHashMap<String, String>();
        mQueueMap = new ConcurrentHashMap<UserKey, NamedValues>();
    }

    public static IntegrationDataHelper getInstance() {
        return smInstance;
    }

    private IntegrationDataNamespaceKey getWorkItemNamespaceKey() {
        return getNamespaceKey("orchestrate_work_item");
    }

    private IntegrationDataNamespaceKey getCommitNamespaceKey() {
        return getNamespaceKey("orchestrate_commit_source");
    }

    /**
     * When the service cannot find the namespace, this returns null without caching it. Callers
     * such as getSak and saveSak then pass that null key on to the service.
     */
    private IntegrationDataNamespaceKey getNamespaceKey(String namespace) {
        IntegrationDataNamespaceKey key = mNamespaceKey.get(namespace);
        if (key == null) {
            try {
                key = ServiceUtil.getIntegrationDataService()
                    .getNamespaceId(namespace);
                mNamespaceKey.putIfAbsent(namespace, key);
            } catch (NoSuchObjectException e) {
                smLogger.warn(namespace + " namespace not found", e);
            }
        }

        return key;
    }

    public String getTrackerSak(TrackerKey trackerId) {
        // Tracker source association keys live in the work-item namespace.
        return getSak(trackerId, getWorkItemNamespaceKey());
    }

    public String getRepositorySak(RepositoryKey repoId) {
        // Repository source association keys live in the commit namespace.
        return getSak(repoId, getCommitNamespaceKey());
    }

    /**
     * A stored record without a "source_association_key" value yields null and is not cached, so
     * it is fetched again on the next call.
     */
    private String getSak(ObjectKey objectId, IntegrationDataNamespaceKey namespaceKey) {
        String sak = mSakMap.get(objectId.getGuid());
        if (sak == null) {
            try {
                NamedValues namedValues = ServiceUtil.getIntegrationDataService()
                        .getData(namespaceKey, objectId);
                sak = namedValues.get("source_association_key");
                if (sak != null) {
                    mSakMap.putIfAbsent(objectId.getGuid(), sak);
                }
            } catch (NoSuchObjectException | RBACPermissionDeniedException e) {
                smLogger.warn("Error when accessing source association key", e);
            }
        }

        return sak;
    }

    /**
     * Queue configuration is looked up for whichever user the authentication service reports as
     * current, under the work-item namespace.
     */
    public NamedValues getQueueConfigData() {
        UserKey userId = ServiceUtil.getAuthenticationService()
                .getCurrentUserData().key();
        NamedValues namedValues = mQueueMap.get(userId);
        if  (namedValues == null) {
            try {
                namedValues = ServiceUtil.getIntegrationDataService()
                        .getData(getWorkItemNamespaceKey(), userId);
                mQueueMap.putIfAbsent(userId, namedValues);
            } catch (NoSuchObjectException | RBACPermissionDeniedException e) {
                smLogger.warn("Error when accessing queue config data", e);
            }
        }

        return namedValues;
    }

    public void saveSak(TrackerKey trackerId, String sak, String sourceId) {
        saveSak(trackerId, sak, sourceId, getWorkItemNamespaceKey());
    }

    public void saveSak(RepositoryKey repoId, String sak, String sourceId) {
        saveSak(repoId, sak, sourceId, getCommitNamespaceKey());
    }

    /**
     * The value is written to the service first. The cache is then overwritten with put, not
     * putIfAbsent, so the new key replaces any cached one. If the write fails, the cache keeps its
     * previous value.
     */
    private void saveSak(ObjectKey objectId, String sak, String sourceId, IntegrationDataNamespaceKey namespaceKey) {
        try {
            NamedValues namedValues = new NamedValues();
            namedValues.put("source_association_key", sak);
            namedValues.put("id", sourceId);
            ServiceUtil.getIntegrationDataService().setData(namespaceKey, objectId,
                    namedValues);
            mSakMap.put(objectId.getGuid(), sak);
        } catch (NoSuchObjectException | RBACPermissionDeniedException e ) {
            smLogger.warn("Error when saving source association key", e);
        }
    }

    /**
     * Probes for an existing "queue_server" value for the current user. Only when that probe
     * throws NoSuchObjectException are the server, username and password written, so existing
     * configuration is left unchanged. The outer catch covers failures of the write itself.
     */
    public void saveQueueConfigData(String queueServer,String queueUsername,String queuePassword) {
        try {
            try {
                ServiceUtil.getIntegrationDataService()
                        .getData(getWorkItemNamespaceKey(),
                                ServiceUtil.getAuthenticationService()
                                        .getCurrentUserData().key(), "queue_server");
            } catch (NoSuchObjectException nsoe) {
                NamedValues namedValues = new NamedValues();
                namedValues.put("queue_server", queueServer);
                namedValues.put("queue_username", queueUsername);
                namedValues.put("queue_password", queuePassword);
                ServiceUtil.getIntegrationDataService()
                        .setData(getWorkItemNamespaceKey(),
                                ServiceUtil.getAuthenticationService()
                                        .getCurrentUserData().key(), namedValues);
            }
        } catch (NoSuchObjectException | RBACPermissionDeniedException e) {
            smLogger.warn("Error when saving queue config data", e);
        }
    }
}
