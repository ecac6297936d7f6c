/*
 * Declares the cache view of customization resources: a start call that is given the service
 * metadata, lookups by name, by type or by both, registration of one resource, and invalidation by
 * name or of all entries.
 */
package com.galroto.ctf.customizations.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.customizations.model.CustomizationContent;
import com.galroto.ctf.customizations.model.CustomizationType;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;

/**
 * Local business interface of the CustomizationCacheServiceImpl session bean.
 */
public interface CustomizationCacheService {

    /**
     * The only method here without the UserSessionKey varargs, and the only one that declares
     * SfApplicationException.
     */
    void start(ServiceMetaData serviceInfo) throws SfApplicationException;

    List<CustomizationContent> findAllCustomizations(UserSessionKey... sessionKey);

    List<CustomizationContent> findCustomizationsByType(CustomizationType customizationType,
            UserSessionKey... sessionKey);

    void invalidateCustomizationsByName(String customizationName, UserSessionKey... sessionKey);

    void invalidateAllCustomizations(UserSessionKey... sessionKey);

    List<CustomizationContent> findCustomizationsByName(String customizationName, UserSessionKey... sessionKey);

    /**
     * Takes the name before the type, the reverse order of findCustomizationByTypeAndName in
     * CustomizationService, and returns a single resource rather than a list.
     */
    CustomizationContent findCustomizationByNameAndType(String customizationName, CustomizationType type,
            UserSessionKey... sessionKey);

    void registerCustomization(CustomizationContent customization, UserSessionKey... sessionKey);
}
