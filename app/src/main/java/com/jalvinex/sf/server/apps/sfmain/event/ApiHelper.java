package com.jalvinex.sf.server.apps.sfmain.event;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.group.GroupDO;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationDO;
import com.jalvinex.sf.server.services.page.PageComponentDO;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.services.scm.CommitDO;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryParamDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data objects (classes from the package com.jalvinex.sf.server.services.*)
 * can be marshaled as "SOAP data objects" (classes from the package
 * com.galroto.ce.soap60.webservices.*). The coding convention is that there is
 * a helper class called &lt;ENTITY&gt;SoapDOMarshaler with a method rmiToSoap for
 * each data class &lt;ENTITY&gt;DO.
 * 
 * This class discovers and invokes these methods at run-time to convert the data objects 
 * to SOAP form. A helper instance is stored in a static map that caches
 * this information.
 * 
 *
 */
public class ApiHelper {

    private static final Logger logger = Logger.getLogger(ApiHelper.class);
    /**
     * Cache keys ("api.fully.qualified.ClassName") whose lookup failed once. Later calls with the
     * same key throw at once without reflection. Entries are never removed, so a marshaler that
     * becomes available later is not found while this class stays loaded.
     */
    private static final Set<String> UNMARSHALABLE_CLASSES = Collections
            .newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Helpers keyed as above. ConcurrentHashMap allows lookups from several threads without a
     * lock; two threads that miss at the same time may both build a helper, and the later put
     * wins.
     */
    private static final Map<String, ApiHelper> CLASS_MARSHALERS = new ConcurrentHashMap<String, ApiHelper>();
    private static final String SFMAIN_APPNAME = "sfmain";
    private static final String SFMAIN_APPNAME_OVERRIDE = "cemain";
    /**
     * Both levels use the same package prefix; getMarshalPrefix is what rejects any other level.
     */
    public static final String MARSHALER_PREFIX_61 = "com.galroto.ce.soap60.webservices";
    public static final String MARSHALER_PREFIX_62 = "com.galroto.ce.soap60.webservices";
    public static final String MARSHALER_SUFFIX = "SoapDOMarshaler";
    public static final String DELIM = ".";

    private Object mMarshalerInstance;
    private Method mMarshallerMethod;
    private Method mUnmarshallerMethod;
    private boolean mMarshalerInstanceCacheable;

    /**
     * determineCacheable runs last because it calls into the marshaler instance, which must
     * already be assigned.
     */
    public ApiHelper(Object marshalerInstance, Method marshallerMethod, Method unmarshallerMethod) {
        mMarshalerInstance = marshalerInstance;
        mMarshallerMethod = marshallerMethod;
        mUnmarshallerMethod = unmarshallerMethod;
        determineCacheable();

    }

    @SuppressFBWarnings(value = "REC_CATCH_EXCEPTION")
    private void determineCacheable() {
        try {
            Method method = mMarshalerInstance.getClass().getMethod(
                    "isStateless");
            mMarshalerInstanceCacheable = (Boolean) method.invoke(
                    mMarshalerInstance, (Object[]) null);
        } catch (Exception exception) {
            mMarshalerInstanceCacheable = true;
        }
    }

    /**
     * When this is false, generateApiHelper rebuilds the helper on every call.
     */
    public boolean isCacheable() {
        return mMarshalerInstanceCacheable;
    }

    /**
     * Invoke the marshaler method to translate an RMI DataObject to its SOAP
     * counterpart.
     * 
     * @param objectDO
     *            the service layer data object
     * @return the SOAP object
     */
    public Object rmiToSoap(ObjectDO objectDO) {
        // Any failure, including one thrown by the marshaler or a wrong argument type, yields
        // null. Callers cannot tell this apart from a marshaler that returned null.
        try {
            return mMarshallerMethod.invoke(mMarshalerInstance, objectDO);
        } catch (Exception exception) {
            logger.error("Exception in rmiToSoap", exception);
            return null;
        }
    }

