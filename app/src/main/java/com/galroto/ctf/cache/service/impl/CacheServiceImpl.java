/*
 * Wraps one Infinispan cache manager, built from infinispan.xml in the runtime configuration path,
 * behind put, get, remove and clear operations on named caches. Each operation first checks that
 * the name is known to the manager or is "default" and, for keyed calls, that the key is non-null.
 * Removing a ProjectKey also invalidates the RBAC resource cache for that project's path and
 * removes entries keyed by its child projects, or by every project and project group when the key
 * is the root project. clearAllCaches empties every named cache, then evicts the JPA and Hibernate
 * caches.
 */
package com.galroto.ctf.cache.service.impl;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.configuration.SfPaths;
import com.jalvinex.sf.server.apps.sfmain.access.rbac.RbacPermissionQuery;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.jpa.HibernateEntityManager;
import org.infinispan.Cache;
import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Defines methods to perform cache operations
*/
@Profiled
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@SuppressWarnings("PMD.AccessorClassGeneration")
public class CacheServiceImpl extends Service implements CacheService {
    /**
     * Static, so it is shared by every instance; start creates it only when null and stop nulls
     * it, and every operation needs start to have run first.
     */
    private static EmbeddedCacheManager smCacheManager;
    private static final String DEFAULT_CACHE_NAME = "default";

    @Inject
    Logger logger;

    @PersistenceContext(unitName = "ctf-model")
    private EntityManager entityManager;

    @EJB
    CoreService coreService;

    @Override
    public void putCachedObject(String cacheName, Object key, Object value) {
        validateCacheName(cacheName);
        validateCacheKey(key);

        // A null value is logged and skipped before the put, so any value already stored under the
        // key stays in place.
        if (value == null) {
            logger.warn("Cache value must not be 'null' for " + cacheName + " [Key : " + key + ", Value : " + value + "].");
            return;
        }

        Cache cache = getCache(cacheName);
        cache.put(key, value);
    }

    @Override
    public Object getCachedObject(String cacheName, Object key) {
        validateCacheName(cacheName);
        validateCacheKey(key);
        Cache cache = getCache(cacheName);
        // Gives null when nothing is stored under the key.
        return cache.get(key);
    }

    @Override
    public void removeCachedObject(String cacheName, Object key) {
        validateCacheName(cacheName);
        validateCacheKey(key);
        Cache cache = getCache(cacheName);
        cache.remove(key);

        // The plain remove above always happens; the extra work below runs only for project keys.
        if (key instanceof ProjectKey) {
            List<String> list = null;
            try {
                RbacPermissionQuery.invalidateResourceCacheForPath(coreService.getProjectPath((ProjectKey)key));

                // Removing the root project's key removes entries for all projects and groups; any
                // other key cascades only to its child projects.
                ProjectKey rootProjectId = coreService.getProjectKey(ProjectPath.ROOT_PROJECT_PATH);
                if (rootProjectId.equals(key)) {
                    list = new LinkedList<>();
                    // Collects path strings of all listed projects, followed by those of all
                    // project groups, into one list.
                    ProjectList<ProjectRow> projectList = coreService.getProjectList(null, true);
                    for (ProjectRow row: projectList) {
                        list.add(row.getPath().getPathString());
                    }
                    ProjectList<ProjectRow> projectGroupList = (ProjectList) coreService.listProjectGroups(null);
                    for (ProjectRow row: projectGroupList) {
                        list.add(row.getPath().getPathString());
                    }
                } else {
                   list = coreService.getAllChildProjectPaths((ProjectKey)key);
                }
            } catch (NoSuchObjectException e) {
                // An unknown project ends the method with only the given key removed and no
                // cascade.
                return;
            } catch (SearchQuerySyntaxException e) {
                // The search query is valid in this case.
            }

            // Each path is turned back into a key and removed from the same cache; the parallel
            // stream runs these lookups and removals concurrently.
            list.parallelStream().forEach(path -> {
                ProjectPath projectPath = new ProjectPath(path);
                ProjectKey projectKey = coreService.getProjectKey(projectPath);
                cache.remove(projectKey);
            });
        }
    }

