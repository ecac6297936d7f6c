/*
 * Keeps customization contents in memory, grouped first by customization name and then by type, in
 * a Guava Cache of ConcurrentHashMaps. registerCustomization finds or atomically creates the
 * per-name map, then stores the content under its type, replacing any earlier content of that
 * type. Lookups only read the cache and never load anything: an unknown name yields an empty list
 * or null. Invalidation drops the whole per-name map. The cache field is null until start runs,
 * either through PostConstruct or through the Service start method.
 */
package com.galroto.ctf.customizations.service.impl;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.customizations.model.CustomizationContent;
import com.galroto.ctf.customizations.model.CustomizationType;
import com.galroto.ctf.customizations.service.CustomizationCacheService;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.Interceptors;

/**
 * The outer Guava Cache handles concurrent access itself, and the per-name maps it holds are
 * ConcurrentHashMaps.
 */
@Profiled
@Singleton
@Interceptors(SessionInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class CustomizationCacheServiceImpl extends Service implements CustomizationCacheService {

      /**
       * Used only by registerCustomization, and only when info logging is enabled.
       */
      @Inject
    private Logger logger;
    /**
     * Name maps to a per-type map; each name maps to at most one content per type.
     */
    private Cache<String, Map<CustomizationType, CustomizationContent>> customizationsByName;

    @ExcludeClassInterceptors
    public void start(ServiceMetaData serviceInfo) throws SfApplicationException {
        // Both lifecycle entry points build the cache through start(); a second call replaces it
        // and drops every entry.
        start();
    }

    @PostConstruct
    @ExcludeClassInterceptors
    private void start() {
        // No size limit, expiry or loader is set, so entries stay until invalidated.
        customizationsByName = CacheBuilder.newBuilder().build();
    }

    @Override
    public List<CustomizationContent> findAllCustomizations(UserSessionKey... sessionKey) {
        List<CustomizationContent> customizations = new ArrayList<CustomizationContent>();
        // Walks the cache's map view, so the result order follows cache and map iteration, not
        // registration order.
        for (Map<CustomizationType, CustomizationContent> map : customizationsByName.asMap().values()) {
            customizations.addAll(map.values());
        }
        return customizations;
    }

    @Override
    public List<CustomizationContent> findCustomizationsByType(CustomizationType customizationType,
            UserSessionKey... sessionKey) {
        List<CustomizationContent> customizations = new ArrayList<CustomizationContent>();
        for (Map<CustomizationType, CustomizationContent> map : customizationsByName.asMap().values()) {
            // Adds at most one content per name, since each per-name map holds one entry per type.
            if (map.containsKey(customizationType)) {
                customizations.add(map.get(customizationType));
            }
        }
        return customizations;
    }

    @Override
    public void invalidateCustomizationsByName(final String customizationName, UserSessionKey... sessionKey) {
        // Removes every type registered under that name; an unknown name is a no-op.
        customizationsByName.invalidate(customizationName);
    }

    @Override
    public void invalidateAllCustomizations(UserSessionKey... sessionKey) {
        customizationsByName.invalidateAll();
    }

    @Override
    public List<CustomizationContent> findCustomizationsByName(String customizationName, UserSessionKey... sessionKey) {
        Map<CustomizationType, CustomizationContent> customizations = customizationsByName.getIfPresent(customizationName);

        if (customizations == null) {
            // Returns a new empty list rather than null for an unknown name.
            return new ArrayList<CustomizationContent>();
        }

        // Copies the values, so later registrations do not change a list already returned.
        return Lists.newArrayList(customizations.values());
    }

    @Override
    public CustomizationContent findCustomizationByNameAndType(String customizationName, CustomizationType type,
            UserSessionKey... sessionKey) {
        Map<CustomizationType, CustomizationContent> customizations = customizationsByName.getIfPresent(customizationName);

        if (customizations == null) {
            customizations = new HashMap<CustomizationType, CustomizationContent>();
        }

        return customizations.get(type);
    }

    @Override
    public void registerCustomization(CustomizationContent customization, UserSessionKey... sessionKey) {
        Map<CustomizationType, CustomizationContent> customizations = customizationsByName.getIfPresent(customization
                .getCustomizationName());

        if (customizations == null) {
            Map<CustomizationType, CustomizationContent> created = new ConcurrentHashMap<CustomizationType, CustomizationContent>();
            // putIfAbsent returns the map another thread stored first, so racing registrations for
            // one name share a single map.
            customizations = customizationsByName.asMap().putIfAbsent(customization.getCustomizationName(), created);
            if (customizations == null) {
                customizations = created;
            }
        }

        if (logger.isInfoEnabled()) {
              logger.info("Adding [" + customization.getType() + "] customization: "
                        + customization.getCustomizationName() + " - " + customization.getResourceName());
        }

        // Replaces any content already stored under this type for the name.
        customizations.put(customization.getType(), customization);
        // Stores the same map again; if the name was invalidated after the lookup above, this puts
        // it back.
        customizationsByName.put(customization.getCustomizationName(), customizations);
    }
}
