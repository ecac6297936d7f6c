/*
 * Manages custom event handler jars kept in the "events" data directory. An upload is checked for
 * permission, a flat file name and an existing file of that name, then written to disk and loaded.
 * Loading registers it in the event handler cache and, when the cache call returns false, creates
 * a repository row, fires a create event and writes an audit entry. Delete, enable and disable
 * look a row up by key, fire a delete or update event and write an audit entry. When loading
 * fails, the jar is removed from disk.
 */
package com.galroto.ctf.event.custom.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.auditing.service.AuditingService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.customizations.service.CustomizationService;
import com.galroto.ctf.event.EventClassLoader;
import com.galroto.ctf.event.custom.repository.CustomEventHandlerRepository;
import com.galroto.ctf.event.model.CustomEventHandler;
import com.galroto.ctf.event.processor.CustomEventProcessor;
import com.galroto.ctf.event.processor.RegisteredEventProcessor;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.configuration.SfPaths;
import com.jalvinex.sf.server.apps.sfmain.event.InvalidEventJarException;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.sfmain.CustomEventHandlerFields;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.auditing.AuditChange;
import com.jalvinex.sf.server.services.auditing.AuditChangeStatus;
import com.jalvinex.sf.server.services.auditing.AuditingPropertyType;
import com.jalvinex.sf.server.services.event.CustomEventHandlerDO;
import com.jalvinex.sf.server.services.event.CustomEventHandlerEvent;
import com.jalvinex.sf.server.services.event.CustomEventHandlerList;
import com.jalvinex.sf.server.types.CustomEventHandlerKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.SysToolsType;
import com.jalvinex.sf.server.types.UserSessionKey;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class CustomEventHandlerHelperBean {

	/**
	 * Operation codes passed to addAuditEntry, which also reuses each one as the audit action.
	 */
	private static final String CREATE = "create";
	private static final String DELETE = "delete";
	private static final String ENABLE = "enable";
	private static final String DISABLE = "disable";

	@Inject
	CustomEventHandlerRepository customEventHandlerRepository;

	@EJB AuthenticationService authenticationService;
	@EJB AccessControlService accessControlService;
	@EJB ApplicationRegistryService appRegistryService;
	@EJB CustomizationService customizationService;
	@EJB AuditingService auditingService;

	/**
	 * Copies the entity's fields into a new data object; the entity id goes through the
	 * application registry to become an ObjectKey.
	 */
	public CustomEventHandlerDO getCustomEventHandler(CustomEventHandler customEventHandler) {
		CustomEventHandlerDO customEventHandlerDO = new CustomEventHandlerDO();
		ObjectKey key = appRegistryService.getObjectKey(customEventHandler.getId());
		customEventHandlerDO.setId(key);
		customEventHandlerDO.setName(customEventHandler.getName());
		customEventHandlerDO.setCustomizationName(customEventHandler.getCustomizationName());
		customEventHandlerDO.setDescription(customEventHandler.getDescription());
		customEventHandlerDO.setEnabled(customEventHandler.getEnabled());
		customEventHandlerDO.setPriority(customEventHandler.getPriority());
		return customEventHandlerDO;
	}

	/**
	 * Steps run in a fixed order: permission check, name check, duplicate check, write to disk,
	 * then processNewJar, which loads the jar from the file just written.
	 */
	public void addCustomEventHandler(String jarName, InputStream in) throws InvalidNameException,
			InvalidEventJarException, RBACPermissionDeniedException {
		
		if (!hasSysToolsPermission()) {
			throw new RBACPermissionDeniedException();
		}

		// The jar must be stored directly inside the events directory.
		if (jarName != null && !new File(jarName).getName().equals(jarName)) {
			// For example "sub/a.jar" has the file name "a.jar", which differs from the input, so
			// it is rejected here before any file is touched.
			throw new InvalidNameException("Invalid Name. " + jarName);
		}

		File eventJarDir = new File(SfPaths.dataPath("events"));
		final String newName = jarName;
		 
		// The filter matches only the exact name; listFiles returns null when the directory does
		// not exist, so the first upload passes this check and writeJarFile creates the directory.
		File[] jarFiles = eventJarDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.equals(newName);
			}
		});

		if (jarFiles != null && jarFiles.length != 0) {
			throw new InvalidNameException("Invalid Name. Event Handler with " + jarName + " already Exists.");
		}
		
		try {
			writeJarFile(jarName, in);
		} catch (IOException e) {
			// Disk write failures are wrapped in SfSystemException.
			throw new SfSystemException(e);
		}

		processNewJar(jarName);
		
	}
	
	/**
	 * A name clash with an existing customization throws InvalidNameException from outside the try
	 * block, so it is not turned into InvalidEventJarException. Any exception inside the try block
	 * removes the jar and is rethrown as InvalidEventJarException. Removing the jar lets a later
	 * upload with the same name pass the duplicate-file check in addCustomEventHandler.
	 */
	@SuppressFBWarnings("DP_CREATE_CLASSLOADER_INSIDE_DO_PRIVILEGED")
	public void processNewJar(String jarName) throws InvalidNameException, InvalidEventJarException {
		// The customization name comes from the customization service for this jar name, and the
		// enabled flag and priority below come from the same service.
		String customizationName = customizationService.getCustomizationName(jarName, new UserSessionKey[0]);
		
		// Make sure a customization with the same name does not exist.
		if (customizationService.exists(customizationName, new UserSessionKey[0])) {
			// remove jar file
			deleteJar(jarName);
			throw new InvalidNameException("Invalid Name. A customization called '" + customizationName + "' already Exists.");
		}
		
		RegisteredEventProcessor processor = null;
		
		try {
			// The class loader reads classes from the jar just written under the events directory.
			EventClassLoader loader = new EventClassLoader(new File(SfPaths.dataPath("events"), jarName));
			processor = new RegisteredEventProcessor(loader);
			if (processor != null) {
				boolean enabled = customizationService.isCustomizationEnabled(jarName, new UserSessionKey[0]);
				
				processor.setName(jarName);
				processor.setEnabled(enabled);
				// Only when this cache call returns false does the code create a row, fire the
				// create event and write the audit entry.
				boolean alreadyAddedToDB = CustomEventProcessor.addToEventHandlerCache(processor);
				if(!alreadyAddedToDB){
					int priority = customizationService.getCustomizationPriority(jarName, new UserSessionKey[0]);
					CustomEventHandler customEventHandler = customEventHandlerRepository.create(jarName, customizationName, processor.getDescription(),  enabled, priority);
					CustomEventHandlerDO customEventHandlerDO =  getCustomEventHandler(customEventHandler);
					CustomEventHandlerEvent.notifyCreate(customEventHandlerDO);				
					// This runs after the row is created because addAuditEntry finds the rows to
					// audit by jar name.
					addAuditEntry(jarName, CREATE);
				}
			}
		} catch (Exception e) {
			// remove jar file
			deleteJar(jarName);
			throw new InvalidEventJarException("Error Parsing Jar File ", e);
		}
	}

	/**
	 * The result of File.delete is not checked, so a jar that cannot be removed stays on disk
	 * without an error.
	 */
	@SuppressFBWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
	private void deleteJar(String jarName) {
		File invalidJar = new File(SfPaths.dataPath("events"), jarName);
		invalidJar.delete();
	}

	/**
	 * Maps the operation to an action, a "$"-prefixed property and a description. For example,
	 * "x.jar" with ENABLE gives action "enable", property "$enable" and description "Enabled Event
	 * Handler: x.jar". The single change records a null old value and the jar name as the new
	 * value.
	 */
	private void addAuditEntry(String jarName, String operation) {
		String action = null;
		String property = null;
		String description = null;
		if(CREATE.equals(operation)){
			action = CREATE;
			property = "$create";
			description = "Added Event Handler: " + jarName;			
		}else if(DELETE.equals(operation)){
			action = DELETE;
			property = "$delete";
			description = "Deleted Event Handler: " + jarName;
		} else if(ENABLE.equals(operation)){
			action = ENABLE;
			property = "$enable";
			description = "Enabled Event Handler: " + jarName;
		} else if(DISABLE.equals(operation)){
			action = DISABLE;
			property = "$disable";
			description = "Disabled Event Handler: " + jarName;
		}
		AuditChange change = new AuditChange(property, AuditingPropertyType.CUSTOM_EVENT_HANDLER_KEY, null, jarName);
		Collection auditChanges = new ArrayList();
		auditChanges.add(change);
		// Each row whose name matches gets its own audit entry keyed by its id; if no row matches,
		// nothing is written.
		Collection<CustomEventHandler> cehList = customEventHandlerRepository.findByEventHandlerName(jarName);
		CustomEventHandler customEventHandler = null;
		if(!cehList.isEmpty()){
			Iterator it = cehList.iterator();
			while(it.hasNext()){
				customEventHandler = (CustomEventHandler) it.next();
				auditingService.createAuditEntry(new CustomEventHandlerKey(customEventHandler.getId()), action, auditChanges, description, AuditChangeStatus.SET, new UserSessionKey[0]);
			}
		}
	}
	
	/**
	 * The jar file is deleted and its cache entry expired before the row is removed, audited and
	 * announced.
	 */
	@SuppressFBWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
	public void deleteCustomEventHandler(String eventHandlerKey) throws NoSuchObjectException {

		CustomEventHandler customEventHandler = customEventHandlerRepository.findById(eventHandlerKey);
		String jarName = customEventHandler.getName();
		
		File jarFile = new File(SfPaths.dataPath("events"), customEventHandler.getName());
		jarFile.delete();		
		
		CustomEventProcessor.expireEventHandlerCache(jarName);
		
		try {
			// The data object is built before the entity is removed, so the delete event carries
			// the handler's values.
			CustomEventHandlerDO customEventHandlerDO =  getCustomEventHandler(customEventHandler);
			customEventHandlerRepository.remove(customEventHandler);
			CustomEventHandlerEvent.notifyDelete(customEventHandlerDO);
			addAuditEntry(jarName, DELETE);
		} catch (EJBException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Does nothing if the handler is already enabled. The snapshot taken before setEnabled(true)
	 * and the one taken after are both passed to notifyUpdate as the old and new values.
	 */
	public void enableCustomEventHandler(String eventHandlerKey) throws NoSuchObjectException {

		CustomEventHandler customEventHandler = null;
		customEventHandler = customEventHandlerRepository.findById(eventHandlerKey);
		if (!customEventHandler.getEnabled()) {
			try {
				CustomEventHandlerDO customEventHandlerDO =  getCustomEventHandler(customEventHandler);
				customEventHandler.setEnabled(true);
				CustomEventHandlerDO newCustomEventHandlerDO =  getCustomEventHandler(customEventHandler);
				CustomEventHandlerEvent.notifyUpdate(customEventHandlerDO, newCustomEventHandlerDO);
				addAuditEntry(customEventHandler.getName(), ENABLE);
			} catch (EJBException e) {
				throw new SfSystemException(e);
			}
		}
	}

	/**
	 * Does nothing if the handler is already disabled; otherwise it works like
	 * enableCustomEventHandler with false.
	 */
	public void disableCustomEventHandler(String eventHandlerKey) throws NoSuchObjectException {

		CustomEventHandler customEventHandler = null;
		customEventHandler = customEventHandlerRepository.findById(eventHandlerKey);
		if (customEventHandler.getEnabled()) {
			try {
				CustomEventHandlerDO customEventHandlerDO =  getCustomEventHandler(customEventHandler);
				customEventHandler.setEnabled(false);
				CustomEventHandlerDO newCustomEventHandlerDO =  getCustomEventHandler(customEventHandler);
				CustomEventHandlerEvent.notifyUpdate(customEventHandlerDO, newCustomEventHandlerDO);
				addAuditEntry(customEventHandler.getName(), DISABLE);
			}catch (EJBException e) {
				throw new SfSystemException(e);
			}
		}
	}

	/**
	 * Sorts by priority first, so handlers with equal priority are listed by name.
	 */
	public CustomEventHandlerList listEventHandlers() {
		CustomEventHandlerFields fields = new CustomEventHandlerFields();
		Query query = CustomEventHandlerList.getBaseQuery(fields);
		query.addOrderByColumn(query.getFieldElement("priority"));
		query.addOrderByColumn(query.getFieldElement("name"));
		return (CustomEventHandlerList) query.execute(new CustomEventHandlerList());
	}

	public Collection<CustomEventHandler> findByEventHandlerName(String jarName) {
		return customEventHandlerRepository.findByEventHandlerName(jarName);
	}

	/**
	 * Passes straight through to the repository, with no cache registration, event or audit entry.
	 */
	public CustomEventHandler create(String jarName, String customizationName, String description, boolean enabled,
			int priority) {
		return customEventHandlerRepository.create(jarName, customizationName, description, enabled, priority);
	}

	/**
	 * Creates the events directory if needed and copies the stream in 4096-byte chunks until read
	 * returns -1. The nested finally blocks close the output first and then the buffered input,
	 * which also closes the caller's stream, even when a read or write fails.
	 */
	@SuppressFBWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
	private void writeJarFile(String jarName, InputStream inputStream) throws IOException {
		File eventsDir = new File(SfPaths.dataPath("events"));
		if (!eventsDir.exists()) eventsDir.mkdirs();
		File file = new File(eventsDir, jarName);
		
		byte[] buf = new byte[4096];
		BufferedInputStream bis = new BufferedInputStream(inputStream, 4096);
		try {
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
			try {
				while (true) {
					int byteCount = bis.read(buf, 0, buf.length);
					if (byteCount == -1) break;
					bos.write(buf, 0, byteCount);
				}//end while
			} finally {
				bos.close();
			}
		} finally {
			bis.close();
		}//end try block
	}

	/**
	 * The check is for the system tools view permission at the root project path, made with an
	 * empty session key array.
	 */
	private boolean hasSysToolsPermission() {
		return accessControlService.hasGeneralPermission(ProjectPath.ROOT_PROJECT_PATH, SysToolsType.CATEGORY_VIEW.VIEW,
				new UserSessionKey[0]);
	}

	/**
	 * The handler's name is the jar's file name inside the events directory.
	 */
	public String getCustomEventHandlerFileName(String eventHandlerKey) throws NoSuchObjectException {
		CustomEventHandler customEventHandler = customEventHandlerRepository.findById(eventHandlerKey);
		return customEventHandler.getName();
	}
}
