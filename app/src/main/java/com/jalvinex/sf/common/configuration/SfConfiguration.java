package com.jalvinex.sf.common.configuration;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/**
 * The configuration of the site, read once and shared by the whole application.
 * <p>
 * The values are set on a {@link ConfigurationDO}, property by property (bean property names,
 * such as "isHostedMode", "overridesDir", "searchRmiPort"), in this order:
 * <ol>
 * <li>the defaults below, which point at this machine (localhost) and at directories of the
 * installation ({@link SfPaths}) and give the event2 thread counts;</li>
 * <li>the properties file "site-configuration.properties" of the runtime configuration
 * directory;</li>
 * <li>system properties "sf.config.&lt;property&gt;".</li>
 * </ol>
 * Properties the data object does not have are ignored. The configuration is itself a
 * {@link ConfigurationDO}.
 */
public final class SfConfiguration extends ConfigurationDO {

    private static final long serialVersionUID = 4682716103581532947L;

    private static final Logger smLogger = Logger.getLogger(SfConfiguration.class);

    /** Name of the configuration file in the runtime configuration directory. */
    private static final String CONFIGURATION_FILE = "site-configuration.properties";

    /** Prefix of the system properties that set configuration values. */
    private static final String SYSTEM_PROPERTY_PREFIX = "sf.config.";

    /** System property telling that the server runs in a cluster. */
    private static final String CLUSTERED_PROPERTY = "sf.clustered";

    private static SfConfiguration smConfiguration;

    private SfConfiguration() {
    }

    /**
     * @return the site configuration, read on the first call
     */
    public static synchronized SfConfiguration getConfiguration() {
        if (smConfiguration == null) {
            smConfiguration = loadConfiguration();
        }
        return smConfiguration;
    }

    /**
     * Replaces the site configuration by the values of the given one (used by tools and tests that
     * run outside the server); null reads the configuration again on the next call.
     */
    public static synchronized void setConfiguration(ConfigurationDO configuration) {
        if (configuration == null || configuration instanceof SfConfiguration) {
            smConfiguration = (SfConfiguration) configuration;
            return;
        }
        SfConfiguration copy = new SfConfiguration();
        try {
            for (PropertyDescriptor descriptor : Introspector.getBeanInfo(ConfigurationDO.class).getPropertyDescriptors()) {
                if (descriptor.getReadMethod() != null && descriptor.getWriteMethod() != null) {
                    descriptor.getWriteMethod().invoke(copy, descriptor.getReadMethod().invoke(configuration));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unable to copy the site configuration", e);
        }
        smConfiguration = copy;
    }

    /**
     * @return true if the server runs as a node of a cluster (system property "sf.clustered")
     */
    public static boolean isClustered() {
        return Boolean.getBoolean(CLUSTERED_PROPERTY);
    }

    private static SfConfiguration loadConfiguration() {
        Properties values = new Properties();
        values.putAll(getDefaults());

        File file = new File(SfPaths.runtimeConfPath(CONFIGURATION_FILE));
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                smLogger.error("Unable to read the site configuration " + file, e);
            }
        } else {
            smLogger.info("No site configuration file " + file + ", using the defaults");
        }

        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(SYSTEM_PROPERTY_PREFIX)) {
                values.setProperty(name.substring(SYSTEM_PROPERTY_PREFIX.length()), System.getProperty(name));
            }
        }

        SfConfiguration configuration = new SfConfiguration();
        apply(configuration, values);
        return configuration;
    }

    /**
     * @return the values used when nothing else sets them
     */
    private static Map<String, String> getDefaults() {
        Map<String, String> defaults = new HashMap<String, String>();
        defaults.put("rootUrl", "http://localhost:8080");
        defaults.put("applicationHost", "localhost");
        defaults.put("publicFqdn", "localhost");
        defaults.put("emailFqdn", "localhost");
        defaults.put("MTAHost", "localhost");
        defaults.put("searchRmiHost", "localhost");
        defaults.put("searchRmiPort", "1099");
        defaults.put("maximumEvent2Threads", "10");
        defaults.put("maximumEvent2SearchThreads", "2");
        defaults.put("overridesDir", SfPaths.dataPath("overrides"));
        defaults.put("autoUpdateFile", SfPaths.dataPath("autoupdate.txt"));
        defaults.put("fileStorageLocation", SfPaths.dataPath("filestorage"));
        defaults.put("avatarsLocation", SfPaths.dataPath("avatars"));
        String serverLogDir = System.getProperty("jboss.server.log.dir");
        defaults.put("logDir", (serverLogDir != null) ? serverLogDir : SfPaths.dataPath("log"));
        return defaults;
    }

    /**
     * Sets each value on the bean property of the same name, converted to the property's type.
     */
    private static void apply(ConfigurationDO configuration, Properties values) {
        Map<String, PropertyDescriptor> properties = new HashMap<String, PropertyDescriptor>();
        try {
            BeanInfo beanInfo = Introspector.getBeanInfo(ConfigurationDO.class);
            for (PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors()) {
                if (descriptor.getWriteMethod() != null) {
                    properties.put(descriptor.getName().toLowerCase(Locale.ENGLISH), descriptor);
                }
            }
        } catch (IntrospectionException e) {
            smLogger.error("Unable to read the configuration properties", e);
            return;
        }

        for (String name : values.stringPropertyNames()) {
            PropertyDescriptor descriptor = properties.get(name.toLowerCase(Locale.ENGLISH));
            if (descriptor == null) {
                smLogger.debug("Configuration value " + name + " is not a configuration property");
                continue;
            }
            Method setter = descriptor.getWriteMethod();
            String text = values.getProperty(name).trim();
            try {
                Object value = convert(text, setter.getParameterTypes()[0], setter.getGenericParameterTypes()[0]);
                setter.invoke(configuration, value);
            } catch (Exception e) {
                smLogger.error("Invalid value for configuration property " + name + ": " + text, e);
            }
        }
    }

    private static Object convert(String text, Class<?> type, Type genericType) {
        if (type == String.class) {
            return text;
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text);
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(text);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(text);
        } else if (type == Locale.class) {
            return Localizer.getLocaleFromString(text);
        } else if (type == TimeZone.class) {
            return TimeZone.getTimeZone(text);
        } else if (Collection.class.isAssignableFrom(type)) {
            boolean locales = genericType instanceof ParameterizedType
                    && ((ParameterizedType) genericType).getActualTypeArguments()[0] == Locale.class;
            List<Object> list = new ArrayList<Object>();
            for (String element : text.split(",")) {
                if (element.trim().length() > 0) {
                    list.add(locales ? Localizer.getLocaleFromString(element.trim()) : element.trim());
                }
            }
            return list;
        }
        throw new IllegalArgumentException("Unsupported configuration property type " + type.getName());
    }
}