    @Override
    public void clearAllCaches() {
        Set<String> cacheNames = smCacheManager.getCacheNames();
        // Caches are cleared in parallel, and only after that are the JPA caches evicted.
        cacheNames.parallelStream()
                  .forEach(cacheName -> {
                      Cache cache = smCacheManager.getCache(cacheName);
                      cache.clear();
                  });

        logger.info("Cleared all the caches.");

        //Clear the JPA Caches
        clearJPACaches();
    }

    @Override
    public void clearCache(String cacheName) {
        validateCacheName(cacheName);
        Cache cache = getCache(cacheName);
        cache.clear();
        logger.info("Cleared the " + cacheName + ".");
    }

    /**
     * The service lifecycle hooks reuse the same private start and stop as the container
     * callbacks, so a second start keeps the existing manager.
     */
    public void stop(ServiceMetaData serviceInfo) throws SfApplicationException {
        stop();
    }

    public String status(ServiceMetaData serviceInfo) throws SfApplicationException {
        return "Service running normally.";
    }

    public void start(ServiceMetaData serviceInfo) throws SfApplicationException {
        start();
    }

    @PostConstruct
    private void start() {
        if (logger.isDebugEnabled()) {
            logger.debug("Starting Cache Service...");
        }

        //Initializing the Cache Manager
        if (smCacheManager == null) {
            try {
                // An IOException while reading the configuration is logged and rethrown as an
                // unchecked SfSystemException, leaving the manager null.
                String infinispanXmlPath = SfPaths.runtimeConfPath("infinispan.xml");
                smCacheManager = new DefaultCacheManager(infinispanXmlPath);
            } catch (IOException e) {
                logger.error("Failed to initialize the Infinispan Cache Manager");
                throw new SfSystemException(e);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Started Cache Service.");
        }
    }

    @PreDestroy
    private void stop() {
        if (smCacheManager != null) {
            // Nulling the field after stopping lets a later start build a fresh manager.
            smCacheManager.stop();
            smCacheManager = null;
        }
    }

    /**
     * Retrieves the specified cache from the cache container.
     *
     * @param cacheName
     *            string representing the cache to be retrieved.
     *
     * @return an instance of org.infinispan.Cache
     */
    private Cache getCache(String cacheName) {
        // validateCacheName runs before this in every public operation, so names reaching here are
        // known to the manager or are "default".
        Cache cache = smCacheManager.getCache(cacheName);
        if (cache == null) {
            throw new SfSystemException("No such cache: <" + cacheName + "> found.");
        }
        return cache;
    }

    /**
     * Clears all the JPA Caches.
     */
    private void clearJPACaches() {
        // First evicts all entities from the JPA second-level cache, then uses the Hibernate
        // session factory to evict collection and query regions.
        entityManager.getEntityManagerFactory().getCache().evictAll();
        HibernateEntityManager hem = entityManager.unwrap(HibernateEntityManager.class);
        hem.getSession().getSessionFactory().getCache().evictCollectionRegions();
        hem.getSession().getSessionFactory().getCache().evictQueryRegions();
        logger.info("Cleared all the JPA Caches.");
    }

    private void validateCacheName(String cacheName) {
        if (StringUtil.isEmpty(cacheName)) {
            throw new SfSystemException("Cache name must not be empty or null");
        }
        // Accepted names are those the manager reports plus "default"; any other name is rejected
        // before a cache is resolved.
        if (!smCacheManager.getCacheNames().contains(cacheName) && !DEFAULT_CACHE_NAME.equals(cacheName)) {
            throw new SfSystemException("No such cache: <" + cacheName + "> found.");
        }
    }

    private void validateCacheKey(Object cacheKey) {
        if (cacheKey == null) {
            throw new SfSystemException("Cache key must not be null");
        }
    }
}
