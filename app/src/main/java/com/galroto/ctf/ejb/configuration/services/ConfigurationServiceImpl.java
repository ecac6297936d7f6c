/*
 * Supplies the configuration service by fetching the current ConfigurationDO from the helper bean
 * and wrapping it in a new Configuration adapter on each call, so callers receive it through the
 * common interface.
 */
package com.galroto.ctf.ejb.configuration.services;

import com.galroto.ctf.common.services.configuration.ConfigurationService;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.ejb.configuration.Configuration;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class ConfigurationServiceImpl implements ConfigurationService {

    @Inject
    private ConfigurationHelperBean helper;

    @Override
    public Configuration getConfiguration() {
        ConfigurationDO configurationDO = helper.getConfiguration();
        return new com.galroto.ctf.ejb.configuration.Configuration(
            configurationDO
        );
    }

}
