package com.galroto.ctf.categorization.service.impl;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.cache.UserDisplayPermissionCache;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.categorization.ejb.impl.CategorizationHelperBean;
import com.galroto.ctf.categorization.service.CategorizationService;
import com.galroto.ctf.categorization.service.CategorizationServiceRemote;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.registry.service.RegistryService;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.apps.categorization.CategorizationRegistryKeys;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceInitializationException;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.categorization.CategoryDO;
import com.jalvinex.sf.server.services.categorization.CategoryList;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.registry.InvalidRegistryKeyException;
import com.jalvinex.sf.server.types.CategoryKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.TransactionSynchronizationRegistry;

/**
 * With bean-managed concurrency the container does not lock this singleton, so every method may
 * run on many threads at once. Each call joins the caller's transaction or starts one. The methods
 * accept a session key but never read it themselves.
 */
@Profiled
@Singleton
@Local(CategorizationService.class)
@Remote(value = { CategorizationServiceRemote.class })
@Interceptors(SessionInterceptor.class)
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class CategorizationServiceImpl extends Service implements
		CategorizationService {

	@Inject
	private CategorizationHelperBean categorizationHelper;

	@EJB
	private CacheService cacheService;

	@EJB
	private RegistryService regService;

	@EJB
	private CoreService coreService;

	@Inject
	private Logger smLogger;

	@Resource
	private TransactionSynchronizationRegistry txSyncRegistry;

	/**
	 * Initializes the service.
	 * 
	 * @param serviceInfo
	 *            Service initialization metadata.
	 */
	public void initialize(ServiceMetaData serviceInfo)
			throws SfApplicationException {
		if (smLogger.isDebugEnabled()) {
			smLogger.debug("initialize()");
		}
	}

	/**
	 * Starts the service.
	 * 
	 * @param serviceInfo
	 *            Service start metadata.
	 */
	public void start(ServiceMetaData serviceInfo) throws SfApplicationException {
		// The same setup also runs from @PostConstruct, so it may execute more than once. The
		// registry step is guarded by an existence check for that reason.
		start();
	}

	@PostConstruct
	private void start() {
		// Both start messages are logged at info level, but only when debug is enabled.
		if (smLogger.isDebugEnabled()) {
			smLogger.info("Starting Categorization Service...");
		}

		// Run the setup in a system user transaction context.
		boolean isNewTransactionContext = TransactionUtil
				.createSystemUserTransaction();

		// The flag is true only if this call opened the system transaction context. Only then is
		// the context cleared in finally, so an enclosing context is left alone.
		try {
			categorizationHelper.createAppFolder();

			// On first start the root is seeded with enabled=false, so categorization stays off
			// until it is enabled explicitly. An existing value is never overwritten.
			if (!regService
					.registryKeyExists(CategorizationRegistryKeys.CATEGORIZATION_ROOT)) {
				regService
						.createRegistryPath(CategorizationRegistryKeys.CATEGORIZATION_ROOT);
				regService.setRegistryValue(
						CategorizationRegistryKeys.CATEGORIZATION_ROOT,
						"enabled", "false");
			}
		} catch (Exception e) {
			// Any failure, including a registry error, aborts start-up as
			// ServiceInitializationException. The finally block still clears a context this call
			// opened.
			throw new ServiceInitializationException("CategorizationService", e);
		} finally {
			if (isNewTransactionContext) {
				TransactionUtil.clearTransactionContext();
			}
		}
		if (smLogger.isDebugEnabled()) {
			smLogger.info("Started Categorization Service.");
		}
	}

	/**
	 * Checks if categorization is enabled.
	 * 
	 * @param sessionKey
	 *            an optional session key
	 * @return true if categorization enabled, false otherwise
	 */
	public boolean isCategorizationEnabled(UserSessionKey... sessionKey) {

		// The flag is cached as a Boolean under the root path in LongHoursCache. A null means no
		// entry, and only then is the registry read.
		Boolean isCategorizationEnabled = (Boolean) cacheService
				.getCachedObject("LongHoursCache",
						CategorizationRegistryKeys.CATEGORIZATION_ROOT
								.getPath());

		if (isCategorizationEnabled != null) {
			return isCategorizationEnabled;
		}

		try {
			// Any value other than "true" (case ignored) counts as disabled. That includes a null
			// value, because equalsIgnoreCase(null) returns false.
			isCategorizationEnabled = "true"
					.equalsIgnoreCase(regService
							.getRegistryValue(
									CategorizationRegistryKeys.CATEGORIZATION_ROOT,
									"enabled"));
			// Later calls read this cached value until setCategorizationEnabled removes the entry.
			cacheService.putCachedObject("LongHoursCache",
					CategorizationRegistryKeys.CATEGORIZATION_ROOT.getPath(),
					isCategorizationEnabled);
			return isCategorizationEnabled;
		} catch (InvalidRegistryKeyException e) {
			// Registry key errors surface unchecked.
			throw new SfSystemException(e);
		}
	}

	/**
	 * Enables or disables categorization
	 * 
	 * @param enabled
	 *            the new state of categorization
	 * @param sessionKey
	 *            an optional session key
	 */
	public void setCategorizationEnabled(boolean enabled,
			UserSessionKey... sessionKey) {
		try {
			// The registry is written before the cache entry is evicted, and the entry is evicted
			// again after commit, so the next read reloads the new value. Display permissions
			// cached per user are discarded as well.
			regService.setRegistryValue(
					CategorizationRegistryKeys.CATEGORIZATION_ROOT, "enabled",
					Boolean.toString(enabled));
			cacheService.removeCachedObject("LongHoursCache",
					CategorizationRegistryKeys.CATEGORIZATION_ROOT.getPath());
			UserDisplayPermissionCache.clear();
			txSyncRegistry.registerInterposedSynchronization(new Synchronization() {
				public void beforeCompletion() {
				}

				public void afterCompletion(int status) {
					if (status == Status.STATUS_COMMITTED) {
						cacheService.removeCachedObject("LongHoursCache",
								CategorizationRegistryKeys.CATEGORIZATION_ROOT
										.getPath());
						UserDisplayPermissionCache.clear();
					}
				}
			});
		} catch (InvalidRegistryKeyException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Creates a new category.
	 * 
	 * @param parentId
	 *            the parent category
	 * @param name
	 *            the name of the new category
	 * @param title
	 *            the title of the new category
	 * @param description
	 *            the description of the new category
	 * @param sessionKey
	 *            the key returned by a successful login.
	 * 
	 * @return a category data object that represents the newly created object.
	 * 
	 * @throws NoSuchObjectException
	 *             if the parentId is an object but not a folder.
	 * @throws RBACPermissionDeniedException
	 *             if the user does not have permission to create a new
	 *             category.
	 * @throws ObjectAlreadyExistsException
	 *             if a category exists with the given path and name.
	 * @throws InvalidNameException
	 *             if the name of the new category is not valid
	 */
	public CategoryDO createCategory(CategoryKey parentId, String name,
			String title, String description, UserSessionKey... sessionKey)
			throws NoSuchObjectException, RBACPermissionDeniedException,
			ObjectAlreadyExistsException, InvalidNameException {
		return categorizationHelper.createCategory(parentId, name, title,
				description);
	}

	/**
	 * Gets the category data for a given category id.
	 * 
	 * @param categoryId
	 *            in <code>CategoryKey</code> form
	 * @param sessionKey
	 *            the key returned by a successful login.
	 * 
	 * @return the <code>categoryData</code>
	 * 
	 * @throws NoSuchObjectException
	 *             if the given category id does not exist.
	 */
	public CategoryDO getCategoryData(CategoryKey categoryId,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		return categorizationHelper.getCategoryData(categoryId);
	}

	/**
	 * Sets the category data of a given category data object.
	 * 
	 * @param categoryDO
	 *            the <code>categoryData</code> object containing CTF's
	 *            identifier of the category as well as the other fields that
	 *            can be modified for a category.
	 * @param sessionKey
	 *            the key returned by a successful login.
	 * 
	 * @throws NoSuchObjectException
	 *             if the given category does not exist.
	 * @throws VersionMismatchException
	 *             if the provided version of the category is not the same as
	 *             the current version.
	 */
	public void setCategoryData(CategoryDO categoryDO,
			UserSessionKey... sessionKey) throws NoSuchObjectException,
			VersionMismatchException {
		categorizationHelper.setCategoryData(categoryDO);
	}

	/**
	 * Deletes the category for a given category id.
	 * 
	 * @param categoryKey
	 *            in <code>CategoryKey</code> form
	 * @param sessionKey
	 *            the key returned by a successful login.
	 * 
	 * @throws NoSuchObjectException
	 *             if the given category id does not exist.
	 */
	public void deleteCategory(CategoryKey categoryKey,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// A category is removed as a folder through the core service, not through the helper.
		coreService.deleteFolder(categoryKey);
	}

	/**
	 * Lists all descendants of the root of the categorizations tree.
	 * 
	 * @param sessionKey
	 *            the key returned by a successful login.
	 * 
	 * @return a list of category data objects.
	 */
	@Override
	public CategoryList listCategories(UserSessionKey... sessionKey) {
		// The caller's session key is dropped. Passing a null variable into the varargs gives a
		// one-element array holding null, not an empty array.
		UserSessionKey session = null;
		Filter filters = null;
		return listCategories(filters, session);

	}

	/**
	 * Lists the descendants of the root of the categorizations tree that match
	 * the filter.
	 * 
	 * @param filters
	 *            the filter used to filter the desired categories
	 * @param sessionKey
	 *            the key returned by a successful login.
	 * 
	 * @return a list of category data objects.
	 */
	@Override
	public CategoryList listCategories(Filter filters,
			UserSessionKey... sessionKey) {
		return categorizationHelper.listCategories(filters);
	}

	/**
	 * Lists the subcategories of the category.
	 * 
	 * @param category
	 *            the category
	 * @param recursive
	 *            false if only the direct descendants are to be returned, true
	 *            if all descendants are to be returned
	 * @param sessionKey
	 *            the key returned by a successful login.
	 * 
	 * @return a list of category data objects.
	 * @throws NoSuchObjectException
	 */
	public CategoryList listSubcategories(CategoryKey category,
			boolean recursive, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		return categorizationHelper.listSubcategories(category, recursive);
	}

	// Moves category under destinationCategory. All checks are left to the helper.
	public void moveCategory(CategoryKey category,
			CategoryKey destinationCategory, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException {
		categorizationHelper.moveCategory(category, destinationCategory);
	}

	/**
	 * Adds the project specified by projectKey to the category specified by
	 * categoryKey.
	 * 
	 * @param projectKey
	 * @param categoryKey
	 * @param sessionKey
	 * @throws NoSuchObjectException
	 * @throws ObjectAlreadyExistsException
	 */
	@Override
	public void addProjectToCategory(ProjectKey projectKey,
			CategoryKey categoryKey, UserSessionKey... sessionKey)
			throws NoSuchObjectException, ObjectAlreadyExistsException {
		categorizationHelper.addProjectToCategory(projectKey, categoryKey);
	}

	/**
	 * Removes a project from a category.
	 * 
	 * @param projectKey
	 * @param categoryKey
	 * @param sessionKey
	 * @throws NoSuchObjectException
	 */
	public void removeProjectFromCategory(ProjectKey projectKey,
			CategoryKey categoryKey, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		categorizationHelper.removeProjectFromCategory(projectKey, categoryKey);
	}

	/**
	 * Returns the categories to which this project belongs.
	 * 
	 * @param projectKey
	 * @param sessionKey
	 *            the key returned by a successful login.
	 * @throws NoSuchObjectException
	 */
	@Override
	public CategoryList getProjectCategories(ProjectKey projectKey,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		return categorizationHelper.getProjectCategories(projectKey);
	}

	/**
	 * Returns the projects that belong to this category, optionally including
	 * members of subcategories.
	 * 
	 * @param category
	 * @param includeSubcategories
	 * @param sessionKey
	 * @throws NoSuchObjectException
	 */
	public ProjectList getCategoryProjects(CategoryKey category,
			boolean includeSubcategories, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		return categorizationHelper.getCategoryProjects(category,
				includeSubcategories);
	}

	/**
	 * Returns any projects that currently do not belong to any category.
	 * 
	 * @param sessionKey
	 */
	public ProjectList getUncategorizedProjects(UserSessionKey... sessionKey) {
		return categorizationHelper.getUncategorizedProjects();
	}

	// Both prepare hooks pass isProjectDeleteContext to the helper unchanged and add no checks.
	@Override
	public void prepareForDeleteCategoryLink(IItem item,
			boolean isProjectDeleteContext) {
		categorizationHelper.prepareForDeleteCategoryLink(item,
				isProjectDeleteContext);
	}

	@Override
	public void prepareForDeleteCategory(IFolder folder,
			boolean isProjectDeleteContext) {
		categorizationHelper.prepareForDeleteCategory(folder,
				isProjectDeleteContext);
	}

}
