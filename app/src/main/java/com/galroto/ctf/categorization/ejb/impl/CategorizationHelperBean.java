/*
 * Manages categories, which are stored as folder extensions under an application folder in the
 * projects branch, and category links, which attach a project to a category as an item extension.
 * createAppFolder sets up the application folder and its root category, and createCategory builds
 * new categories below that root or below a given parent. Changes and moves read the folder data
 * first, apply the change through the core service, and publish a folder event with the old and
 * new data. After a category is created or re-parented, the parent's children get new display
 * positions sorted by title. Listing methods pass the work to the query helpers, and checked query
 * failures are rethrown wrapped in SfSystemException.
 */
package com.galroto.ctf.categorization.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.categorization.model.Category;
import com.galroto.ctf.categorization.model.CategoryLink;
import com.galroto.ctf.categorization.repository.CategoryLinkRepository;
import com.galroto.ctf.categorization.repository.CategoryRepository;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.apps.categorization.CategoryListQuery;
import com.jalvinex.sf.server.apps.sfmain.core.ProjectListQuery;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.common.util.Translator;
import com.jalvinex.sf.server.fields.categorization.CategoryLinkFields;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.categorization.CategoryDO;
import com.jalvinex.sf.server.services.categorization.CategoryList;
import com.jalvinex.sf.server.services.categorization.CategoryRowComparator;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.CategorizationAppFolderKey;
import com.jalvinex.sf.server.types.CategorizationAppFolderType;
import com.jalvinex.sf.server.types.CategorizationApplication;
import com.jalvinex.sf.server.types.CategoryKey;
import com.jalvinex.sf.server.types.CategoryLinkKey;
import com.jalvinex.sf.server.types.CategoryType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

/**
 * Dependent-scoped bean whose only state is its injected collaborators, so calls share nothing
 * beyond what the repositories and core service persist.
 */
@Dependent
public class CategorizationHelperBean {
    @Inject
    CategoryRepository categoryRepo;

    @Inject
    CategoryLinkRepository categoryLinkRepo;

    @EJB
    AccessControlService accessControlService;

    @EJB
    CoreService coreService;

    @Inject
    ConfigurationHelperBean configurationHelperBean;

    @Inject
    private Logger smLogger;

    /**
     * Folder name of the root category. createRootCategory creates it and createCategory resolves
     * a null parent to it, so both paths depend on this one value.
     */
    private static final String CATEGORY_ROOT = "root";

