package com.jalvinex.sf.client.common;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.types.ObjectType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The ApplicationSessionUtil is used to set/retrieve user specific
 * preferences in the current application session.  User specific
 * preferences are specified on a per application basis (i.e. display
 * fields).
 * 
 */
public abstract class ApplicationSessionUtil {

    // The logger.
    private static final Logger smLogger = Logger.getLogger(ApplicationSessionUtil.class);

    // The name to give the default application
    private static final String DEFAULT_APP_NAME = "_defaultApp";

    // The key used to store the list of application preferences in session
    private static final String PREFERENCE_KEY = "_appPreferences";

    // The name delimeter
    private static final String NAME_DELIMETER = "@";
    
    /**
     * Returns the object type string.  Returns "None" if object type is null.
     * 
     * @param objectType the object type
     * @return the object type string
     */
    private static String getObjectTypeString(ObjectType objectType) {
        // A null type still produces a key, so preferences can be saved without a type; they are
        // stored under "None", e.g. "None@columns".
        if (objectType == null) {
            return "None";
        }
        return objectType.getTypeString();
    }
    
    /**
     * Returns the application being referenced by the request.  Returns
     * DEFAULT_APP_NAME if no name given.
     * 
     * @return the application name
     */
    private static String getApplicationFromRequest(HttpServletRequest request) {
        String appName = RequestUtil.getBundle(request);
        // An empty bundle is treated like a missing one, so all such requests share the preference
        // set stored under DEFAULT_APP_NAME.
        if (appName == null || "".equals(appName)) {
            appName = DEFAULT_APP_NAME;
        }
        return appName;
    }
    
    /**
     * Returns the preference key in the format: [objectType]@[preferenceName]
     * 
     * @param objectType the object type
     * @param preferenceName preference name
     * @return the preference key
     */
    private static String getPreferenceKey(ObjectType objectType, String preferenceName) {
        // Neither part is escaped, so a key is unambiguous only while the type string contains no
        // "@".
        return getObjectTypeString(objectType) + NAME_DELIMETER + preferenceName;
    }
    
    /**
     * Returns the application preference corresponding to this request.
     * 
     * @param request the http request
     * @return the application preference object.
     */
    private static ApplicationPreference getApplicationPreference(HttpServletRequest request) {
        
        // Get the session
        HttpSession session = request.getSession();
        
        // Get the application name corresponding to this request.
        String appName = getApplicationFromRequest(request);

        // Get the preference map out of the session
        Map appPrefMap = (Map) session.getAttribute(PREFERENCE_KEY);
        // The new map goes into the session before any entry is added. Later puts change that same
        // map object, so the attribute is never set again.
        if (appPrefMap == null) {
            appPrefMap = new HashMap();
            session.setAttribute(PREFERENCE_KEY, appPrefMap);
        }
        
        // Get the application preference.  Create if necessary.
        ApplicationPreference appPref = (ApplicationPreference) appPrefMap.get(appName);
        // An entry whose stored name differs from its map key is replaced by an empty one,
        // dropping whatever preferences it held.
        if (appPref == null || !appName.equals(appPref.getApplicationName())) {
            appPref = new ApplicationPreference(appName);
            appPrefMap.put(appName, appPref);
        }

        return appPref;
    }
    
    /**
     * Sets a string preference on the session for the corresponding request
     * application. 
     * 
     * @param request the http request
     * @param objectType the object type
     * @param preferenceName the preference name
     * @param preferenceValue the preference value
     */
    public static void setPreferenceValue(HttpServletRequest request, 
            ObjectType objectType, String preferenceName, String preferenceValue) {
        // Both setters share one key space, so a string stored here replaces an array stored under
        // the same type and name, and the other way round.
        setPreference(request, objectType, preferenceName, preferenceValue);
    }
    
    /**
     * Sets a string array preference on the session for the corresponding
     * request application.
     *   
     * @param request the http request
     * @param objectType the object type
     * @param preferenceName the preference name
     * @param preferenceValue the preference values
     */
    public static void setPreferenceValues(HttpServletRequest request,
            ObjectType objectType, String preferenceName,
            String[] preferenceValue) {
        setPreference(request, objectType, preferenceName, preferenceValue);
    }
    
