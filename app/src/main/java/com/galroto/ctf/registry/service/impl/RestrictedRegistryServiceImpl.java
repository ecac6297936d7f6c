/*
 * Offers a local singleton view of the registry whose methods take optional user session keys but
 * pass only the path, name and value arguments to the injected RegistryService. Results and
 * exceptions come back unchanged. It covers reads, key creation and value setting, but has no path
 * creation or removal. With bean-managed concurrency no container lock orders the calls, so any
 * ordering depends on the delegate.
 */
package com.galroto.ctf.registry.service.impl;

import com.galroto.ctf.registry.service.RegistryService;
import com.galroto.ctf.registry.service.RestrictedRegistryService;
import com.jalvinex.sf.server.services.registry.DuplicateKeyException;
import com.jalvinex.sf.server.services.registry.InvalidRegistryKeyException;
import com.jalvinex.sf.server.types.RegPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;
import java.util.Set;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Singleton;

@Singleton
@Local(RestrictedRegistryService.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class RestrictedRegistryServiceImpl implements RestrictedRegistryService {

	/**
	 * The container injects this before any call, and every method dereferences it.
	 */
	@EJB
	RegistryService registryService;

	/**
	 * The sessionKey varargs may be empty or null, and no method reads them, so each call behaves
	 * the same whatever keys are given.
	 */
	@Override
	public boolean registryKeyExists(RegPath keyPath,
			UserSessionKey... sessionKey) {
		return registryService.registryKeyExists(keyPath);
	}

	@Override
	public Map getRegistryValues(RegPath keyPath, UserSessionKey... sessionKey)
			throws InvalidRegistryKeyException {
		return registryService.getRegistryValues(keyPath);
	}

	@Override
	public String getRegistryValue(RegPath keyPath, String name,
			UserSessionKey... sessionKey) throws InvalidRegistryKeyException {
		return registryService.getRegistryValue(keyPath, name);
	}

	@Override
	public RegPath createRegistryKey(RegPath parentKeyPath, String name,
			UserSessionKey... sessionKey) throws InvalidRegistryKeyException,
			DuplicateKeyException {
		return registryService.createRegistryKey(parentKeyPath, name);
	}

	@Override
	public void setRegistryValue(RegPath keyPath, String name, String value,
			UserSessionKey... sessionKey) throws InvalidRegistryKeyException {
		registryService.setRegistryValue(keyPath, name, value);
	}

	@Override
	public Set getChildRegistryKeys(RegPath parentKeyPath,
			UserSessionKey... sessionKey) throws InvalidRegistryKeyException {
		return registryService.getChildRegistryKeys(parentKeyPath);
	}

}
