package com.jalvinex.sf.common.configuration;

import java.util.Properties;

/**
 * The site options: named settings of the integrations (SOAP API server, SCM integration
 * security and timeouts, branding repository, certificate checks...).
 */
public class SfGlobalOptions {

    /** The options, by name. */
    private final Properties mOptions;

    /**
     * @param options the options, by name
     */
    SfGlobalOptions(Properties options) {
        mOptions = options;
    }

    /**
     * @param name the option name
     * @return the value of the option (a system property of that name first), or null if it is
     *         not set
     */
    public String getOption(String name) {
        String systemValue = System.getProperty(name);
        return (systemValue != null) ? systemValue : mOptions.getProperty(name);
    }

    /**
     * @param name the option name
     * @param defaultValue the value to use when the option is not set or not a number
     * @return the value of the option as a number
     */
    public int getOptionInt(String name, int defaultValue) {
        String value = getOption(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
