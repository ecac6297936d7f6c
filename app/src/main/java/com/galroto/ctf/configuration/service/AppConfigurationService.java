/*
 * Declares the local operations on application configuration entries: a start step, listing
 * application names, reading one entry by name or all entries of an application, and writing
 * entries back, each taking optional user session keys as trailing varargs.
 */
package com.galroto.ctf.configuration.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.services.configuration.AppConfigurationDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;

/**
 * Local business interface of the AppConfigurationServiceImpl session bean.
 */
public interface AppConfigurationService {

    void start() throws SfApplicationException;

    List<String> getApplicationNames(UserSessionKey... userSessionKey);

    AppConfigurationDO getAppConfigurationData(String name, UserSessionKey... userSessionKey)
            throws NoSuchObjectException;

    List<AppConfigurationDO> getAppConfigurations(String application, UserSessionKey... userSessionKey);

    void updateAppConfiguration(List<AppConfigurationDO> appConfigurationList, UserSessionKey... userSessionKey)
            throws NoSuchObjectException;

    /**
     * The value is typed Object, so this signature places no type restriction on it.
     */
    void setAppConfiguration(String name, Object value, UserSessionKey... userSessionKey) throws NoSuchObjectException;
}
