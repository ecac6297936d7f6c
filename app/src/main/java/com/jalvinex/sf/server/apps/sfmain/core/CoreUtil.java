package com.jalvinex.sf.server.apps.sfmain.core;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.CTFObject;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.services.user.UserService;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.SfKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers shared by the core services.
 */
public class CoreUtil {

    /** The cache of the ids of the objects copied from one project (or folder) to another. */
    private static final String TEMPLATED_OBJECTS_CACHE = "TemplatedObjectsCache";

    private CoreUtil() {
    }

    /**
     * Copies the bookkeeping data of a stored object into its data object: the id (unless the data
     * object has one already), the version, and who created and last changed the object when.
     * The stored object keeps user ids; the data object gets their usernames.
     *
     * @param objectDO the data object to fill
     * @param ctfObject the stored object
     */
    public static void copyMetaDataFromCTFObject(ObjectDO objectDO, CTFObject ctfObject) {
        if (objectDO.getId() == null) {
            objectDO.setId(ServiceUtil.getApplicationRegistryService().getObjectKey(ctfObject.getId()));
        }
        objectDO.setVersion(ctfObject.getVersion());
        objectDO.setCreatedDate(ctfObject.getDateCreated());
        objectDO.setLastModifiedDate(ctfObject.getDateLastModified());
        UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
        objectDO.setCreatedBy(getUsername(userService, ctfObject.getCreatedBy()));
        objectDO.setLastModifiedBy(getUsername(userService, ctfObject.getLastModifiedBy()));
    }

    /**
     * @param key the key of a message
     * @param bundle the application whose messages hold it
     * @return the message in the site's default locale
     */
    public static String getSystemLocalizedApplicationString(String key, String bundle) {
        return Localizer.getLocalizedApplicationString(key, bundle,
            SfConfiguration.getConfiguration().getSystemDefaultLocale());
    }

    /**
     * Records which objects of a target were copied from which objects of a source (while a
     * project is made from a template, or a folder copied), so that later copy steps can point
     * references to the copies. The ids are added to those recorded for the same source and
     * target before.
     *
     * @param sourceKey the project (or folder) copied from
     * @param targetKey the project (or folder) copied to
     * @param objectsMap the ids of the copies by the ids of the objects they were copied from
     */
    public static void addInObjectsMap(SfKey sourceKey, SfKey targetKey, Map objectsMap) {
        CacheService cacheService = ServiceUtil.getCacheService();
        String cacheKey = sourceKey.getGuid() + targetKey.getGuid();
        Map cachedMap = (Map) cacheService.getCachedObject(TEMPLATED_OBJECTS_CACHE, cacheKey);
        Map newMap = (cachedMap == null) ? new HashMap() : new HashMap(cachedMap);
        newMap.putAll(objectsMap);
        cacheService.putCachedObject(TEMPLATED_OBJECTS_CACHE, cacheKey, newMap);
    }

    private static String getUsername(UserService userService, String userId) {
        if (userId == null) {
            return null;
        }
        try {
            return userService.getUsername(userId, new String[0]);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }
}
