/*
 * Returns the configuration object supplied by the injected ConfigurationHelperBean. It holds no
 * state besides that reference.
 */
package com.galroto.ctf.configuration.service.impl;

import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.configuration.service.RestrictedConfigurationService;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.inject.Inject;

@Singleton
@Local(RestrictedConfigurationService.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class RestrictedConfigurationServiceImpl implements RestrictedConfigurationService{
	
	@Inject
	 ConfigurationHelperBean configurationHelperBean;

	/**
	 * The session keys are accepted but not passed on; the helper bean is called without them.
	 */
	public ConfigurationDO getConfiguration(UserSessionKey... sessionKey) {
		return	configurationHelperBean.getConfiguration();
	}
	
}