    /**
     * Retrieves a string preference that was set for a const 
     * object type and name for the corresponding request application.  
     * Null is returned if no preference exists. 
     *
     * @param request the http request
     * @param objectType the object type to retrieve the preference for
     * @param preferenceName the preference name
     * @return the saved preference
     */
    public static String getPreferenceValue(HttpServletRequest request, 
            ObjectType objectType, String preferenceName) {
        Object value = getPreference(request, objectType, preferenceName);
        
        // Null check
        if (value == null) {
            return null;
        }

        // Type check.  If it's a string array, then take the first.  If its
        // a string, then just return it.  Otherwise, cast exception. 
        if (value instanceof String[]) {
            // An array stored under a single-value name yields its first element, or null when the
            // array is empty.
            smLogger.warn("Found string array but expected a string.  " + 
                    "Name: " + preferenceName + ", " +
                    "Type: " + getObjectTypeString(objectType));
            String[] valueArray = (String[]) value;
            if (valueArray.length > 0) {
                return valueArray[0];
            } else {
                return null;
            }
        } else {
            // A stored value that is neither a String nor a String[] makes this cast throw
            // ClassCastException.
            return (String) value;
        }
    }
    
    /**
     * Retrieves a string array preference that was set for a const 
     * object type and name for the corresponding request application.
     * Null is returned if no preference exists.
     * 
     * @param request the request
     * @param objectType the object type
     * @param preferenceName the preference name
     * @return the saved preference
     */    
    public static String[] getPreferenceValues(HttpServletRequest request, 
            ObjectType objectType, String preferenceName) {
        Object value = getPreference(request, objectType, preferenceName);
        
        // Null check
        if (value == null) {
            return null;
        }
        
        // Type check.  If it's a string, then just return it in an array.
        // Otherwise cast
        if (value instanceof String) {
            smLogger.warn("Found string but expected a string array.  " + 
                    "Name: " + preferenceName + ", " +
                    "Type: " + getObjectTypeString(objectType));
            // A lone string is wrapped in a one-element array, so callers always get an array or
            // null.
            return new String[] { (String) value};
        } else {
            return (String[]) value;
        }
    }

    /**
     * Retrieves the preference for the corresponding application,
     * object type and preference name.
     * 
     * @param request the http request
     * @param objectType the object type to retrieve the preference for
     * @param preferenceName name of the preference.
     * @return the saved preference or null.
     */
    private static Object getPreference(HttpServletRequest request, 
            ObjectType objectType, String preferenceName) {
        // Reading creates the session, the preference map and an empty entry for the application
        // when they are absent, because getApplicationPreference always does so.
        ApplicationPreference appPref = getApplicationPreference(request);
        String prefKey = getPreferenceKey(objectType, preferenceName);
        return appPref.getPreference(prefKey);
    }
    
    /**
     * Sets the preference given the request, object type, 
     * preference name, and value.
     * 
     * @param request the http request
     * @param objectType typically the const single artifact object type.
     * @param preferenceName the preference name
     * @param preferenceValue the value to save
     */
    private static void setPreference(HttpServletRequest request, 
            ObjectType objectType, String preferenceName, Object preferenceValue) {
        ApplicationPreference appPref = getApplicationPreference(request);
        String prefKey = getPreferenceKey(objectType, preferenceName);
        appPref.setPreference(prefKey, preferenceValue);
    }
        
    /**
     * Stores application preferences
     * 
     */
    private static class ApplicationPreference implements Serializable {

	/**
	 * Serial Version ID
	 */
	private static final long serialVersionUID = -2797205995306565237L;

	// Variables
        private String mApplicationName;
        /**
         * The outer class only puts String and String[] values here, keyed by
         * "[objectType]@[preferenceName]". The class is Serializable so it can be kept as a
         * session attribute.
         */
        private Map mPreferenceMap = new HashMap();
        
        /**
         * Constructor
         * 
         * @param applicationName the application name.
         */
        ApplicationPreference(String applicationName) {
            mApplicationName = applicationName;
        }
        
        /**
         * Returns the application name.
         * 
         * @return the application name.
         */
        String getApplicationName() {
            return mApplicationName;
        }
    
        /**
         * Set a preference.
         * 
         * @param preferenceKey the preference key
         * @param preferenceValue the preference value
         */
        public void setPreference(String preferenceKey, Object preferenceValue) {
            // A later value replaces the earlier one for the key. Storing null makes the
            // preference read back as null, the same as never set.
            mPreferenceMap.put(preferenceKey, preferenceValue);
        }
        
        /**
         * Retrieve a preference.
         * 
         * @param preferenceKey the preference key
         * @return the preference value stored for the key or null.
         */
        public Object getPreference(String preferenceKey) {
            return mPreferenceMap.get(preferenceKey);
        }
        
    }
    
}
