package com.galroto.ctf.configuration.service;

import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Local business interface of the RestrictedConfigurationServiceImpl session bean.
 */
public interface RestrictedConfigurationService {

    ConfigurationDO getConfiguration(UserSessionKey... sessionKey);
}
