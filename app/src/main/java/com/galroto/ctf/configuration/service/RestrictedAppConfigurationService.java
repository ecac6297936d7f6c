/*
 * Declares a single call of the restricted configuration bean: it fetches one application
 * configuration value by name and is declared to throw NoSuchObjectException.
 */
package com.galroto.ctf.configuration.service;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.services.configuration.AppConfigurationDO;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Local business interface of the RestrictedAppConfigurationServiceImpl session bean.
 */
public interface RestrictedAppConfigurationService {

    AppConfigurationDO getAppConfigurationData(String name, UserSessionKey... userSessionKey)
            throws NoSuchObjectException;
}
