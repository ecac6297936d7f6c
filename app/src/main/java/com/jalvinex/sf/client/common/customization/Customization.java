package com.jalvinex.sf.client.common.customization;

import com.galroto.ctf.base.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The site's customizations of pages and images. The class path resource
 * "/customization.properties" maps customization ids (an image id, a page part id) to the class
 * path location of the resource that replaces the default; it is read once. Without that file
 * nothing is customized.
 */
public final class Customization {

    /** The class path resource listing the customizations. */
    public static final String CUSTOMIZATION_PROPERTIES = "/customization.properties";

    private static final Logger smLogger = Logger.getLogger(Customization.class);

    private static final Properties smProperties = load();

    private Customization() {
    }

    /**
     * @param propertyId a customization id
     * @return the class path location of the resource customizing it, or null if it is not
     *         customized
     */
    public static String getPropertyValue(String propertyId) {
        if (propertyId == null) {
            return null;
        }
        String value = smProperties.getProperty(propertyId);
        return (value == null) ? null : value.trim();
    }

    private static Properties load() {
        Properties properties = new Properties();
        InputStream in = Customization.class.getResourceAsStream(CUSTOMIZATION_PROPERTIES);
        if (in != null) {
            try {
                properties.load(in);
            } catch (IOException e) {
                smLogger.error("Unable to read " + CUSTOMIZATION_PROPERTIES, e);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    // already read
                }
            }
        }
        return properties;
    }
}
