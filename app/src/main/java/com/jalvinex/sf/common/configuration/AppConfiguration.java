package com.jalvinex.sf.common.configuration;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.services.configuration.AppConfigurationDO;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Site settings kept by the application configuration service (edited on the application
 * configuration page). Each constant names one stored setting and gives its current value,
 * converted to the setting's type; when the setting is not stored or its value cannot be read as
 * that type, the constant's default is returned.
 */
public enum AppConfiguration {

    /** Whether monitoring mails are sent for relationship changes (Boolean). */
    NOTIFY_RELATIONSHIP_UPDATES("notify_relationship_updates", Boolean.class, Boolean.FALSE),

    /** Connection timeout of calls to EventQ, in milliseconds (Integer). */
    EVENTQ_CONNECTION_TIMEOUT("eventq_connection_timeout", Integer.class, Integer.valueOf(10000)),

    /** Read timeout of calls to EventQ, in milliseconds (Integer). */
    EVENTQ_SOCKET_TIMEOUT("eventq_socket_timeout", Integer.class, Integer.valueOf(30000)),

    /** Number of threads used by a mass artifact import; 0 or less keeps the importer's own (Integer). */
    MASS_IMPORT_THREADS_COUNT("mass_import_threads_count", Integer.class, Integer.valueOf(0)),

    /** Largest number of artifacts one mass import may hold (Integer). */
    MASS_IMPORT_ARTIFACTS_LIMIT("mass_import_artifacts_limit", Integer.class, Integer.valueOf(1000)),

    /** Comma separated file extensions that may not be uploaded; empty allows every file (String). */
    PROHIBITED_FILE_TYPES("prohibited_file_types", String.class, "");

    private static final Logger smLogger = Logger.getLogger(AppConfiguration.class);

    /** The name of the stored setting. */
    private final String mKey;

    /** The type of the value. */
    private final Class<?> mType;

    /** The value used when the setting is not stored. */
    private final Object mDefaultValue;

    private AppConfiguration(String key, Class<?> type, Object defaultValue) {
        mKey = key;
        mType = type;
        mDefaultValue = defaultValue;
    }

    /**
     * @return the name of the stored setting
     */
    public String getKey() {
        return mKey;
    }

    /**
     * @return the current value of the setting, as a Boolean, Integer or String depending on the
     *         setting
     */
    public Object getValue() {
        String stored;
        try {
            AppConfigurationDO configuration = ServiceUtil.getAppConfigurationService().getAppConfigurationData(mKey,
                    new UserSessionKey[0]);
            stored = (configuration == null) ? null : configuration.getValue();
        } catch (NoSuchObjectException e) {
            smLogger.warn("Application configuration " + mKey + " is not stored, using its default");
            return mDefaultValue;
        }
        if (stored == null) {
            return mDefaultValue;
        }
        if (mType == Boolean.class) {
            return Boolean.valueOf(stored.trim());
        }
        if (mType == Integer.class) {
            try {
                return Integer.valueOf(stored.trim());
            } catch (NumberFormatException e) {
                smLogger.warn("Application configuration " + mKey + " is not a number: " + stored);
                return mDefaultValue;
            }
        }
        return stored;
    }
}
