/*
 * Exposes only the single-name configuration read, delegating it to the full
 * AppConfigurationService. It holds no state besides the injected reference.
 */
package com.galroto.ctf.configuration.service.impl;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.services.configuration.AppConfigurationDO;
import com.galroto.ctf.configuration.service.AppConfigurationService;
import com.galroto.ctf.configuration.service.RestrictedAppConfigurationService;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Singleton;

/**
 * Bean-managed concurrency; the container applies no locking, and this class keeps no mutable
 * state to protect.
 */
@Singleton
@Local(RestrictedAppConfigurationService.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class RestrictedAppConfigurationServiceImpl implements RestrictedAppConfigurationService {

	@EJB
	AppConfigurationService configService;

	public AppConfigurationDO getAppConfigurationData(String name, UserSessionKey... userSessionKey)
			throws NoSuchObjectException {
		// The session keys are passed through unchanged.
		return configService.getAppConfigurationData(name, userSessionKey);
	}
 
}
