package com.galroto.ctf.categorization.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.categorization.CategoryDO;
import com.jalvinex.sf.server.services.categorization.CategoryList;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.types.CategoryKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Local business interface of the CategorizationServiceImpl session bean.
 */
public interface CategorizationService {

    /**
     * Initializes the service.
     *
     * @param serviceInfo
     *            Service initialization metadata.
     */
    void initialize(ServiceMetaData serviceInfo) throws SfApplicationException;

    /**
     * Starts the service.
     *
     * @param serviceInfo
     *            Service start metadata.
     */
    void start(ServiceMetaData serviceInfo) throws SfApplicationException;

    /**
     * Checks if categorization is enabled.
     *
     * @param sessionKey
     *            an optional session key
     * @return true if categorization enabled, false otherwise
     */
    boolean isCategorizationEnabled(UserSessionKey... sessionKey);

    /**
     * Enables or disables categorization
     *
     * @param enabled
     *            the new state of categorization
     * @param sessionKey
     *            an optional session key
     */
    void setCategorizationEnabled(boolean enabled, UserSessionKey... sessionKey);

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
    CategoryDO createCategory(CategoryKey parentId, String name, String title, String description,
            UserSessionKey... sessionKey) throws NoSuchObjectException, RBACPermissionDeniedException,
            ObjectAlreadyExistsException, InvalidNameException;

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
    CategoryDO getCategoryData(CategoryKey categoryId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Sets the category data of a given category data object.
     *
     * @param categoryDO
     *            the <code>categoryData</code> object containing the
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
    void setCategoryData(CategoryDO categoryDO, UserSessionKey... sessionKey) throws NoSuchObjectException,
            VersionMismatchException;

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
    void deleteCategory(CategoryKey categoryKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Lists all descendants of the root of the categorizations tree.
     *
     * @param sessionKey
     *            the key returned by a successful login.
     *
     * @return a list of category data objects.
     */
    CategoryList listCategories(UserSessionKey... sessionKey);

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
    CategoryList listCategories(Filter filters, UserSessionKey... sessionKey);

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
    CategoryList listSubcategories(CategoryKey category, boolean recursive, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    void moveCategory(CategoryKey category, CategoryKey destinationCategory, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException;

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
    void addProjectToCategory(ProjectKey projectKey, CategoryKey categoryKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException, ObjectAlreadyExistsException;

    /**
     * Removes a project from a category.
     *
     * @param projectKey
     * @param categoryKey
     * @param sessionKey
     * @throws NoSuchObjectException
     */
    void removeProjectFromCategory(ProjectKey projectKey, CategoryKey categoryKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Returns the categories to which this project belongs.
     *
     * @param projectKey
     * @param sessionKey
     *            the key returned by a successful login.
     * @throws NoSuchObjectException
     */
    CategoryList getProjectCategories(ProjectKey projectKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Returns the projects that belong to this category, optionally including
     * members of subcategories.
     *
     * @param category
     * @param includeSubcategories
     * @param sessionKey
     * @throws NoSuchObjectException
     */
    ProjectList getCategoryProjects(CategoryKey category, boolean includeSubcategories, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Returns any projects that currently do not belong to any category.
     *
     * @param sessionKey
     */
    ProjectList getUncategorizedProjects(UserSessionKey... sessionKey);

    void prepareForDeleteCategoryLink(IItem item, boolean isProjectDeleteContext);

    void prepareForDeleteCategory(IFolder folder, boolean isProjectDeleteContext);
}
