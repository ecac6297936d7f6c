package com.galroto.ctf.configuration.service;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.configuration.SfPaths;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.enterprise.context.Dependent;

/**
 * Gives the services the site configuration, and the two settings kept beside it in the site
 * configuration file: the messaging templates switched off, and the projects whose statistics are
 * sent to the external statistics service.
 * <p>
 * Both settings are read like the other configuration values, from the file
 * "site-configuration.properties" of the runtime configuration directory, where a system property
 * "sf.config.&lt;name&gt;" overrides them:
 * <ul>
 * <li>{@value #DISABLED_TEMPLATES}: template names, comma separated;</li>
 * <li>{@value #STATISTICS_PROJECT_MAPPING}: entries "projectId=externalProjectId", comma
 * separated.</li>
 * </ul>
 */
@Dependent
public class ConfigurationHelperBean {

    private static final Logger smLogger = Logger.getLogger(ConfigurationHelperBean.class);

    /** The file the site configuration is read from. */
    private static final String CONFIGURATION_FILE = "site-configuration.properties";

    /** Prefix of the system properties that set configuration values. */
    private static final String SYSTEM_PROPERTY_PREFIX = "sf.config.";

    /** Setting: the names of the messaging templates switched off. */
    static final String DISABLED_TEMPLATES = "disabledMessagingTemplates";

    /** Setting: the projects whose statistics are sent, with their external project ids. */
    static final String STATISTICS_PROJECT_MAPPING = "statisticsProjectMapping";

    /**
     * @return the site configuration
     */
    public ConfigurationDO getConfiguration() {
        return SfConfiguration.getConfiguration();
    }

    /**
     * @param templateName the name of a messaging template
     * @return true if the template is switched off, so no message is sent with it
     */
    public boolean isTemplateDisabled(String templateName) {
        return templateName != null && getDisabledTemplates().contains(templateName);
    }

    /**
     * @return the ids of the projects whose statistics are sent to the external statistics
     *         service, in the order configured
     */
    public List<String> getSFCEProjectKeys() {
        return new ArrayList<String>(getSFCEProjectMapping().keySet());
    }

    /**
     * @return project id to the id of the project at the external statistics service, in the
     *         order configured
     */
    public Map<String, String> getSFCEProjectMapping() {
        Map<String, String> mapping = new LinkedHashMap<String, String>();
        for (String entry : split(getSetting(STATISTICS_PROJECT_MAPPING))) {
            int separator = entry.indexOf('=');
            if (separator <= 0 || separator == entry.length() - 1) {
                smLogger.warn("Ignoring invalid " + STATISTICS_PROJECT_MAPPING + " entry: " + entry);
                continue;
            }
            mapping.put(entry.substring(0, separator).trim(), entry.substring(separator + 1).trim());
        }
        return mapping;
    }

    private Set<String> getDisabledTemplates() {
        return new HashSet<String>(split(getSetting(DISABLED_TEMPLATES)));
    }

    /**
     * @return the value of a setting: the system property if set, else the one of the site
     *         configuration file, else null
     */
    private String getSetting(String name) {
        String value = System.getProperty(SYSTEM_PROPERTY_PREFIX + name);
        if (value != null) {
            return value;
        }
        File file = new File(SfPaths.runtimeConfPath(CONFIGURATION_FILE));
        if (!file.isFile()) {
            return null;
        }
        Properties values = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            values.load(in);
        } catch (IOException e) {
            smLogger.error("Unable to read the site configuration " + file, e);
            return null;
        }
        return values.getProperty(name);
    }

    private static List<String> split(String value) {
        if (value == null) {
            return Collections.emptyList();
        }
        List<String> elements = new ArrayList<String>();
        for (String element : value.split(",")) {
            if (element.trim().length() > 0) {
                elements.add(element.trim());
            }
        }
        return elements;
    }
}
