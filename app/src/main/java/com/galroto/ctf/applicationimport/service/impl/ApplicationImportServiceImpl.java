/*
 * Supplies import handles for an installed application. Every call first passes through
 * SessionInterceptor. Handle names and a handle's data record come from the injected application
 * registry. getHandle turns the record's implementation class name into a new object by
 * reflection. A registry failure or a missing class name surfaces as NoSuchImportHandleException,
 * and reflective failures are wrapped in SfSystemException.
 */
package com.galroto.ctf.applicationimport.service.impl;

import com.galroto.ctf.applicationimport.service.ApplicationImportService;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.application.ApplicationImportHandleDO;
import com.jalvinex.sf.server.services.applicationimport.ApplicationImportHandle;
import com.jalvinex.sf.server.services.applicationimport.NoSuchImportHandleException;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.interceptor.Interceptors;

@Profiled
@Singleton
@Interceptors(SessionInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class ApplicationImportServiceImpl extends Service implements
		ApplicationImportService {

	/**
	 * Raw map keyed only by handle name. getHandle returns a hit from it directly and skips the
	 * registry and reflection.
	 */
	private Map mHandleMap = new HashMap();

	@EJB
	private ApplicationRegistryService mAppRegistry;

	/**
	 * @see ApplicationImportService#getHandleNamesByApplication(String, UserSessionKey...)
	 */
	public String[] getHandleNamesByApplication(String applicationname,
			UserSessionKey... sessionKey) throws SfApplicationException {
		// Only the application name is forwarded, and an SfApplicationException from the registry
		// propagates to the caller.
		return mAppRegistry.getApplicationImportHandleNames(applicationname);
	}

	/**
	 * @see ApplicationImportService#getHandle(String, String, UserSessionKey...)
	 */
	@SuppressWarnings("rawtypes")
	public ApplicationImportHandle getHandle(String appname, String handlename,
			UserSessionKey... sessionKey) throws NoSuchImportHandleException {
		if (mHandleMap.containsKey(handlename)) {
			return (ApplicationImportHandle) mHandleMap.get(handlename);
		}

		try {
			ApplicationImportHandleDO handleDO = mAppRegistry
					.getApplicationImportHandleData(appname, handlename);

			String implclass = handleDO.getImplementationClass();
			// No implementation class is reported as an unknown handle, using the handle name.
			if (implclass == null) {
				throw new NoSuchImportHandleException(handlename);
			}

			// The class is resolved with Class.forName, so a name that cannot be found raises
			// ClassNotFoundException, which is wrapped below.
			Class applicationImportHandleClass = Class.forName(implclass);
			Object implclassInstance = applicationImportHandleClass
					.newInstance();
			// If the loaded class does not implement ApplicationImportHandle, this cast throws
			// ClassCastException, which escapes the catch clauses.
			ApplicationImportHandle result = (ApplicationImportHandle) implclassInstance;

			return result;

		} catch (SfApplicationException e) {
			// Any registry failure for the pair is reduced to NoSuchImportHandleException naming
			// just the handle.
			throw new NoSuchImportHandleException(handlename);
		} catch (ClassNotFoundException e) {
			throw new SfSystemException(e);
		} catch (InstantiationException e) {
			throw new SfSystemException(e);
		} catch (IllegalAccessException e) {
			throw new SfSystemException(e);
		}
	}

}
