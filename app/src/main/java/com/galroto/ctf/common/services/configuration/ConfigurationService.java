package com.galroto.ctf.common.services.configuration;

import com.galroto.ctf.common.configuration.Configuration;

/**
 * Gives the site configuration settings; implemented by the ConfigurationServiceImpl bean.
 */
public interface ConfigurationService {

    /**
     * Returns the current site configuration.
     *
     * @return the configuration settings
     */
    Configuration getConfiguration();
}