    /**
     * Looks for the application folder by name under the projects root. The root category is
     * created only in the same call that creates the application folder, so a run that finds the
     * folder already there creates nothing. Every checked failure is rethrown wrapped in
     * SfSystemException.
     */
    public void createAppFolder() {
        if (smLogger.isDebugEnabled())
            smLogger.debug("createAppFolder()");

        try {
            String folderName = CategorizationApplication.getApplicationFolderName();
            FolderKey rootFolderId = coreService.getFolderKey(ProjectPath.PROJECTS_BRANCH.getRootFolderPath());
            if (!coreService.doesFolderExist(rootFolderId, folderName)) {
                coreService.createFolderExtension(TfKeyGenerator.generateOldWay(CategorizationAppFolderKey.class), rootFolderId,
                    folderName, "Categories", "Categories within system", CategorizationAppFolderType.getType());

                // Must run after createFolderExtension, because create() resolves the application
                // folder path to a key and needs that folder to exist.
                createRootCategory();
            }
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (ObjectAlreadyExistsException e) {
            throw new SfSystemException(e);
        } catch (InvalidNameException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * The root's title and description come from the translator set to the configured system
     * default locale, using the resource names and literal texts passed in. Any exception,
     * including a configuration failure, is wrapped in SfSystemException.
     */
    private void createRootCategory() {
        try {
            // Get system default locale.
            ConfigurationDO configuration = configurationHelperBean.getConfiguration();
            Translator translator = new Translator();
            translator.setLocale(configuration.getSystemDefaultLocale());

            String appName = CategorizationApplication.getName();
            FolderPath parentFolder = CategorizationApplication.getApplicationFolder(ProjectPath.PROJECTS_BRANCH);

            create(parentFolder, CATEGORY_ROOT, translator
                .getLocalName(appName, "Category.root.title", "Root"), translator.getLocalName(appName,
                "Category.root.description", "All projects"));

        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * A null parentId places the new category directly under the root category. Because the outer
     * catch takes every Exception, the checked exceptions in the throws clause reach the caller
     * wrapped in SfSystemException rather than as themselves.
     */
    public CategoryDO createCategory(CategoryKey parentId, String name, String title, String description)
        throws NoSuchObjectException, ObjectAlreadyExistsException, RBACPermissionDeniedException, InvalidNameException {
        try {
            FolderPath parentFolder;
            if (parentId == null) {
                FolderPath appFolder = CategorizationApplication.getApplicationFolder(
                    ProjectPath.PROJECTS_BRANCH);
                parentFolder = new FolderPath(appFolder, CATEGORY_ROOT);
            } else {
                parentFolder = coreService.getFolderPath(parentId);
            }

            Category category = create(parentFolder, name, title, description);

            try {
                CategoryDO categoryData = getCategoryData(category);
                FolderEvent.notifyCreate(categoryData);
                // With a null parentId this returns at once, so the children of the root category
                // are not re-sorted here.
                setCategoryDisplayOrder(parentId);
                return categoryData;
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * The Category entity is created first so that its generated id can become the CategoryKey of
     * the folder extension, which ties the two records together. If the parent path does not
     * resolve, the core service raises its own error before any folder is created.
     */
    private Category create(FolderPath parentFolderPath, String name, String title, String description) {
        // Create Category entity object
        Category category = categoryRepo.create();

        FolderKey parentFolderId = coreService.getFolderKey(parentFolderPath);

        try {
            // Create Folder extension object
            coreService.createFolderExtension(new CategoryKey(category.getId()), parentFolderId, name, title,
                description, CategoryType.getType());

            return category;
        } catch (NoSuchObjectException | ObjectAlreadyExistsException | InvalidNameException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Copies the data of the given folder and sends a delete event for it, passing along whether the folder is
     * deleted due to the deletion of its project.
     * 
     * @param folder The folder that is to be deleted
     * @param projectDeleteContext flag to indicate if the folder deletion is the result of a project deletion
     */
    public void prepareForDeleteCategory(IFolder folder, boolean projectDeleteContext) {
        CategoryDO folderDO = new CategoryDO();
        coreService.copyFolderData(folderDO, folder);

        FolderEvent.notifyDelete(folderDO, projectDeleteContext);
    }

    public void prepareForDeleteCategoryLink(IItem item, boolean projectDeleteContext) {

    }

    /**
     * Looks up the folder handle through a CategoryKey built from the entity id, then copies that
     * folder's data into a new CategoryDO.
     */
    private CategoryDO getCategoryData(Category categoryLocal) throws NoSuchObjectException {
        CategoryDO categoryData = new CategoryDO();

        IFolder folder = coreService.getFolderHandle(new CategoryKey(categoryLocal.getId()));
        coreService.copyFolderData(categoryData, folder);
        return categoryData;
    }

    /**
     * Only categories that are not deleted are found. The repository's NoResultException is turned
     * into NoSuchObjectException carrying the requested guid.
     */
    public CategoryDO getCategoryData(CategoryKey categoryKey) throws NoSuchObjectException {
        try {
            Category category = categoryRepo.findNonDeletedCategoryById(categoryKey.getGuid());
            return getCategoryData(category);
        } catch (NoResultException e) {
            throw new NoSuchObjectException(categoryKey.getGuid());
        }
    }

    /**
     * Unlike getCategoryData(CategoryKey), this uses categoryRepo.find with no non-deleted filter.
     */
    public void setCategoryData(CategoryDO categoryDO) throws NoSuchObjectException, VersionMismatchException {
        Category category;
        try {
            category = categoryRepo.find(categoryDO.key().getGuid());
        } catch (NoResultException e) {
            throw new NoSuchObjectException(categoryDO.key().getGuid());
        }

        // The before-snapshot has to be taken before setFolderData runs, and the category is read
        // again afterwards, so the update event carries both states. Afterwards the parent's
        // children are re-sorted only when a parent id is set and it is not the application folder
        // key; any other parent is cast to CategoryKey.
        CategoryDO originalDO = getCategoryData(category);

        // Set Folder extension data
        coreService.setFolderData(categoryDO);

        // Send update notification
        FolderEvent.notifyUpdate(originalDO, getCategoryData(category));

        // If parent ID is being set, reorder display positions of that parent folder
        if (categoryDO.getParentFolderId() != null &&
            !((Object) categoryDO.getParentFolderId() instanceof CategorizationAppFolderKey))
            setCategoryDisplayOrder((CategoryKey) categoryDO.getParentFolderId());
    }

    /**
     * Searches recursively from the application folder, not from the root category, and applies
     * the caller's filters.
     */
    public CategoryList listCategories(Filter filters) {
        FolderPath parentFolder = CategorizationApplication.getApplicationFolder(
            ProjectPath.PROJECTS_BRANCH);
        try {
            return CategoryListQuery.executeQuery(parentFolder, filters, true);
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * getFolderPath throws NoSuchObjectException for an unknown category before any query runs. No
     * filter is applied, and recursive decides whether deeper levels are included.
     */
    public CategoryList listSubcategories(CategoryKey category, boolean recursive) throws NoSuchObjectException {
        // Get full node path for category
        FolderPath folderPath = coreService.getFolderPath(category);

        try {
            // Get categories from subfolder
            return CategoryListQuery.executeQuery(folderPath, null, recursive);
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * NoSuchObjectException from any lookup here is wrapped in SfSystemException, while a
     * permission denial reaches the caller as declared.
     */
    public void moveCategory(CategoryKey category, CategoryKey destinationCategory)
        throws RBACPermissionDeniedException {
        try {
            // These two results are discarded. The calls serve only to fail early when either
            // category does not exist, before the permission check and the move.
            coreService.getFolderPath(category);
            coreService.getFolderPath(destinationCategory);
            FolderDO originalFolderDO = coreService.getFolderData(category);

            // The user needs the general CATEGORY_EDIT permission on the root project
            if (!accessControlService.hasGeneralPermission(ProjectPath.ROOT_PROJECT_PATH,
                CategoryType.CATEGORY_EDIT.EDIT)) {
                throw new RBACPermissionDeniedException();
            }

            coreService.moveFolderWithSubstitution(category, destinationCategory);

            // Read again by id after the move, so the move event pairs the data from before the
            // move with the data after it.
            FolderDO updatedFolderDO = coreService.getFolderData(originalFolderDO.getId());

            FolderEvent.notifyMove(originalFolderDO, updatedFolderDO);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * A link counts as a duplicate only if an undeleted link for this project and category already
     * exists, so a project can be linked again after its link is deleted. The duplicate error
     * message is the project guid, "+", and the category guid.
     */
    public void addProjectToCategory(ProjectKey projectKey, CategoryKey categoryKey) throws NoSuchObjectException,
        ObjectAlreadyExistsException {
        CategoryLinkKey categoryLinkKey = getProjectCategoryLink(categoryKey, projectKey);

        if (categoryLinkKey != null) {
            throw new ObjectAlreadyExistsException(projectKey.getGuid() + "+" + categoryKey.getGuid());
        }

        // Resolving the category folder first means an unknown category throws
        // NoSuchObjectException before a CategoryLink entity is created.
        IFolder catFolder = coreService.getFolderHandle(categoryKey);
        try {
            // The new link's id becomes the CategoryLinkKey of an item extension inside the
            // category folder, and the project guid is passed to createItemExtension. Any failure
            // in this block is wrapped in SfSystemException.
            CategoryLink categoryLink = categoryLinkRepo.create(projectKey);

            coreService.createItemExtension(new CategoryLinkKey(categoryLink.getId()), catFolder, projectKey.getGuid());
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Builds a query over the link's id, its extension item's folder id, its project id and its
     * extension item's deleted flag. It filters on the given category, the given project and
     * deleted equal to false, then selects only the link id.
     */
    private CategoryLinkKey getProjectCategoryLink(CategoryKey categoryKey, ProjectKey projectKey) {
        Query query = new Query();

        CategoryLinkFields categoryLinkFields = new CategoryLinkFields();
        FieldElement categoryLinkId = query.addMember(categoryLinkFields.id(), "id");
        FieldElement categoryId = query.addMember(categoryLinkFields.extensionItem().folder().id(), "categoryId");
        FieldElement projectId = query.addMember(categoryLinkFields.project().id(), "projectId");
        FieldElement isDeleted = query.addMember(categoryLinkFields.extensionItem().deleted(), "isDeleted");

        query.addWhere(new EqualityClause(categoryId, EqualityClause.EQUALS, categoryKey.getGuid()));
        query.addWhere(new EqualityClause(projectId, EqualityClause.EQUALS, projectKey.getGuid()));
        query.addWhere(new EqualityClause(isDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        query.addSelect(categoryLinkId);
        List linkIdList = query.selectSingle(null);

        // Both null and empty results mean no link. Otherwise the first row is cast to
        // CategoryLinkKey and any further rows are ignored.
        return (linkIdList == null || (linkIdList.isEmpty())) ? null : (CategoryLinkKey) (linkIdList.get(0));
    }

    /**
     * Works on the undeleted link found by getProjectCategoryLink. When none exists it throws
     * NoSuchObjectException with the same project+category guid message that addProjectToCategory
     * uses.
     */
    public void removeProjectFromCategory(ProjectKey projectKey, CategoryKey categoryKey)
        throws NoSuchObjectException {
        CategoryLinkKey categoryLinkKey = getProjectCategoryLink(categoryKey, projectKey);

        if (categoryLinkKey == null) {
            throw new NoSuchObjectException(projectKey.getGuid() + "+" + categoryKey.getGuid());
        }

        coreService.deleteItem(categoryLinkKey);
    }

    public CategoryList getProjectCategories(ProjectKey projectKey) {
        CategoryList categoryList = CategoryListQuery.executeQuery(projectKey);

        // Sort the list into a hierachical order
        Collections.sort(categoryList, new CategoryRowComparator());
        return categoryList;
    }

    /**
     * A null first argument is passed to ProjectListQuery. includeSubcategories decides whether
     * projects in nested categories are included. Permission and query-syntax failures are wrapped
     * in SfSystemException.
     */
    public ProjectList getCategoryProjects(CategoryKey category, boolean includeSubcategories)
        throws NoSuchObjectException {
        FolderPath folderPath = coreService.getFolderPath(category);

        try {
            ProjectList projectList = ProjectListQuery.getProjectList(null, folderPath, includeSubcategories);

            return projectList;
        } catch (RBACPermissionDeniedException e) {
            throw new SfSystemException(e);
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Permission and query-syntax failures are wrapped in SfSystemException here as well, so
     * callers see only unchecked errors.
     */
    public ProjectList getUncategorizedProjects() {
        try {
            ProjectList categoryList = ProjectListQuery.getUncategorizedProjectList(null);

            return categoryList;
        } catch (RBACPermissionDeniedException e) {
            throw new SfSystemException(e);
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * A null parent key means there is nothing to re-sort, and the method returns without touching
     * display positions.
     */
    private void setCategoryDisplayOrder(CategoryKey parentCategoryKey) throws NoSuchObjectException {
        if (parentCategoryKey == null)
            return;

        // Get all child folders and sort them by folder title
        Collection<Folder> childFolders = coreService.findByParent(parentCategoryKey.getGuid());
        // Children are ordered by title using the JVM default locale's collation rules. Siblings
        // with equal titles share one map key and are kept together in iteration order, so each
        // receives a display position.
        TreeMap<String, List<FolderKey>> treeMap = new TreeMap<String, List<FolderKey>>(Collator.getInstance());
        for (Folder folderLocal : childFolders) {
            List<FolderKey> sameTitle = treeMap.get(folderLocal.getTitle());
            if (sameTitle == null) {
                sameTitle = new ArrayList<FolderKey>();
                treeMap.put(folderLocal.getTitle(), sameTitle);
            }
            // Each child's FolderKey is added to the list for its title. For example, titles
            // "beta", "Alpha", "beta" give the map entries Alpha=[k2] and beta=[k1, k3].
            sameTitle.add(coreService.getFolderKey(folderLocal));
        }

        // Update the display order of related folders
        Collection<FolderKey> categories = new ArrayList<FolderKey>();
        // Walking the map values in collation order flattens the groups. In the example above this
        // gives [k2, k1, k3].
        for (List<FolderKey> sameTitle : treeMap.values())
            categories.addAll(sameTitle);
        FolderKey[] categoryKeys = new FolderKey[categories.size()];
        int pos = 0;
        for (Iterator categoryIterator = categories.iterator(); categoryIterator.hasNext();)
            categoryKeys[pos++] = (FolderKey) categoryIterator.next();
        // The array's order is the new display order of the parent's children. Children with the
        // same title keep the order in which findByParent returned them.
        coreService.updateFolderDisplayPosition(parentCategoryKey, categoryKeys);
    }
}