    /**
     * Invoke the marshaler method to translate a SOAP DataObject to its RMI
     * counterpart.
     * 
     * @param object
     *            the SOAP object
     * @return the service layer data object
     */
    public ObjectDO soapToRmi(Object object) {
        // A result that is not an ObjectDO also gives null, because the ClassCastException is
        // caught.
        try {
            return (ObjectDO) mUnmarshallerMethod
                    .invoke(mMarshalerInstance, object);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Find the appropriate marshaler method at run-time for the given
     * data class, invoke it, and return the result.
     * 
     * @param api
     *            the API version (e.g. "6.1") for which this SOAP conversion is
     *            meant
     * @param eventObject
     *            the DO to be marshaled
     * @return the marshaled DO
     * @throws InvalidApiLevelException
     *             if the API level is not a supported one
     * @throws UnsupportedEventObjectTypeException
     */
    public static Object marshalDataObject(String api, ObjectDO eventObject)
            throws InvalidApiLevelException,
            UnsupportedEventObjectTypeException {
        // A null session key makes the marshaler come from its no-argument getInstance().
        return marshalDataObject(api, eventObject, null);
    }

    /**
     * Same as above but pass the UserSessionKey to enable session-specific
     * marshaling.
     * 
     * @param api
     * @param eventObject
     * @param userSessionKey
     * @return
     * @throws InvalidApiLevelException
     * @throws UnsupportedEventObjectTypeException
     */
    public static Object marshalDataObject(String api, ObjectDO eventObject,
            UserSessionKey userSessionKey) throws InvalidApiLevelException,
            UnsupportedEventObjectTypeException {
        return generateApiHelper(api, eventObject, userSessionKey).rmiToSoap(
                eventObject);
    }

    /**
     * Converts a SOAP object back to its data object, using the marshaler
     * found for the class of the given data object.
     * 
     * @param api
     * @param eventObject
     * @param soapObject
     * @param userSessionKey
     * @return
     * @throws InvalidApiLevelException
     * @throws UnsupportedEventObjectTypeException
     */
    public static ObjectDO unmarshalDataObject(String api,
            ObjectDO eventObject, Object soapObject,
            UserSessionKey userSessionKey) throws InvalidApiLevelException,
            UnsupportedEventObjectTypeException {
        return generateApiHelper(api, eventObject, userSessionKey).soapToRmi(
                soapObject);
    }

    @SuppressFBWarnings(value = "REC_CATCH_EXCEPTION")
    private static ApiHelper generateApiHelper(String api,
            ObjectDO eventObject, UserSessionKey userSessionKey)
            throws UnsupportedEventObjectTypeException,
            InvalidApiLevelException {
        // Keyed on the runtime class. A subclass of a DO gets its own cache entry and matches none
        // of the special cases below, which compare classes exactly.
        String dataClassFqn = eventObject.getClass().getName();
        // For example "6.2.com.jalvinex.sf.server.services.tracker.ArtifactDO".
        String cacheKey = api + DELIM + dataClassFqn;
        ApiHelper marshaler = CLASS_MARSHALERS.get(cacheKey);
        // A cached, cacheable helper is returned whatever userSessionKey is passed. Only a miss or
        // a non-cacheable helper leads to the failure check and a rebuild.
        if (marshaler == null || !marshaler.isCacheable()) {
            if (UNMARSHALABLE_CLASSES.contains(cacheKey)) {
                throw new UnsupportedEventObjectTypeException(dataClassFqn);
            } else {
                String typeName = null;
                // Lowercased so it fits the package path. The API level is not validated yet; that
                // happens in getMarshalPrefix.
                String application = getApiApplicationName(api, eventObject
                        .getType().getApplicationName().toLowerCase());
                // Special cases where the SOAP application or type name
                // differs from the data object's type
                if (eventObject.getClass().equals(FieldDO.class)) {
                    if (api.equals(CustomEventConstants.API_LEVEL_61)) {
                        application = "tracker";
                        typeName = "TrackerField";
                    } else if (api.equals(CustomEventConstants.API_LEVEL_62)) {
                        application = "tracker";
                        typeName = "TrackerField2";
                    }
                } else if (eventObject.getClass().equals(ArtifactDO.class)) {
                    if (api.equals(CustomEventConstants.API_LEVEL_62)) {
                        typeName = "Artifact2";
                    }
                } else if (eventObject.getClass().equals(GroupDO.class)) {
                    typeName = "UserGroup";
                } else if (eventObject.getClass().equals(
                        LinkedApplicationDO.class)) {
                    // Forced to sfmain whatever the type reports, which becomes cemain at levels
                    // 6.1 and 6.2.
                    application = getApiApplicationName(api, SFMAIN_APPNAME);
                    if (api.equals(CustomEventConstants.API_LEVEL_62)) {
                        typeName = "LinkedApplication2";
                    }
                } else if (eventObject.getClass().equals(UserDO.class)) {
                    if (api.equals(CustomEventConstants.API_LEVEL_62)) {
                        typeName = "User2";
                    }
                } else if (eventObject.getClass().equals(ForumDO.class)) {
                    if (api.equals(CustomEventConstants.API_LEVEL_62)) {
                        typeName = "Forum2";
                    }
                } else if (eventObject.getClass().equals(DocumentDO.class)) {
                    if (api.equals(CustomEventConstants.API_LEVEL_62)) {
                        typeName = "Document2";
                    }
                } else if (eventObject.getClass().equals(PageComponentDO.class)) {
                    if (api.equals(CustomEventConstants.API_LEVEL_62)) {
                        typeName = "PageComponent2";
                    }
                } else if (eventObject.getClass()
                        .equals(PlanningFolderDO.class)) {
                    if (api.equals(CustomEventConstants.API_LEVEL_62)) {
                        typeName = "PlanningFolder5";
                    }
                } else if (eventObject.getClass().equals(
                        PluggableComponentDO.class)) {
                    if (api.equals(CustomEventConstants.API_LEVEL_62)) {
                        typeName = "PluggableComponent5";
                    }
                } else if (eventObject.getClass().equals(CommitDO.class)) {
                    if (api.equals(CustomEventConstants.API_LEVEL_62)) {
                        typeName = "Commit2";
                    }
                } else if (eventObject.getClass().equals(RepositoryDO.class)) {
                    if (api.equals(CustomEventConstants.API_LEVEL_62)) {
                        typeName = "Repository2";
                    }
                } else if (eventObject.getClass().equals(
                        RepositoryParamDO.class)) {
                    if (api.equals(CustomEventConstants.API_LEVEL_62)) {
                        typeName = "RepositoryParameter2";
                    }
                } else if (eventObject.getClass().equals(TrackerDO.class)) {
                    if (api.equals(CustomEventConstants.API_LEVEL_62)) {
                        typeName = "Tracker3";
                    }
                } else if (eventObject.getClass().equals(FolderDO.class)) {
                    application = getApiApplicationName(api, SFMAIN_APPNAME);
                    typeName = "GenericFolder";
                } else if (eventObject.getClass().equals(RoleDO.class)) {
                    // Role marshalers sit under "rbac" at every level.
                    application = "rbac";
                    typeName = "Role";
                }
                if (typeName == null) {
                    typeName = eventObject.getType().getObjectTypeName();
                }
                // For example, level 6.2 with an ArtifactDO whose type reports application
                // "tracker" gives
                // "com.galroto.ce.soap60.webservices.tracker.Artifact2SoapDOMarshaler". An
                // invalid level throws here, outside the try, so it is never recorded as
                // unmarshalable.
                String marshalerName = getMarshalPrefix(api) + DELIM
                        + application + DELIM + typeName + MARSHALER_SUFFIX;
                if (logger.isDebugEnabled()) {
                    logger.debug("marshalerName " + marshalerName);
                }
                try {
                    Class marshalerClass = Class.forName(marshalerName);
                    // The class must have both rmiToSoap(Object) and soapToRmi(Object); if either
                    // is missing, the key is recorded as unmarshalable.
                    Method marshaller = marshalerClass.getMethod("rmiToSoap",
                            Object.class);
                    Method unmarshaller = marshalerClass.getMethod("soapToRmi",
                            Object.class);
                    Object marshalerInstance = null;
                    // check if this marshaler supports a custom UserSession
                    if (userSessionKey != null) {
                        // A marshaler without getInstance(UserSessionKey), or one whose
                        // getInstance returns null, falls back to the no-argument factory. Other
                        // failures of this call go to the outer catch.
                        try {
                            Method method = marshalerClass.getMethod(
                                    "getInstance", UserSessionKey.class);
                            marshalerInstance = method.invoke(null,
                                    userSessionKey);
                        } catch (NoSuchMethodException exception) {
                            marshalerInstance = null;
                        }
                    }
                    // if marshalerInstance is still null, use the default
                    // getInstance
                    if (marshalerInstance == null) {
                        // getInstance is static, so it is invoked with a null target.
                        Method method = marshalerClass.getMethod("getInstance");
                        marshalerInstance = method.invoke(null, (Object[]) null);
                    }
                    marshaler = new ApiHelper(marshalerInstance, marshaller,
                            unmarshaller);
                    // A rebuilt non-cacheable helper replaces the previous entry.
                    CLASS_MARSHALERS.put(cacheKey, marshaler);
                } catch (Exception exception) {
                    // Recorded before throwing so later calls fail fast. This also covers a
                    // getInstance call that fails only once.
                    UNMARSHALABLE_CLASSES.add(cacheKey);
                    logger.error("Exception in generateApiHelper "
                            + cacheKey, exception);
                    throw new UnsupportedEventObjectTypeException(dataClassFqn);
                }
            }
        }
        return marshaler;
    }

    /**
     * Maps sfmain to cemain at levels 6.1 and 6.2; any other name or level passes through
     * unchanged.
     */
    private static String getApiApplicationName(String apiVersion,
            String applicationName) {
        // sfmain is exposed as cemain in these API levels
        if (CustomEventConstants.API_LEVEL_61.equals(apiVersion)
                || CustomEventConstants.API_LEVEL_62.equals(apiVersion)) {
            if (SFMAIN_APPNAME.equals(applicationName)) {
                return SFMAIN_APPNAME_OVERRIDE;
            }
        }
        return applicationName;
    }

    private static String getMarshalPrefix(String api)
            throws InvalidApiLevelException {
        if (CustomEventConstants.API_LEVEL_61.equals(api)) {
            return MARSHALER_PREFIX_61;
        } else if (CustomEventConstants.API_LEVEL_62.equals(api)) {
            return MARSHALER_PREFIX_62;
        } else {
            throw new InvalidApiLevelException(api);
        }
    }
}
