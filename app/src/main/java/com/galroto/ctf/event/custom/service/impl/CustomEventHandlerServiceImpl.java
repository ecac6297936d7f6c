/*
 * Exposes custom event handler operations as a singleton EJB with local and remote views, passing
 * each call straight to the injected helper bean. Every method takes trailing user session key
 * varargs that it never reads itself; session handling is declared through the SessionInterceptor
 * on the class. Bean-managed concurrency means the container adds no locking around these methods,
 * so concurrent callers reach the helper at the same time. Checked exceptions from the helper pass
 * through unchanged.
 */
package com.galroto.ctf.event.custom.service.impl;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.event.custom.ejb.impl.CustomEventHandlerHelperBean;
import com.galroto.ctf.event.custom.service.CustomEventHandlerService;
import com.galroto.ctf.event.custom.service.CustomEventHandlerServiceRemote;
import com.galroto.ctf.event.model.CustomEventHandler;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.server.apps.sfmain.event.InvalidEventJarException;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.event.CustomEventHandlerDO;
import com.jalvinex.sf.server.services.event.CustomEventHandlerList;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.InputStream;
import java.util.Collection;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

@Profiled
@Singleton
@Local(CustomEventHandlerService.class)
@Remote(CustomEventHandlerServiceRemote.class)
@Interceptors({ SessionInterceptor.class})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class CustomEventHandlerServiceImpl extends Service implements CustomEventHandlerService {
	
	// Injected helper that does all the work behind this bean.
	@Inject
	private CustomEventHandlerHelperBean customEventHandlerHelper;


	public void addCustomEventHandler(String filename, InputStream in,
		   UserSessionKey... uskey) throws InvalidNameException,
		   InvalidEventJarException, RBACPermissionDeniedException {
		
		// Only the filename and stream are forwarded; the session keys are dropped here.
		customEventHandlerHelper.addCustomEventHandler(filename, in);
			}


	   public void processNewJar(String curFilename, UserSessionKey... sessionkey)
		   throws InvalidNameException, InvalidEventJarException {
		customEventHandlerHelper.processNewJar(curFilename);
	   }


	@Override
	public CustomEventHandlerList listEventHandlers(UserSessionKey... uskey) {
		   // The event processor reads this list while rebuilding its cache to learn each jar's
		   // enabled flag, matching rows by name.
		   return customEventHandlerHelper.listEventHandlers();
	   }


	public void deleteCustomEventHandler(String filename, UserSessionKey... uskey)
			throws NoSuchObjectException {

		customEventHandlerHelper.deleteCustomEventHandler(filename);
	}


	public void enableCustomEventHandler(String filename, UserSessionKey... uskey)
			throws NoSuchObjectException {

		customEventHandlerHelper.enableCustomEventHandler(filename);
	}
	

	public void disableCustomEventHandler(String filename, UserSessionKey... uskey)
			throws NoSuchObjectException {
		customEventHandlerHelper.disableCustomEventHandler(filename);

	}
	@Override
	public CustomEventHandlerDO getCustomEventHandler(CustomEventHandler event,
			UserSessionKey... ukey) {
		// Turns a persisted entity into its transfer object; the event processor calls this right
		// after create to build the creation notification.
		return customEventHandlerHelper.getCustomEventHandler(event);
	}


    @Override
	public Collection<CustomEventHandler> findByEventHandlerName(String name, UserSessionKey... ukey) {
		// The event processor treats an empty result as a jar that has no record yet and creates
		// one.
		return customEventHandlerHelper.findByEventHandlerName(name);
	}

	@Override
	public CustomEventHandler create(String name, String customizationName, String description, boolean enabled,
			int priority, UserSessionKey... ukey) {
		return customEventHandlerHelper.create(name, customizationName, description, enabled, priority);
	}
	
	public String getCustomEventHandlerFileName(String id, UserSessionKey... ukey) throws NoSuchObjectException {
		// Resolves a handler id to its file name; an unknown id surfaces as NoSuchObjectException
		// from the helper.
		return customEventHandlerHelper.getCustomEventHandlerFileName(id);
	}
}
