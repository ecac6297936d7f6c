/*
 * Builds, for one SOAP API level, dynamic proxies around web service classes loaded by reflection
 * from a package derived from that level. It also provides builders that fill the level's filter,
 * named-value, field-value and sort-key types by reflection. The constructor derives the base
 * package first, then loads each service into a map keyed by short application name, then loads
 * the value classes and makes typed empty arrays; the getters only read that map. Every service
 * call goes through ServiceProxy, which turns most failures into a null return. Session keys come
 * from the installed SoapSessionKeyGenerator, which is given this tool and reads its request.
 */
package com.jalvinex.sf.customization.tools;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.saturn.client.apps.main.SoapVersion;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ApiTool {
    private static final Logger smLogger = Logger.getLogger(ApiTool.class);
    private static final String CN_WS_BASE_PACKAGE = "com.galroto.ce";
    private static final String SOAP_SESSION_KEY = "SoapSessionKey";
    private static final String SOAP60 = "soap60";
    /**
     * API level string, e.g. "soap60"; it is the package segment for every loaded class and the
     * suffix of the session key identifier.
     */
    private final String mApiLevel;
    private Class mSoapFilterClass;
    private Class mSoapNamedValuesClass;
    private Class mSoapFieldValuesClass;
    private Class mSoapSortKeyClass;
    private Object mEmptyFilter;
    private Object mEmptyNamedValues;
    private Object mEmptyFieldValues;
    private Object mEmptySortKey;
    /**
     * Maps an application name such as "tracker" to the proxy for that service's I-prefixed
     * interface; filled only in the constructor.
     */
    private Map mSoapInterfaces;
    private String mInvalidSessionFault;
    private String mBasePackage;
    private HttpServletRequest mRequest;
    /**
     * True only when a request was given and its "isLoggedIn" attribute is Boolean.TRUE;
     * getSessionKey returns null while it is false.
     */
    private boolean mIsLoggedIn;
    private SoapSessionKeyGenerator soapSessionKeyGenerator;

    /**
     * Example: apiLevel "soap60" gives base package com.galroto.ce.soap60 and fault name
     * com.galroto.ce.soap60.fault.InvalidSessionFault. The base package must be set before any
     * service or value class is loaded, since every class name is built from it; a missing class
     * or a failing service constructor throws SfSystemException and no tool is created. A null
     * request is accepted and leaves the tool logged out.
     */
    public ApiTool(String apiLevel, HttpServletRequest request) {
        mSoapInterfaces = new HashMap();

        // Save the SOAP API level.
        mApiLevel = apiLevel;

        // Installs the generator that getSessionKey delegates to.
        setSoapSessionKeyGenerator(apiLevel);

        // The base package is where all of the SOAP classes are prefixed with.
        mBasePackage = CN_WS_BASE_PACKAGE + "." + getApiLevel();

        // This is the fully qualified name of the invalid session fault.
        mInvalidSessionFault = mBasePackage + ".fault.InvalidSessionFault";

        // Save a reference to the servlet request.
        mRequest = request;

        // Instantiate each of the individual Web services.
        addSoapInterface("discussion", "DiscussionAppSoap");
        addSoapInterface("docman", "DocumentAppSoap");
        addSoapInterface("frs", "FrsAppSoap");
        addSoapInterface("integrationdata", "IntegrationDataAppSoap");
        addSoapInterface("news", "NewsAppSoap");
        addSoapInterface("rbac", "RbacAppSoap");
        addSoapInterface("scm", "ScmAppSoap");
        addSoapInterface("taskmgr", "TaskAppSoap");
        addSoapInterface("tracker", "TrackerAppSoap");
        addSoapInterface("wiki", "WikiAppSoap");
        addSoapInterface("categorization", "CategorizationAppSoap");
        addSoapInterface("page", "PageAppSoap");
        addSoapInterface("cemain", "GalroToSoap");
        addSoapInterface("planning", "PlanningAppSoap");
        
        // Initialize our soap filter classes.
        try {
            // Each value class is loaded separately, so a missing one fails the constructor with
            // its own ClassNotFoundException as the cause.
            mSoapFilterClass = Class.forName(mBasePackage + ".types.SoapFilter");
        } catch (ClassNotFoundException e) {
            throw new SfSystemException("Unable to initialize SOAP tool.", e);
        }

        try {
            mSoapNamedValuesClass = Class.forName(mBasePackage + ".types.SoapNamedValues");
        } catch (ClassNotFoundException e) {
            throw new SfSystemException("Unable to initialize SOAP tool.", e);
        }

        try {
            mSoapFieldValuesClass = Class.forName(mBasePackage + ".types.SoapFieldValues");
        } catch (ClassNotFoundException e) {
            throw new SfSystemException("Unable to initialize SOAP tool.", e);
        }

        try {
            mSoapSortKeyClass = Class.forName(mBasePackage + ".types.SoapSortKey");
        } catch (ClassNotFoundException e) {
            throw new SfSystemException("Unable to initialize SOAP tool.", e);
        }

        // Create an empty array for each special value type.
        mEmptyFilter = Array.newInstance(mSoapFilterClass, 0);
        // These zero-length arrays fix the runtime element type for List.toArray in the builders
        // below, so their getters return arrays of the level's classes rather than Object[].
        mEmptyFieldValues = Array.newInstance(mSoapFieldValuesClass, 0);
        mEmptySortKey = Array.newInstance(mSoapSortKeyClass, 0);

        mIsLoggedIn = false;
        // Only an attribute equal to Boolean.TRUE counts; a missing attribute, a String "true" or
        // a null request leaves the flag false.
        if (mRequest != null) {
            mIsLoggedIn = Boolean.TRUE.equals(mRequest.getAttribute("isLoggedIn"));
        }
    }

    private void setSoapSessionKeyGenerator(String apiLevel) {
        soapSessionKeyGenerator = new Soap60SessionKeyGenerator();
    }

    /**
     * Example: ("tracker", "TrackerAppSoap") at level "soap60" loads
     * com.galroto.ce.soap60.webservices.tracker.TrackerAppSoap and its interface
     * ITrackerAppSoap. mBasePackage must already be set. Any failure aborts the whole constructor.
     */
    private void addSoapInterface(String application, String className) {
        try {
            String appPackage = mBasePackage + ".webservices." + application + ".";
            // Both the implementation class and its interface must exist in the application's
            // package; the proxy is typed by the interface, so callers cast a getter's result to
            // it.
            Class soapClass = Class.forName(appPackage + className);
            Class soapInterface = Class.forName(appPackage + "I" + className);
            // Class.newInstance needs an accessible no-argument constructor; any exception or
            // Error from loading or construction is wrapped below.
            Object serviceInstance = soapClass.newInstance();
            mSoapInterfaces.put(application, ServiceProxy.createProxy(soapInterface, serviceInstance, mIsLoggedIn));
        } catch (Throwable e) {
            throw new SfSystemException("Unable to load soap service: " + application + " - " + className, e);
        }
    }

    private String getApiLevel() {
        return mApiLevel;
    }

    /**
     * Each getter returns the proxy stored under its key, or null if that key is absent; callers
     * cast the result to the level's service interface.
     */
    public Object getDiscussionApp() {
        return mSoapInterfaces.get("discussion");
    }

    public Object getDocumentApp() {
        return mSoapInterfaces.get("docman");
    }

    public Object getFrsApp() {
        return mSoapInterfaces.get("frs");
    }

    public Object getIntegrationDataApp() {
        return mSoapInterfaces.get("integrationdata");
    }

    public Object getNewsApp() {
        return mSoapInterfaces.get("news");
    }

    public Object getRbacApp() {
        return mSoapInterfaces.get("rbac");
    }

    public Object getScmApp() {
        return mSoapInterfaces.get("scm");
    }

    /**
     * The main service is stored under the key "cemain".
     */
    public Object getSourceForge() {
        Object mainApp;

        mainApp = mSoapInterfaces.get("cemain");

        return mainApp;
    }

    public HttpServletRequest getRequest() {
        return mRequest;
    }

    /**
     * Example: level "soap60" gives "SoapSessionKey_soap60".
     */
    public String getSessionKeyIdentifier() {
        return SOAP_SESSION_KEY + "_" + getApiLevel();
    }

    public Object getTaskApp() {
        return mSoapInterfaces.get("taskmgr");
    }

    public Object getTrackerApp() {
        return mSoapInterfaces.get("tracker");
    }

    public Object getWikiApp() {
        return mSoapInterfaces.get("wiki");
    }

    public Object getCategorizationApp() {
        return mSoapInterfaces.get("categorization");
    }

    public Object getPageApp() {
        return mSoapInterfaces.get("page");
    }

    public Object getPlanningApp() {
        return mSoapInterfaces.get("planning");
    }

    public Object getEmptyFilter() {
        return mEmptyFilter;
    }

    /**
     * The builders are inner classes, so each uses this tool's loaded value classes and empty
     * arrays; every call returns a new, empty builder.
     */
    public SoapFilter createFilter() {
        return new SoapFilter();
    }

    public SoapNamedValue createNamedValue() {
        return new SoapNamedValue();
    }

    public SoapFieldValues createFieldValues() {
        return new SoapFieldValues();
    }

    public SoapSortKey createSortKey() {
        return new SoapSortKey();
    }

    /**
     * Returns null when logged out or when the level differs from SOAP60's common name; otherwise
     * the generator's result, which can itself be null. Being logged in implies a non-null
     * request, which the generator reads.
     */
    public String getSessionKey() {
        // If this user is not logged in, return null. This should only occur
        // when calling a method that does not require a user to log in.
        if (!isLoggedIn()) {
            return null;
        }

        getSessionKeyIdentifier();
        String sessionKey = null;

        // Only the SOAP60 API level generates a session key.
        if (SoapVersion.SOAP60.getCommonName().equals(mApiLevel)) {

            sessionKey = soapSessionKeyGenerator.generateSoapSessionKey(this);

        }
        return sessionKey;
    }

    public boolean isLoggedIn() {
        return mIsLoggedIn;
    }

    /**
     * Forwards each interface call to the wrapped service instance by reflection, so callers use
     * the service through its interface while failures become null returns.
     */
    public static class ServiceProxy implements InvocationHandler {
        private Object mSoapApp;
        private boolean mIsLoggedIn;

        private ServiceProxy(Object soapApp, boolean isLoggedIn) {
            mSoapApp = soapApp;
            mIsLoggedIn = isLoggedIn;
        }

        /**
         * Interface methods are invoked directly on serviceImpl, so it must implement
         * serviceInterface; otherwise each call fails with IllegalArgumentException, which the
         * catch-all branch turns into null.
         */
        public static Object createProxy(Class serviceInterface, Object serviceImpl, boolean isLoggedIn) {
            return Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class[]{serviceInterface}, new ServiceProxy(serviceImpl, isLoggedIn));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (mIsLoggedIn) {
                // When the flag is set, just return null from all methods.
                return null;
            }

            // Proxy the method as normal. If a SOAP fault occurs, it will be
            // the cause for an exception thrown by this call.
            try {
                // An exception thrown inside the service arrives wrapped in
                // InvocationTargetException, whose target is the SOAP fault.
                return method.invoke(mSoapApp, args);
            } catch (InvocationTargetException e) {
                if (e.getTargetException() != null) {
                    // If the method used was keepAlive, we need to throw this
                    // exception up so the session key is correctly reported.
                    if ("keepAlive".equals(method.getName())) {
                        // Example: a keepAlive call failing with the level's InvalidSessionFault
                        // rethrows that fault, unwrapped, to the caller.
                        throw e.getTargetException();
                    }

                    // Otherwise, the exception can be ignored but a warning
                    // should be emitted.
                    smLogger.warn("Failed to invoke method ["
                            + mSoapApp.getClass().getName() + ":: "
                            + method.getName() + "]: "
                            + e.getTargetException().getMessage());
                }
                // Every other method returns null on failure; for a method with a primitive return
                // type, the proxy mechanism turns this null into a NullPointerException at the
                // caller.
                return null;
            } catch (Throwable e) {
                // Do not throw an exception on method invocation failure.
                // The specific method will return null. The application
                // will decide how to handle unsuccessful requests.
                return null;
            }
        }
    }

    /**
     * Collects filter objects of the level's SoapFilter class, one per successful addFilter call,
     * in call order; duplicate names are kept.
     */
    public class SoapFilter {
        private List mSoapFilters = new ArrayList();

        public void addFilter(String name, String value) {
            try {
                // If creating or setting the object fails, the pair is dropped and only a debug
                // line is logged, so the returned array can be shorter than the number of calls.
                Object filter = mSoapFilterClass.newInstance();
                Method setName = mSoapFilterClass.getMethod("setName", new Class[]{String.class});
                Method setValue = mSoapFilterClass.getMethod("setValue", new Class[]{String.class});
                setName.invoke(filter, new Object[]{name});
                setValue.invoke(filter, new Object[]{value});
                mSoapFilters.add(filter);
            } catch (Throwable e) {
                smLogger.debug("Unable to create soap filter: " + e.getMessage());
            }
        }

        public Object getFilter() {
            // Example: two successful adds give a level SoapFilter[2] in add order; with none,
            // ArrayList.toArray returns the shared empty array itself.
            return mSoapFilters.toArray((Object[]) mEmptyFilter);
        }
    }

    /**
     * Holds one named-values object; each successful setNamedValue replaces the previous one, and
     * getNamedValue returns null until one succeeds.
     */
    public class SoapNamedValue {
        private Object mSoapNamedValue;

        public void setNamedValue(String[] names, String[] values) {
            try {
                Object namedValue = mSoapNamedValuesClass.newInstance();
                Method setNames = mSoapNamedValuesClass.getMethod("setNames", new Class[]{String[].class});
                Method setValues = mSoapNamedValuesClass.getMethod("setValues", new Class[]{String[].class});
                // names and values are passed through as given; their lengths are not compared
                // here.
                setNames.invoke(namedValue, new Object[]{names});
                setValues.invoke(namedValue, new Object[]{values});
                mSoapNamedValue = namedValue;
            } catch (Throwable e) {
                smLogger.debug("Unable to create soap named value: " + e.getMessage());
            }
        }

        public Object getNamedValue() {
            return mSoapNamedValue;
        }
    }

    /**
     * Collects field-value objects the same way SoapFilter does, each set from parallel names,
     * types and values arrays.
     */
    public class SoapFieldValues {
        private List mSoapFieldValues = new ArrayList();

        public void addFieldValues(String[] names, String[] types, Object[] values) {
            try {
                Object fieldValue = mSoapFieldValuesClass.newInstance();
                Method setNames = mSoapFieldValuesClass.getMethod("setNames", new Class[]{String[].class});
                Method setTypes = mSoapFieldValuesClass.getMethod("setTypes", new Class[]{String[].class});
                Method setValues = mSoapFieldValuesClass.getMethod("setValues", new Class[]{Object[].class});
                setNames.invoke(fieldValue, new Object[]{names});
                setTypes.invoke(fieldValue, new Object[]{types});
                setValues.invoke(fieldValue, new Object[]{values});
                mSoapFieldValues.add(fieldValue);
            } catch (Throwable e) {
                smLogger.debug("Unable to create soap field value: " + e.getMessage());
            }
        }

        public Object getFieldValues() {
            // Returns a level SoapFieldValues[] in add order, or the shared empty array when
            // nothing was added.
            return mSoapFieldValues.toArray((Object[]) mEmptyFieldValues);
        }
    }

    public class SoapSortKey {
        private List mSoapSortKey = new ArrayList();

        /**
         * Each call appends one key; the key string goes to the class's setName setter and the
         * direction to setAscending(boolean).
         */
        public void addSortKey(String key, boolean ascending) {
            try {
                Object sortKey = mSoapSortKeyClass.newInstance();
                Method setKey = mSoapSortKeyClass.getMethod("setName", new Class[]{String.class});
                Method setAscending = mSoapSortKeyClass.getMethod("setAscending", new Class[]{Boolean.TYPE});
                setKey.invoke(sortKey, new Object[]{key});
                // The primitive boolean setter is looked up with Boolean.TYPE and given a boxed
                // value, which reflection unboxes.
                setAscending.invoke(sortKey, new Object[]{Boolean.valueOf(ascending)});
                mSoapSortKey.add(sortKey);
            } catch (Throwable e) {
                smLogger.debug("Unable to create soap sortkey: " + e.getMessage());
            }
        }

        public Object getSortKey() {
            return mSoapSortKey.toArray((Object[]) mEmptySortKey);
        }
    }
}
