/*
 * Exposes the integration data operations as a singleton EJB, forwarding each call to the
 * namespace and value helper beans, which do the actual work. When the bean is constructed, it
 * makes sure three built-in namespaces exist before any business method runs. Because the bean
 * manages its own concurrency, the container does not serialize calls, so concurrent requests
 * reach the helpers in parallel. Every business call also passes through SessionInterceptor and is
 * marked @Profiled.
 */
package com.galroto.ctf.integrationdata.service.impl;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.integrationdata.ejb.impl.IntegrationDataNamespaceHelperBean;
import com.galroto.ctf.integrationdata.ejb.impl.IntegrationDataValueHelperBean;
import com.galroto.ctf.integrationdata.service.IntegrationDataService;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.IntegrationDataNamespaceKey;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.annotation.PostConstruct;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * This is the Singleton EJB bean class implementation of Integration Data Service.
 * 
 */
@Profiled
@Singleton
@Interceptors(SessionInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class IntegrationDataServiceImpl extends Service implements IntegrationDataService {

	@Inject
	IntegrationDataValueHelperBean mIntegrationDataValueHelper;
	
	@Inject
	IntegrationDataNamespaceHelperBean mIntegrationDataNamespaceHelper;
	
    @Inject
    private Logger smLogger;
    
	/**
	 * {@inheritDoc} Always reports the service as working normally.
	 */
	public String status(ServiceMetaData serviceInfo) throws SfApplicationException {
		return "Integration Data service is working normally.";
	}

	/**
	 * Runs once after injection. Each creation tolerates a namespace that already exists, so
	 * startup still succeeds against a database that already holds these names.
	 */
	@PostConstruct
	private void start() {
		if (smLogger.isDebugEnabled()) {
			smLogger.debug("Starting Integration Data Service...");
		}
		createNamespace("orchestrate_work_item");
		createNamespace("orchestrate_commit_source");
		createNamespace("eventq_user_permission");
	}

	/**
	 * Creates the namespace if it is absent. ObjectAlreadyExistsException is swallowed, so
	 * repeating a name does nothing, while any other exception still propagates to the caller.
	 */
	private void createNamespace(final String integrationDataNamespace) {
		try {
			mIntegrationDataNamespaceHelper.createNamespace(integrationDataNamespace);
		} catch (ObjectAlreadyExistsException e) {
			// it already exists
		}
	}
	
	/**
	 * Writes one named value for the object in the given namespace through the value helper.
	 */
	public void setData(IntegrationDataNamespaceKey namespaceId, ObjectKey objectId, String name, String value,
			UserSessionKey... sessionKey) throws NoSuchObjectException, RBACPermissionDeniedException {
		mIntegrationDataValueHelper.setData(namespaceId, objectId, name, value);
	}
	
	/**
	 * Bulk variant that hands the whole NamedValues set to the helper in a single call.
	 */
	@Override
	public void setData(IntegrationDataNamespaceKey namespaceId, ObjectKey objectId, NamedValues values,
			UserSessionKey... sessionKey) throws NoSuchObjectException, RBACPermissionDeniedException {
		mIntegrationDataValueHelper.setData(namespaceId, objectId, values);
	}
	
	@Override
	public String getData(IntegrationDataNamespaceKey namespaceId, ObjectKey objectId, String name,
			UserSessionKey... sessionKey) throws NoSuchObjectException, RBACPermissionDeniedException {
		return mIntegrationDataValueHelper.getData(namespaceId, objectId, name);
	}
	
	/**
	 * Returns every value the object holds in the namespace, as a NamedValues collection built by
	 * the helper.
	 */
	@Override
	public NamedValues getData(IntegrationDataNamespaceKey namespaceId, ObjectKey objectId,
			UserSessionKey... sessionKey) throws NoSuchObjectException, RBACPermissionDeniedException {
		return mIntegrationDataValueHelper.getData(namespaceId, objectId);
	}
	/**
	 * {@inheritDoc}
	 */
	public void removeData(IntegrationDataNamespaceKey namespaceId, ObjectKey objectId, String key, UserSessionKey... sessionKey)
			throws NoSuchObjectException, RBACPermissionDeniedException {
		// Wraps the single key in a one-element array so both overloads share the array-based
		// removal path; for key "a", the helper receives {"a"}.
		removeData(namespaceId, objectId, new String[] {key});
	}

	public void removeData(IntegrationDataNamespaceKey namespaceId, ObjectKey objectId, String[] keys,
			UserSessionKey... sessionKey) throws NoSuchObjectException, RBACPermissionDeniedException {
		mIntegrationDataValueHelper.removeData(namespaceId, objectId, keys);
	}
	
	/**
	 * Unlike the startup path, a duplicate name here reaches the caller as
	 * ObjectAlreadyExistsException; on success, the helper's new namespace key is returned.
	 */
	public IntegrationDataNamespaceKey registerNamespace(String name, UserSessionKey... sessionKey)
			throws ObjectAlreadyExistsException {
		return mIntegrationDataNamespaceHelper.createNamespace(name);
	}
	
	@Override
	public IntegrationDataNamespaceKey getNamespaceId(String name, UserSessionKey... sessionKey) throws NoSuchObjectException {
		return mIntegrationDataNamespaceHelper.getNamespaceId(name);
	}
	
}
