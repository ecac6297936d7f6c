/*
 * Manages application packages, each stored twice: as an item in the application's folder through
 * coreService (title, path, version, audit data) and as a repository row (application,
 * environment, release folder, status, description, lock flag), with attribute and component rows
 * keyed by the package id. Most mutating methods load a before-snapshot, reject locked packages or
 * projects, check ADMIN or VIEW permission through validateUserHasPermission, compare versions,
 * and write through the repositories and coreService. They then fire an ItemEvent carrying the
 * before and after snapshots. Attribute values are normalized by getAttrValue on write and given
 * display names and values by setFieldNamesAndValues on read.
 */
package com.galroto.ctf.releasemanagement.services;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.application.domain.ApplicationComponentRepository;
import com.galroto.ctf.application.domain.ApplicationRepository;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.annotation.RequiredLicenseTypes;
import com.galroto.ctf.common.exceptions.EnumEnvironmentErrorCodes;
import com.galroto.ctf.common.exceptions.InvalidApplPackageException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.interceptor.LicenseInterceptor;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.server.application.domain.ApplPackage;
import com.galroto.ctf.common.server.application.domain.ApplPackageAttribute;
import com.galroto.ctf.common.server.application.domain.ApplPackageComponent;
import com.galroto.ctf.common.server.application.domain.Application;
import com.galroto.ctf.common.server.application.domain.ApplicationComponent;
import com.galroto.ctf.common.server.application.domain.SimpleApplPackageDO;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.model.Item;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.ejb.TransactionService;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.releasemanagement.domain.ApplPackageAttributeRepository;
import com.galroto.ctf.releasemanagement.domain.ApplPackageComponentRepository;
import com.galroto.ctf.releasemanagement.domain.ApplPackageRepository;
import com.galroto.ctf.releasemanagement.orchestrate.RelMgmtOrchestrateHelper;
import com.galroto.ctf.releasemanagement.service.ApplPackageService;
import com.galroto.ctf.server.application.jpa.JPAApplPackageAttribute;
import com.galroto.ctf.server.application.jpa.JPAApplPackageComponent;
import com.galroto.ctf.server.application.jpa.JPAApplicationComponent;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplPackageDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.types.ApplPackageKey;
import com.jalvinex.sf.server.types.ApplPackageType;
import com.jalvinex.sf.server.types.ApplicationKey;
import com.jalvinex.sf.server.types.ApplicationType;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.Interceptors;

/**
 * A singleton with bean-managed concurrency, so the container does not serialize calls and one
 * instance serves concurrent requests. Every business method runs through the session and license
 * interceptors except prepareForDeleteApplPackage, which excludes them.
 */
@Singleton
@Local(value = ApplPackageService.class)
@Interceptors({SessionInterceptor.class, LicenseInterceptor.class})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@RequiredLicenseTypes(LicenseType.DEVOPS)
@Profiled
public class ApplPackageServiceImpl extends Service implements ApplPackageService
{
    @Inject
    private ApplicationRepository applicationRepository;

    @Inject
    private ApplicationComponentRepository applicationComponentRepository;

    @Inject
    private RelMgmtOrchestrateHelper orchestrateHelper;

    // Holds the package rows: application, environment, release folder, status, description and
    // lock flag. The title, path and version live on the core item instead.
    @Inject
    private ApplPackageRepository packageRepository;

    @Inject
    private ApplPackageAttributeRepository packageAttributeRepository;

    @Inject
    private ApplPackageComponentRepository packageComponentRepository;

    // Owns the package item and its folder and project; the item's version is the one the set
    // methods compare against the caller's.
    @Inject
    private CoreService coreService;

    // Supplies the current user key that every repository create, update and delete here records
    // with the change.
    @Inject
    private TransactionService transactionService;

    @Inject
    private ApplPackageValidator packageValidator;

    @Inject
    private ApplicationRegistryService applicationRegistryService;

    @Inject
    private AccessControlService accessControlService;

    @Inject
    private FieldService fieldService;

    @Inject
    private Logger logger;

    // Shared by all calls, but SimpleDateFormat is not thread-safe, so every use below clones it
    // first. The XXX pattern writes the zone offset as, for example, +02:00, or Z for a zero
    // offset.
    private static final DateFormat REL_MGMT_DT_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

    /**
     * {@inheritDoc}
     * @see com.galroto.ctf.releasemanagement.service.ApplPackageService#create(String,
     *      String, String, String, String, String, java.util.Map, java.util.Map,
     *      UserSessionKey[])
     */
    public ApplPackageDO create(String projectId, String title, String applicationId,
            String environmentId, String releaseFolderId,String status, String description,
            Map<String, String> attributes, Map<String, String> components,
            UserSessionKey... userSessionKey) throws InvalidApplPackageException,
            PermissionDeniedException
    {
        // Input validation runs before the permission check, so invalid input is reported even to
        // a user who lacks ADMIN on the application.
        ProjectKey projectKey = new ProjectKey(projectId);
        packageValidator.validateFields(projectKey, title, applicationId, environmentId,
                releaseFolderId, status);
        validateUserHasPermission(projectId, ApplPackageType.CATEGORY_ADMIN.ADMIN,
                applicationId);

        ApplPackageDO packageDO = new ApplPackageDO();
        List<String> pkgAttrNames = new ArrayList<String>();
        List<String> componentnames = new ArrayList<String>();
        // The row is created first and unlocked (false); its generated id then becomes the
        // ApplPackageKey of the core item, which ties the two stores together.
        ApplPackage pkg = packageRepository.create(applicationId, environmentId,
                releaseFolderId,status,description,false);

        packageDO.setId(new ApplPackageKey(pkg.getId()));
        packageDO.setApplicationId(pkg.getApplicationId());
        packageDO.setEnvironmentId(pkg.getEnvironmentId());
        packageDO.setReleaseFolderId(pkg.getReleaseFolderId());
        packageDO.setStatus(pkg.getStatus());
        packageDO.setDescription(pkg.getDescription());
        packageDO.setLocked(pkg.getIsLocked());

        List<ApplPackageAttribute> packageAttributes = new LinkedList<ApplPackageAttribute>();
        List<ApplPackageComponent> packageComponents = new LinkedList<ApplPackageComponent>();
        try
        {
            // The item goes into the application's folder. Later lookups that go through the
            // package item's folder therefore land on this application folder.
            IFolder applFolder = coreService.getFolderHandle(coreService.getFolderKey(
                    pkg.getApplicationId()));
            Item item = (Item) coreService.createItemExtension(new ApplPackageKey(
                    pkg.getId()), applFolder, title);
            // Fills project, folder, path, title, dates, authors, version and type from the new
            // item, so the returned object carries the item's starting version.
            copyItemData(packageDO, item);
        }
        catch (NoSuchObjectException e)
        {
            // A missing application folder is surfaced as an unchecked system exception, not as
            // one of the declared checked exceptions.
            logger.warn("Appication not found.", e);
            throw new SfSystemException(e);
        }

        // Create pkg attributes under this pkg
        if (attributes != null)
        {
            // Each key is an attribute type id and each value is the raw input. The list of names
            // added so far is passed in so the helper can reject a type id already used on this
            // package.
            for (Map.Entry<String, String> entry : attributes.entrySet())
            {
                packageAttributes.add(createApplPackageAttribute(entry.getKey(), entry.getValue(),
                        pkg.getId(), applicationId, pkgAttrNames, userSessionKey));
                // The name is recorded only after the helper returns, so the list holds exactly
                // the attributes stored so far.
                pkgAttrNames.add(entry.getKey());
            }
        }

        // creating pkg Components
        if (components != null)
        {
            // Each key is an application component id and each value is the package data for it,
            // checked the same way against the running name list.
            for (Map.Entry<String, String> entry : components.entrySet())
            {
                packageComponents.add(createApplPackageComponent(entry.getKey(), entry.getValue(),
                        pkg.getId(), componentnames,userSessionKey));
                componentnames.add(entry.getKey());
            }
        }

        try
        {
            // Runs once after all attributes exist, fetching the application's fields once for the
            // whole batch. A missing application here becomes pkgErrCode1001.
            setFieldNamesAndValues(applicationId, packageAttributes);
        }
        catch (NoSuchObjectException e)
        {
            logger.warn("Not found - " + e);
            throw new InvalidApplPackageException(
            EnumEnvironmentErrorCodes.pkgErrCode1001.getErrorCode());
        }

        packageDO.setApplPackageAttributes(packageAttributes);
        packageDO.setApplPackageComponents(packageComponents);
        // The create event is fired only after attributes and components are attached, so
        // listeners see the complete package.
        ItemEvent.notifyCreate(packageDO);
        return packageDO;
    }

    /**
     * {@inheritDoc}
     * @see com.galroto.ctf.releasemanagement.service.ApplPackageService#getAllApplPackageDetailsForApplicationId
     *      (String, UserSessionKey[])
     */
    public List<SimpleApplPackageDO> getAllApplPackageDetailsForApplicationId(String applicationId,
            UserSessionKey... userSessionKey) throws InvalidApplPackageException,
            InvalidProjectException, PermissionDeniedException
    {
        Folder folder = null;
        try
        {
            // Application ids double as folder keys. If the lookup fails, the id is reported as an
            // invalid package error, not as a not-found.
            folder = (Folder) coreService.getFolderHandle(new ApplicationKey(applicationId));
        }
        catch (NoSuchObjectException e)
        {
            // If a folder is not found by ID, then assume it is an invalid application.
            throw new InvalidApplPackageException(EnumEnvironmentErrorCodes.pkgErrCode1001.getErrorCode());
        }

        // The project comes from the application's folder, so the caller need not supply it; VIEW
        // is then checked on that application.
        String projectId = folder.getProject().getId();
        packageValidator.validateProject(projectId);
        validateUserHasPermission(projectId, ApplicationType.CATEGORY_VIEW.VIEW, applicationId);

        // Three bulk queries fetch every package, attribute and component of the application at
        // once instead of querying per package.
        List<SimpleApplPackageDO> packages =
            packageRepository.getApplPackagesforApplication(applicationId);
        List<JPAApplPackageAttribute> packageAttributes =
            packageAttributeRepository.getApplPackageAttributesForApplication(applicationId);
        List<JPAApplPackageComponent> packageComponents =
            packageComponentRepository.getApplPackageComponentsForApplication(applicationId);

        // Attributes and components are matched to packages in memory by package id. With 3
        // packages and 12 attributes this makes 36 id comparisons for attributes alone.
        for (SimpleApplPackageDO packageDO : packages)
        {

            List<ApplPackageAttribute> attributes = packageAttributes.stream()
                    .filter(a -> a.getApplPackageId().equals(packageDO.getPackageId()))
                    .collect(Collectors.toList());
            List<ApplPackageComponent> components = packageComponents.stream()
                    .filter(c -> c.getApplPackageId().equals(packageDO.getPackageId()))
                    .collect(Collectors.toList());
            try
            {
                // Called once per package, and each call fetches the application's full field list
                // again.
                setFieldNamesAndValues(applicationId, attributes);
            }
            catch (NoSuchObjectException e)
            {
                logger.warn("Not found - " + e);
                throw new InvalidApplPackageException(
                EnumEnvironmentErrorCodes.pkgErrCode1001.getErrorCode());
            }
            packageDO.setAttributes(attributes);
            packageDO.setComponents(components);
        }
        return packages;
    }

    /**
     * Create application package attribute for the specified package id.
     * @param attrTypeId application package attribute type id
     * @param attrTypeValue application package attribute value
     * @param packageId id of the application package to which the attribute is to be added
     * @param applicationId application id
     * @param pkgAttrNames list of application package attribute type ids
     * @param userSessionKey the session key for the user
     * @throws InvalidApplPackageException thrown when application package attribute is invalid
     * @throws PermissionDeniedException thrown when permission is denied to the user
     */
    private ApplPackageAttribute createApplPackageAttribute(String attrTypeId,
            String attrTypeValue, String packageId, String applicationId,
            List<String> pkgAttrNames, UserSessionKey... userSessionKey) throws
            InvalidApplPackageException, PermissionDeniedException
    {

        // Captured first so the new attribute row records who created it.
        String currentUserId = transactionService.getCurrentUserKey();
        ApplPackage pkg = packageRepository.findApplPackageById(packageId);
        // A package id with no row skips the lock check; only an existing, locked package is
        // refused.
        if (pkg != null && pkg.getIsLocked())
        {
            throw new InvalidApplPackageException(
            EnumEnvironmentErrorCodes.pkgErrCode1013.getErrorCode());
        }

        // The validator checks that the type id belongs to this application and that the raw value
        // is acceptable before any lookups or writes.
        packageValidator.validateApplAttributeTypeId(attrTypeId, applicationId);
        packageValidator.validateApplPackageAttributeValue(attrTypeValue);

        Folder folder = null;
        try
        {
            // Needed only to find the project for the ADMIN check; a missing application becomes
            // appErrCode1007.
            folder = (Folder) coreService.getFolderHandle(new ApplicationKey(applicationId));
        }
        catch (NoSuchObjectException e)
        {
            logger.warn("Application not found - " + e);
            throw new InvalidApplPackageException(
            EnumEnvironmentErrorCodes.appErrCode1007.getErrorCode());
        }

        validateUserHasPermission(folder.getProject().getId(),
                ApplPackageType.CATEGORY_ADMIN.ADMIN, applicationId);

        // Rejects a type id already added earlier in the same create call, using the list create
        // maintains.
        if (pkgAttrNames.contains(attrTypeId))
        {
            logger.warn("Package attribute id is duplicated - " + attrTypeId);
            throw new InvalidApplPackageException(
            EnumEnvironmentErrorCodes.pkgAttrErrCode1004.getErrorCode());
        }

        // The stored value is the normalized one from getAttrValue, so an empty required input may
        // be saved as the field's default.
        return packageAttributeRepository.create(attrTypeId, getAttrValue(attrTypeId,
                attrTypeValue), currentUserId, packageId);
    }

    /**
     * Copy application package item data and return the data in application package
     * object.
     * @param packageDO object to be populated with applpackage data
     * @param item Application package data
     */
    private void copyItemData(ApplPackageDO packageDO, Item item)
    {
        // The project comes through the item's folder, which is the application folder for
        // packages made by create.
        packageDO.setProjectId(new ProjectKey(item.getFolder().getProject().getId()));
        packageDO.setFolderId(coreService.getFolderKey(item.getFolder()));
        packageDO.setPath(coreService.getItemPath(item));
        packageDO.setTitle(item.getTitle());
        packageDO.setCreatedDate(item.getDateCreated());
        packageDO.setLastModifiedDate(item.getDateLastModified());
        packageDO.setCreatedBy(item.getCreatedBy());
        packageDO.setLastModifiedBy(item.getLastModifiedBy());
        packageDO.setVersion(item.getVersion());
        // Fixes the type to the package type whatever the item reports, so every object filled
        // here is tagged as a package.
        packageDO.setType(ApplPackageType.getType());
    }

    /**
     * {@inheritDoc}
     * @see com.galroto.ctf.releasemanagement.service.ApplPackageService#getApplPackageData
     *      (String, UserSessionKey[])
     */
    public ApplPackageDO getApplPackageData(String packageId, UserSessionKey... userSessionKey)
            throws NoSuchObjectException, PermissionDeniedException
    {
        ApplPackageDO packageDO = new ApplPackageDO();

        // Throws NoSuchObjectException for an unknown package id before the permission check runs.
        Item item = (Item) coreService.getItemHandle(new ApplPackageKey(packageId));
        copyItemData(packageDO, item);

        // The repository row supplies the application used in the VIEW check and the
        // package-specific fields set below.
        ApplPackage pkg = packageRepository.findApplPackageById(packageId);
        validateUserHasPermission(item.getFolder().getProject().getId(),
                ApplPackageType.CATEGORY_VIEW.VIEW, pkg.getApplicationId());

        packageDO.setId(new ApplPackageKey(packageId));
        packageDO.setApplicationId(pkg.getApplicationId());
        packageDO.setEnvironmentId(pkg.getEnvironmentId());
        packageDO.setReleaseFolderId(pkg.getReleaseFolderId());
        packageDO.setDescription(pkg.getDescription());
        packageDO.setLocked(pkg.getIsLocked());
        packageDO.setStatus(pkg.getStatus());
        packageDO.setType(ApplPackageType.getType());
        // Overwrites the path copyItemData set, this time resolving it from the package key
        // instead of the item handle.
        packageDO.setPath(coreService.getItemPath(new ApplPackageKey(packageId)));

        // Loaded with the non-detached query and decorated with display names. getOriginalDetails
        // replaces these lists with the results of the detached queries when it builds
        // before-snapshots.
        List<JPAApplPackageAttribute> attributes =
            packageAttributeRepository.findAttributesByPkgId(packageId);
        setFieldNamesAndValues(pkg.getApplicationId(), attributes);
        packageDO.setApplPackageAttributes(attributes);

        packageDO.setApplPackageComponents(packageComponentRepository
                .findComponentsByPkgId(packageId));

        // The item version is what setApplPackageData, setApplPackageLock and setPackageStatus
        // compare against the caller's copy.
        packageDO.setVersion(item.getVersion());

        return packageDO;
    }

    /**
     * Create an ApplicationComponent
     * @param applCompId application component id
     * @param packageData user data
     * @param packageId id of the package to which this component needs to be added
     * @param componentNames existing components list
     * @param userSessionKey user session key
     * @exception InvalidApplPackageException thrown if the input is invalid
     * @exception PermissionDeniedException thrown when the user does not have permission
     */
    private ApplPackageComponent createApplPackageComponent(String applCompId, String packageData,
            String packageId, List<String> componentNames,
            UserSessionKey... userSessionKey) throws InvalidApplPackageException,
            PermissionDeniedException
    {

        // Captured up front so the component row records its creator.
        String currentUserId = transactionService.getCurrentUserKey();

        Folder folder;
        try
        {
            // The folder is found through the package item; a package with no item becomes
            // pkgErrCode1011.
            folder = (Folder) coreService.getItemFolder(
                coreService.getItemHandle(new ApplPackageKey(packageId)));
        }
        catch (NoSuchObjectException e)
        {
            logger.warn("Package not found - " + e);
            throw new InvalidApplPackageException(
            EnumEnvironmentErrorCodes.pkgErrCode1011.getErrorCode());
        }

        // The folder id is passed as the application argument, which for a package made by create
        // is the application folder.
        validateUserHasPermission(folder.getProject().getId(),
                ApplPackageType.CATEGORY_ADMIN.ADMIN, folder.getId());

        ApplPackage pkg = packageRepository.findApplPackageById(packageId);

        // The validator receives the package's application id and the data, checking the component
        // against that application.
        packageValidator.validateApplicationComponentId(applCompId,pkg.getApplicationId(),
                packageData);

        if (pkg != null && pkg.getIsLocked())
        {
            logger.warn("Package is locked - " + packageId);
            throw new InvalidApplPackageException(
            EnumEnvironmentErrorCodes.pkgErrCode1013.getErrorCode());
        }

        // The limit is inclusive of 1024 characters: data of 1024 characters passes, 1025 is
        // rejected with pkgCompErrCode1002, and null data skips the check.
        if (packageData != null && packageData.length() > 1024)
        {
            logger.warn("Package component data length is greater than 1024 characters.");
            throw new InvalidApplPackageException(
            EnumEnvironmentErrorCodes.pkgCompErrCode1002.getErrorCode());
        }

        // Same duplicate rule as for attributes, against the component ids added earlier in this
        // create call.
        if (componentNames.contains(applCompId))
        {
            logger.warn("Application component id is duplicated - " + applCompId);
            throw new InvalidApplPackageException(
            EnumEnvironmentErrorCodes.pkgCompErrCode1001.getErrorCode());
        }

        return packageComponentRepository.create(applCompId, packageData, currentUserId, packageId);
    }

    /**
     * {@inheritDoc}
     * @see com.galroto.ctf.releasemanagement.service.ApplPackageService#setApplPackageData
     *      (ApplPackageDO, UserSessionKey[])
     */
    public void setApplPackageData(ApplPackageDO packageDO, UserSessionKey... userSessionKey)
            throws NoSuchObjectException, VersionMismatchException, InvalidApplPackageException,
            PermissionDeniedException
    {
        // The before-snapshot is read from storage, not from the caller's object, so lock state,
        // version and the original application come from stored data.
        ApplPackageDO originalDO = getApplPackageData(packageDO.getId().getGuid());
        if (originalDO != null && originalDO.getLocked())
        {
            logger.warn("Package is locked - " + originalDO.getId().getGuid());
            throw new InvalidApplPackageException(
            EnumEnvironmentErrorCodes.pkgErrCode1013.getErrorCode());
        }

        // ADMIN is checked on the current application and again below on the requested one. Moving
        // a package to another application therefore needs ADMIN on both.
        validateUserHasPermission(originalDO.getProjectId().getGuid(),
                ApplPackageType.CATEGORY_ADMIN.ADMIN, originalDO.getApplicationId());

        // The title is validated within the caller's project, with the package's own id passed to
        // the validator.
        packageValidator.validateApplPackageName(packageDO.getTitle(),
                packageDO.getProjectId().getGuid(), packageDO.getId().getGuid());

        validateUserHasPermission(packageDO.getProjectId().getGuid(),
                ApplPackageType.CATEGORY_ADMIN.ADMIN, packageDO.getApplicationId());

        // Environment, application and release folder are each validated against the caller's
        // project before anything is written.
        packageValidator.validateEnvironmentId(packageDO.getEnvironmentId(),
                packageDO.getProjectId().getGuid());

        packageValidator.validateApplicationId(packageDO.getApplicationId(),
                packageDO.getProjectId().getGuid());

        packageValidator.validateReleaseFolderId(packageDO.getReleaseFolderId(),
                packageDO.getProjectId().getGuid());

        packageValidator.validateStatus(packageDO.getStatus());

        // Optimistic check against the stored item version: a caller holding an older version gets
        // VersionMismatchException and nothing is written.
        if (packageDO.getVersion() != originalDO.getVersion())
        {
            throw new VersionMismatchException(originalDO.getId().getGuid());
        }

        ApplPackage pkg = packageRepository.findApplPackageById(packageDO.getId().getGuid());

        try
        {
            // Writes item-level data such as the title; a value over its field length is reported
            // as pkgCompErrCode1002.
            coreService.setItemData(packageDO);
        }
        catch (FieldValueLengthException e)
        {
            throw new InvalidApplPackageException(EnumEnvironmentErrorCodes.pkgCompErrCode1002.
                    getErrorCode());
        }

        // These setters change the row entity loaded above; the lock flag is not touched here and
        // changes only through setApplPackageLock.
        pkg.setApplicationId(packageDO.getApplicationId());
        pkg.setEnvironmentId(packageDO.getEnvironmentId());
        pkg.setReleaseFolderId(packageDO.getReleaseFolderId());
        pkg.setDescription(packageDO.getDescription());
        pkg.setStatus(packageDO.getStatus());

        ItemEvent.notifyUpdate(originalDO, packageDO);
    }

    /**
     * {@inheritDoc}
     * @see com.galroto.ctf.releasemanagement.service.ApplPackageService#setApplPackageLock
     *      (ApplPackageDO, UserSessionKey[])
     */
    public void setApplPackageLock(ApplPackageDO packageDO, UserSessionKey... userSessionKey)
            throws NoSuchObjectException, VersionMismatchException, InvalidApplPackageException,
            PermissionDeniedException
    {
        // Read before anything changes so the lock check and the update event use the stored
        // state.
        ApplPackageDO originalDO = getApplPackageData(packageDO.getId().getGuid());

        // Refused only when both the request and the stored package are locked. Locking an
        // unlocked package or unlocking a locked one passes, but locking twice is an error.
        if (packageDO.getLocked() && originalDO.getLocked())
        {
            logger.warn("Package is locked - " + originalDO.getId().getGuid());
            throw new InvalidApplPackageException(
            EnumEnvironmentErrorCodes.pkgErrCode1013.getErrorCode());
        }

        validateUserHasPermission(originalDO.getProjectId().getGuid(),
                ApplPackageType.CATEGORY_ADMIN.ADMIN, originalDO.getApplicationId());

        // A stale version aborts the call before the item or row is written.
        if (packageDO.getVersion() != originalDO.getVersion())
        {
            throw new VersionMismatchException(originalDO.getId().getGuid());
        }

        ApplPackage pkg = packageRepository.findApplPackageById(packageDO.getId().getGuid());

        try
        {
            coreService.setItemData(packageDO);
        }
        catch (FieldValueLengthException e)
        {
            throw new InvalidApplPackageException(EnumEnvironmentErrorCodes.pkgCompErrCode1002.
                    getErrorCode());
        }

        // The flag is set on the row entity before the completeness check below, which can still
        // throw.
        pkg.setIsLocked(packageDO.getLocked());

        // The completeness check and the orchestrate notification run only when the resulting
        // state is locked; unlocking just records the flag and fires the update event.
        if (pkg.getIsLocked())
        {
            Application application = applicationRepository.findApplicationById(
                    pkg.getApplicationId());

           List<JPAApplicationComponent> appComponents =
               applicationComponentRepository.findComponentsByApplId(
                    pkg.getApplicationId());;
            // Only the counts are compared. An application with 3 components and a package with 2
            // is rejected with pkgErrCode1017, and an application with no components skips the
            // check entirely.
            if (appComponents.size() > 0)
            {
                List packageComponents = originalDO.getApplPackageComponents();
                if (appComponents.size() != packageComponents.size())
                {
                    logger.warn("Package components are not defined for all application components.");
                    throw new InvalidApplPackageException(
                    EnumEnvironmentErrorCodes.pkgErrCode1017.getErrorCode());
                }
            }
            try
            {
                // The package data is reloaded after the lock flag is set, and the attribute map
                // fills in defaults for required fields the package never set.
                orchestrateHelper.notifyPackageLock(application.getSourceKey(),
                        application.getOrchSourceId(), packageDO.getProjectId().getGuid(),
                        getApplPackageData(pkg.getId(), userSessionKey), appComponents,
                        getAttributeValues(originalDO.getApplPackageAttributes(),
                                originalDO.getApplicationId()), userSessionKey);
            }
            catch (Exception e)
            {
                // Any failure from the helper, checked or unchecked, becomes pkgErrCode1012.
                logger.error("Unable to send orchestrate notification " + e);
                throw new InvalidApplPackageException(
                EnumEnvironmentErrorCodes.pkgErrCode1012.getErrorCode());
            }
        }
        ItemEvent.notifyUpdate(originalDO, packageDO);
    }

    /**
     * {@inheritDoc}
     * @see com.galroto.ctf.releasemanagement.service.ApplPackageService#setApplPackageAttributeData
     *      (String, String, int, UserSessionKey[])
     */
    public void setApplPackageAttributeData(String pkgAttrId, String attrTypeValue, int version,
            UserSessionKey... userSessionKey) throws InvalidApplPackageException,
            NoSuchObjectException, VersionMismatchException, PermissionDeniedException
    {
        // The id is an attribute id starting with pckgAttr, so getOriginalDetails takes its
        // attribute branch and snapshots the owning package with detached attributes.
        ApplPackageDO originalDO = getOriginalDetails(pkgAttrId);

        // Also performs a VIEW check and fills the attribute's display name and value.
        ApplPackageAttribute packageAttribute = getApplPackageAttributeData(pkgAttrId);
        if (originalDO != null && originalDO.getLocked())
        {
            logger.warn("Package is locked - " + originalDO.getId().getGuid());
            throw new InvalidApplPackageException(
            EnumEnvironmentErrorCodes.pkgErrCode1013.getErrorCode());
        }

        // The permission check uses the package item's folder, which is the application folder for
        // packages made by create.
        Folder folder = (Folder) coreService.getItemFolder(
                coreService.getItemHandle(new ApplPackageKey(packageAttribute.getApplPackageId())));
        validateUserHasPermission(folder.getProject().getId(), ApplPackageType.CATEGORY_ADMIN.
                ADMIN, folder.getId());

        // The version compared is the attribute's own, not the package's, so edits to other
        // attributes do not conflict with this one.
        if (packageAttribute.getVersion() != version)
        {
            throw new VersionMismatchException(pkgAttrId);
        }

        // After this check the value is normalized by getAttrValue using the attribute's stored
        // type id, since the type cannot change here.
        packageValidator.validateApplPackageAttributeValue(attrTypeValue);

        packageAttributeRepository.setApplPackageAttributeData(packageAttribute, getAttrValue(
                packageAttribute.getAttrTypeId(), attrTypeValue),
                transactionService.getCurrentUserKey());

        // Re-reading the package after the write gives listeners the new attribute value next to
        // the old snapshot.
        ApplPackageDO packageDO = getApplPackageData(packageAttribute.getApplPackageId()) ;
        ItemEvent.notifyUpdate(originalDO, packageDO);
    }

    /**
     * {@inheritDoc}
     * @see com.galroto.ctf.releasemanagement.service.ApplPackageService#setApplPackageComponentData
     *      (String, String, int, UserSessionKey[])
     */
    public void setApplPackageComponentData(String packageData, String pkgCompId,
            int version, UserSessionKey... userSessionKey) throws
            InvalidApplPackageException, NoSuchObjectException,
            VersionMismatchException, PermissionDeniedException
    {
        // The id starts with pckgComp, so getOriginalDetails takes the component branch and
        // returns detached component copies.
        ApplPackageDO originalDO = getOriginalDetails(pkgCompId);

        ApplPackageComponent packageComponent = getApplPackageComponentData(pkgCompId);

        // Here the order is permission, then version, then lock, unlike
        // setApplPackageAttributeData, which checks the lock first.
        validateUserHasPermission(originalDO.getProjectId().getGuid(),
                ApplPackageType.CATEGORY_ADMIN.ADMIN, originalDO.getFolderId().getGuid());

        if (packageComponent.getVersion() != version)
        {
            throw new VersionMismatchException(pkgCompId);
        }
        if (originalDO != null && originalDO.getLocked())
        {
            logger.warn("Package is locked - " + originalDO.getId().getGuid());
            throw new InvalidApplPackageException(
            EnumEnvironmentErrorCodes.pkgErrCode1013.getErrorCode());
        }

        // The application component supplies the source that the validator checks the new data
        // against.
        ApplicationComponent applComp =
            applicationComponentRepository.findApplComponentById(
                    packageComponent.getApplCompId());
        packageValidator.validatePackageFRSType(packageData,applComp.getComponentSource());

        packageComponentRepository.setApplPackageComponentData(packageComponent, packageData,
                transactionService.getCurrentUserKey());

        ApplPackageDO packageDO = getApplPackageData(packageComponent.getApplPackageId());
        ItemEvent.notifyUpdate(originalDO, packageDO);
    }

    /**
     * {@inheritDoc}
     * @see com.galroto.ctf.releasemanagement.service.ApplPackageService#deleteApplPackage
     *      (String, UserSessionKey[])
     */
    public void deleteApplPackage(String pkgId, UserSessionKey... userSessionKey)
            throws NoSuchObjectException, InvalidApplPackageException, PermissionDeniedException
    {
        // The project lock is read through the package item's folder and checked before the
        // package lock.
        Folder folder = (Folder) coreService.getItemFolder(
                coreService.getItemHandle(new ApplPackageKey(pkgId)));
        // The snapshot is taken before any deletion so the delete event still carries the
        // package's data.
        ApplPackageDO packageDO = getApplPackageData(pkgId);

        if (folder.getProject().getLocked())
        {
            logger.warn("Project is locked for package - " + pkgId);
            throw new InvalidApplPackageException(
            EnumEnvironmentErrorCodes.appErrCode1002.getErrorCode());
        }

        if (packageDO != null && packageDO.getLocked())
        {
            logger.warn("Package is locked - " + packageDO.getId().getGuid());
            throw new InvalidApplPackageException(
            EnumEnvironmentErrorCodes.pkgErrCode1013.getErrorCode());
        }

        validateUserHasPermission(folder.getProject().getId(), ApplPackageType.CATEGORY_ADMIN.
                ADMIN, folder.getId());

        String currentUserId = transactionService.getCurrentUserKey();

        // Attribute and component rows are removed before the item itself, all with the current
        // user recorded.
        packageAttributeRepository.deleteApplPackageAttributes(pkgId, currentUserId);

        packageComponentRepository.deleteComponentByPkgId(pkgId, currentUserId);

        coreService.deleteItem(new ApplPackageKey(pkgId));
        ItemEvent.notifyDelete(packageDO);
    }

    /**
     * {@inheritDoc}
     * @see com.galroto.ctf.releasemanagement.service.ApplPackageService#prepareForDeleteApplPackage
     *      (ItemKey, boolean) Deletes all the references to the package item from this ReleaseMgmt plugin.
     */
    @ExcludeClassInterceptors
    public void prepareForDeleteApplPackage(ItemKey packageItem, boolean projectDeleteContext)
    {
        // No permission or lock checks are made here, and the interceptors are excluded. The item
        // itself is not deleted, only the attribute and component rows that reference it.
        try
        {
            ItemDO packageDO = coreService.getItemData(packageItem);

            String currentUserId = transactionService.getCurrentUserKey();
            packageAttributeRepository.deleteApplPackageAttributes(packageItem.getGuid(),
                    currentUserId);

            packageComponentRepository.deleteComponentByPkgId(packageItem.getGuid(),
                    currentUserId);
            ItemEvent.notifyDelete(packageDO);
        }
        catch (NoSuchObjectException e)
        {
            // A missing item is rethrown unchecked, since the method declares no checked
            // exceptions.
            throw new SfSystemException(e);
        }
    }

    /**
     * Get the application package attribute information corresponding to the
     * specified package attribute id.
     *
     * @param pkgAttrId package attribute id
     * @param userSessionKey user session key
     *
     * @return application package attribute which corresonds to the specified
     *         package attribute id.
     * @throws NoSuchObjectException thrown when the specified package
     *             attribute id does not exist
     * @throws PermissionDeniedException thrown when the user does not have
     *             permission to view the application package attribute
     *             information
     */
    public ApplPackageAttribute getApplPackageAttributeData(String pkgAttrId,
            UserSessionKey... userSessionKey) throws NoSuchObjectException,
            PermissionDeniedException
    {

        // A missing attribute raises NoSuchObjectException before any permission check, so a
        // missing id and a denied id fail differently.
        ApplPackageAttribute pckgAttr = packageAttributeRepository.findPkgAttributeById(pkgAttrId);
        if (pckgAttr == null)
        {
            logger.warn("Package attribute not found - " + pkgAttrId);
            throw new NoSuchObjectException("package attribute id: " + pkgAttrId);
        }
        // Wrapped in a one-element list because setFieldNamesAndValues works on lists; the
        // decoration lands on the same object that is returned.
        List<ApplPackageAttribute> attributes = new ArrayList<ApplPackageAttribute>();
        attributes.add(pckgAttr);
        Folder folder = (Folder) coreService.getItemFolder(
                coreService.getItemHandle(new ApplPackageKey(pckgAttr.getApplPackageId())));
        validateUserHasPermission(folder.getProject().getId(), ApplPackageType.CATEGORY_VIEW.
                VIEW, folder.getId());
        // The folder id is passed as the application id, matching how create places package items
        // in the application folder.
        setFieldNamesAndValues(folder.getId(), attributes);
        return pckgAttr;
    }

    /**
     * Get the application package component information corresponding to the
     * specified package component id.
     *
     * @param pkgCompId package component id
     * @param userSessionKey user session key
     *
     * @return application package component which corresponds to the specified
     *         package component id.
     * @throws NoSuchObjectException thrown when the specified package
     *             component id does not exist
     * @throws PermissionDeniedException thrown when the user does not have
     *             permission to view the application package component
     *             information
     */
    public ApplPackageComponent getApplPackageComponentData(String pkgCompId,
            UserSessionKey... userSessionKey) throws NoSuchObjectException, PermissionDeniedException
    {
        // Same lookup and VIEW check as for attributes, without field decoration, since components
        // have no field definitions.
        ApplPackageComponent pckgComp;
        pckgComp = packageComponentRepository.findPkgComponentById(pkgCompId);
        if (pckgComp == null)
        {
            logger.warn("Package component not found - " + pkgCompId);
            throw new NoSuchObjectException("package Component id: " + pkgCompId);
        }
        Folder folder = (Folder) coreService.getItemFolder(coreService.getItemHandle(
                new ApplPackageKey(pckgComp.getApplPackageId())));
        validateUserHasPermission(folder.getProject().getId(), ApplPackageType.CATEGORY_VIEW.VIEW,
                folder.getId());
        return pckgComp;
    }

    /**
     * {@inheritDoc}
     * @see com.galroto.ctf.releasemanagement.service.ApplPackageService#deleteApplPackageAttribute
     *      (String, UserSessionKey[])
     */
    public void deleteApplPackageAttribute(String pkgAttrId, UserSessionKey... userSessionKey)
            throws NoSuchObjectException, InvalidApplPackageException, PermissionDeniedException
    {

        // The snapshot carries detached attribute copies, so the update event shows the attribute
        // list as it was before deletion.
        ApplPackageDO originalDO = getOriginalDetails(pkgAttrId);
        ApplPackageAttribute pkgAttr = getApplPackageAttributeData(pkgAttrId);

        // The package lock is checked before the project lock, and each has its own error code.
        if (originalDO != null && originalDO.getLocked())
        {
            logger.warn("Package is locked - " + originalDO.getId().getGuid());
            throw new InvalidApplPackageException(
            EnumEnvironmentErrorCodes.pkgErrCode1013.getErrorCode());
        }

        Folder folder = (Folder) coreService.getItemFolder(
                coreService.getItemHandle(new ApplPackageKey(pkgAttr.getApplPackageId())));
        if (folder.getProject().getLocked())
        {
            logger.warn("Project is locked for package - " + folder.getId());
            throw new InvalidApplPackageException(
            EnumEnvironmentErrorCodes.pkgErrCode1004.getErrorCode());
        }
        validateUserHasPermission(folder.getProject().getId(),
                ApplPackageType.CATEGORY_ADMIN.ADMIN, folder.getId());

        packageAttributeRepository.deleteApplPackageAttributeById(pkgAttr,
                transactionService.getCurrentUserKey());

        // Reloaded after deletion so the after snapshot lacks the removed attribute.
        ApplPackageDO packageDO = getApplPackageData(pkgAttr.getApplPackageId()) ;
        ItemEvent.notifyUpdate(originalDO, packageDO);
    }

    /**
     * {@inheritDoc}
     * @see com.galroto.ctf.releasemanagement.service.ApplPackageService#deleteApplPackageComponent
     *      (String, UserSessionKey[])
     */
    public void deleteApplPackageComponent(String pkgCompId, UserSessionKey... userSessionKey)
            throws NoSuchObjectException, InvalidApplPackageException, PermissionDeniedException
    {
        ApplPackageDO originalDO = getOriginalDetails(pkgCompId);
        ApplPackageComponent pkgComponent = getApplPackageComponentData(pkgCompId);

        // The lock state is read from the repository row here, not from the snapshot as the
        // attribute variant does.
        ApplPackage pkg = packageRepository.findApplPackageById(pkgComponent.getApplPackageId());
        if (pkg != null && pkg.getIsLocked())
        {
            logger.warn("Package is locked - " + originalDO.getId().getGuid());
            throw new InvalidApplPackageException(
            EnumEnvironmentErrorCodes.pkgErrCode1013.getErrorCode());
        }

        Folder folder = (Folder) coreService.getItemFolder(
                coreService.getItemHandle(new ApplPackageKey(pkgComponent.getApplPackageId())));
        if (folder.getProject().getLocked())
        {
            logger.warn("Project is locked for package - " + folder.getId());
            throw new InvalidApplPackageException(
            EnumEnvironmentErrorCodes.pkgErrCode1004.getErrorCode());
        }
        validateUserHasPermission(folder.getProject().getId(),
                ApplPackageType.CATEGORY_ADMIN.ADMIN, folder.getId());

        packageComponentRepository.deleteApplPackageComponentById(pkgComponent,
                transactionService.getCurrentUserKey());
        ApplPackageDO packageDO = getApplPackageData(pkgComponent.getApplPackageId()) ;
        ItemEvent.notifyUpdate(originalDO, packageDO);
    }

    /**
     * {@inheritDoc}
     * @see com.galroto.ctf.releasemanagement.service.ApplPackageService#createApplPackageAttribute
     *      (String, String, String, UserSessionKey[])
     */
    public ApplPackageAttribute createApplPackageAttribute(String attrTypeId, String attrTypeValue,
            String packageId, UserSessionKey... userSessionKey) throws
            InvalidApplPackageException, PermissionDeniedException
    {
        // The package id is validated first; getOriginalDetails then takes its plain pckg branch
        // and snapshots both attributes and components.
        packageValidator.validateApplPackageId(packageId);
        ApplPackageAttribute pkgAttr = null;
        try
        {
            ApplPackageDO originalDO = getOriginalDetails(packageId);
            if (originalDO != null && originalDO.getLocked())
            {
                logger.warn("Package is locked - " + originalDO.getId().getGuid());
                throw new InvalidApplPackageException(
                EnumEnvironmentErrorCodes.pkgErrCode1013.getErrorCode());
            }

            packageValidator.validateApplAttributeTypeId(attrTypeId, originalDO.getApplicationId());

            // Unlike the private overload, which checks duplicates against a running name list,
            // this path passes the package id to the validator.
            packageValidator.validateApplPackageAttribute(attrTypeId, packageId);

            packageValidator.validateApplPackageAttributeValue(attrTypeValue);
            validateUserHasPermission(originalDO.getProjectId().getGuid(),
                    ApplPackageType.CATEGORY_ADMIN.ADMIN,
                    originalDO.getFolderId().getGuid());

            // The value is normalized the same way as during create, so empty required input may
            // be stored as a default.
            pkgAttr = packageAttributeRepository.create(attrTypeId, getAttrValue(attrTypeId,
                    attrTypeValue), transactionService.getCurrentUserKey(), packageId);

            ApplPackageDO packageDO = getApplPackageData(packageId);
            ItemEvent.notifyUpdate(originalDO, packageDO);
        }
        catch (NoSuchObjectException e)
        {
            // Only a not-found is mapped here; the InvalidApplPackageException thrown for a locked
            // package propagates unchanged, since this catch does not match it.
            logger.warn("Package not found - " + packageId, e);
            throw new InvalidApplPackageException(
                    EnumEnvironmentErrorCodes.pkgErrCode1011.getErrorCode());
        }
        return pkgAttr;
    }

    /**
     * {@inheritDoc}
     * @see com.galroto.ctf.releasemanagement.service.ApplPackageService#createApplPackageComponent
     *      (String, String, String, UserSessionKey[])
     */
    public ApplPackageComponent createApplPackageComponent(String applCompId, String packageData,
            String packageId, UserSessionKey... userSessionKey) throws
            InvalidApplPackageException, PermissionDeniedException
    {
        ApplPackageComponent applPackageComponent = null;

        try
        {
            ApplPackageDO originalDO = getOriginalDetails(packageId);
            // getOriginalDetails returns null when the id does not start with a known prefix, so
            // an id such as abc123 ends here with pkgErrCode1011.
            if (originalDO == null)
            {
                logger.warn("Package not found - " + packageId);
                throw new InvalidApplPackageException(
                EnumEnvironmentErrorCodes.pkgErrCode1011.getErrorCode());
            }

            packageValidator.validateApplPackageId(packageId);

            validateUserHasPermission(originalDO.getProjectId().getGuid(),
                    ApplPackageType.CATEGORY_ADMIN.ADMIN,
                    originalDO.getFolderId().getGuid());

            // The lock is checked after the permission check here, so a user without ADMIN gets a
            // permission error even on a locked package.
            if (originalDO.getLocked())
            {
                logger.warn("Package is locked - " + originalDO.getId().getGuid());
                throw new InvalidApplPackageException(
                EnumEnvironmentErrorCodes.pkgErrCode1013.getErrorCode());
            }

            packageValidator.validateApplicationComponentId(applCompId, originalDO.getApplicationId(),
                    packageData);

            // The package-level component check receives the data, the package id and the
            // component id together.
            packageValidator.validateApplPackageComponent(packageData, packageId, applCompId);

            applPackageComponent = packageComponentRepository.create(applCompId, packageData,
                    transactionService.getCurrentUserKey(), packageId);
            ApplPackageDO packageDO = getApplPackageData(packageId) ;
            ItemEvent.notifyUpdate(originalDO, packageDO);
        }
        catch (NoSuchObjectException e)
        {
            throw new InvalidApplPackageException(
            EnumEnvironmentErrorCodes.pkgErrCode1011.getErrorCode());
        }
        return applPackageComponent;
    }

    /**
     * Get original application package object based on the application package id,
     * package_attr id or package_comp id. If the ApplPackageId is passed in, the method
     * would query its related package attributes and component before returning the
     * complete package object.
     * @param applPkgAttrCompId application package id or package attribute id or
     *        package component id
     * @return application package info for the specified id
     * @throws NoSuchObjectException thrown when the application package specified
     *             does not exist.
     * @throws PermissionDeniedException thrown when user permission is denied.
     */
    private ApplPackageDO getOriginalDetails(String applPkgAttrCompId) throws
            NoSuchObjectException, PermissionDeniedException
    {
        ApplPackageDO originalDO = null;
        // The branch order matters because pckgAttr and pckgComp both start with pckg. pckgAttr42
        // takes the first branch, pckgComp7 the second, pckg9 the third, and null or any other
        // prefix returns null.
        if (applPkgAttrCompId != null && applPkgAttrCompId.startsWith("pckgAttr"))
        {
            // Goes through the public getter, so the user also needs VIEW on the package's folder.
            ApplPackageAttribute packageAttributeOld = getApplPackageAttributeData(applPkgAttrCompId);
            originalDO = getApplPackageData(packageAttributeOld.getApplPackageId());

            List<JPAApplPackageAttribute> oldPckgAttributes =
                packageAttributeRepository.findAttributesByPkgIdDetached(
                              packageAttributeOld.getApplPackageId());
            // Only the attribute list is swapped for detached copies; the components stay as
            // getApplPackageData loaded them. The detached list is not passed through
            // setFieldNamesAndValues.
            originalDO.setApplPackageAttributes(oldPckgAttributes);

        }
        else if (applPkgAttrCompId != null && applPkgAttrCompId.startsWith("pckgComp"))
        {
            ApplPackageComponent packageComponent = getApplPackageComponentData(applPkgAttrCompId);
            originalDO = getApplPackageData(packageComponent.getApplPackageId());

            List<JPAApplPackageComponent> oldPckgComponents =
                packageComponentRepository.findComponentsByPkgIdDetached(
                        packageComponent.getApplPackageId());
            // Mirrors the attribute branch, swapping only the component list.
            originalDO.setApplPackageComponents(oldPckgComponents);

        }
        else if (applPkgAttrCompId != null && applPkgAttrCompId.startsWith("pckg"))
        {
            // A whole-package id replaces both lists with detached copies, so the snapshot does
            // not reflect later writes to either.
            originalDO = getApplPackageData(applPkgAttrCompId);

            List<JPAApplPackageComponent> oldPckgComponents =
                packageComponentRepository.findComponentsByPkgIdDetached(applPkgAttrCompId);
                originalDO.setApplPackageComponents(oldPckgComponents);

            List<JPAApplPackageAttribute> oldPckgAttributes =
                packageAttributeRepository.findAttributesByPkgIdDetached(applPkgAttrCompId);
                originalDO.setApplPackageAttributes(oldPckgAttributes);
        }
        return originalDO;
    }

    /**
     * Check if the given user has the operation defined by the
     * <code>operation</code> parameter in the project identified by
     * <code>projectId</code> parameter, on the application <code>applId</code>
     * when one is given.
     *
     * @param projectId the project id
     * @param operation the operation
     * @param applId string representing the application id
     * @throws PermissionDeniedException when the given user does not have
     *             permission
     */
    private void validateUserHasPermission(String projectId, Operation operation,
            String applId) throws PermissionDeniedException
    {
        try
        {
            // Resolves the project first, and a project that cannot be found is reported as a
            // denial, not as a not-found.
            ProjectPath projectPath = coreService.getProjectPath(new ProjectKey(projectId));
            // With an application id, the check runs against that application; without one, it
            // falls back to the general project permission.
            if (applId != null)
            {
                try
                {
                    accessControlService.checkPermission(projectPath, operation,
                            new ApplicationKey(applId));
                }
                catch (RBACPermissionDeniedException e)
                {
                    // The RBAC exception is replaced by one with a fixed message, so callers never
                    // see which permission was missing.
                    throw new PermissionDeniedException("Permission denied");
                }
            }
            else
            {
                if (!accessControlService.hasGeneralPermission(projectPath, operation))
                {
                    throw new PermissionDeniedException("Permission denied");
                }
            }
        }
        catch (NoSuchObjectException e)
        {
            // Deny permission if the project is not found.
            throw new PermissionDeniedException("Permission denied");
        }
    }

    /**
     * Set field names and field values for the given application package attributes.
     * @param applicationId application id
     * @param attributes list of package attributes
     * @throws NoSuchObjectException thrown if the application id does not exist
     */
    private void setFieldNamesAndValues(String applicationId,
            List<? extends ApplPackageAttribute> attributes)
            throws NoSuchObjectException
    {
        // Fetches every field of the application folder once and indexes them by id for the loop.
        FieldDO[] fields = fieldService.getAllFields(coreService.getFolderKey(applicationId));
        Map<String, FieldDO> fieldMap = convertToFieldMap(fields);
        for (ApplPackageAttribute attribute : attributes)
        {
            FieldDO field = fieldMap.get(attribute.getAttrTypeId());
            String fieldValue = attribute.getAttrValue();
            String fieldName = field.getName();
            // Only dropdown attributes are translated: their stored value is a field value id,
            // turned into its display text. Text and date values are shown as stored.
            if (field.getFieldDisplayType().getValue().equals(
            FieldDisplayType.DROPDOWN.getValue()))
            {
                fieldValue = getDropdownValue(field.getFieldValues(), attribute.getAttrValue());
            }
            attribute.setFieldName(fieldName);
            attribute.setFieldValue(fieldValue);
        }
    }

    /**
     * Convert the field list to a map where the key is the field ID and the
     * value is the FieldDO object representing the field.
     * @param fields array of field objects
     * @return map for field ID to field objects
     */
    private Map<String, FieldDO> convertToFieldMap(FieldDO[] fields)
    {
        // Keyed by field guid, matching the type ids stored on attributes; if two fields shared an
        // id, the later one would win.
        Map<String, FieldDO> fieldMap = new HashMap<String, FieldDO>();
        for (FieldDO field: fields)
        {
            fieldMap.put(field.getId().getGuid(), field);
        }
        return fieldMap;
    }

    /**
     * Get the dropdown display value of the drop down from the list of field values
     * and values id.
     * @param values list of field values
     * @param valueId field value id
     * @return dropdown display value
     */
    private String getDropdownValue(FieldValueDO[] values, String valueId)
    {
        // Starts from the id, so an id with no matching option is returned unchanged. With options
        // v1 for Low and v2 for High, v2 gives High and v9 gives v9.
        String fieldValue = valueId;

        // The loop does not stop at a match, so if several options shared an id, the last one
        // would win.
        for (FieldValueDO value : values)
        {
            if (value.getId().getGuid().equals(valueId))
            {
                fieldValue = value.getValue();
            }
        }
        return fieldValue;
    }

    /**
     * Get the application attribute value from the specified application attribute id
     * and the attribute value input.
     * @param attrTypeId application attribute id
     * @param attrValueInput application attribute value
     * @return attribute value
     * @throws InvalidApplPackageException thrown when the attribute value does not
     *         match for the application attribute.
     */
    private String getAttrValue(String attrTypeId, String attrValueInput)
            throws InvalidApplPackageException
    {
        String attrValue = attrValueInput;
        FieldDO fieldData = null;
        FieldValueDO[] values;
       try
       {
           // The type id is looked up as a field; an unknown id becomes pkgAttrErrCode1001.
           fieldData = fieldService.getFieldData(new FieldKey(attrTypeId));
       }
       catch (NoSuchObjectException e)
       {
           logger.warn("Invalid application attribute id.", e);
           throw new InvalidApplPackageException(
           EnumEnvironmentErrorCodes.pkgAttrErrCode1001.getErrorCode());
       }
       // Text fields: a required field with empty input takes the field's default text. Otherwise
       // the input length must not exceed the display size, so with a display size of 20 a
       // 21-character value is rejected.
       if (fieldData.getFieldDisplayType().equals(FieldDisplayType.TEXT))
       {
           if (fieldData.getIsRequired() && StringUtil.isEmpty(attrValueInput))
           {
               attrValue = fieldData.getDefaultTextValue();
           }
           else
           {
               if (attrValueInput.length() > fieldData.getDisplaySize())
               {
                   logger.warn("Attribute value length greater than display size for attribute id "
                           + attrTypeId + "attrValue - " + attrValueInput);
                   throw new InvalidApplPackageException(
                   EnumEnvironmentErrorCodes.pkgAttrErrCode1006.getErrorCode());
               }
           }
       }
       else if (fieldData.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN))
       {
           values = fieldData.getFieldValues();
           // For a required field with empty input, the default option's id is stored. The loop
           // does not break, so the last default option wins; if none is marked default, the empty
           // input is kept.
           if (fieldData.getIsRequired() && StringUtil.isEmpty(attrValueInput))
           {
               for (FieldValueDO value : values)
               {
                   if (value.getIsDefault())
                   {
                       attrValue = value.getId().getGuid();
                   }
               }
           }
           else if (!StringUtil.isEmpty(attrValueInput))
           {
               // Non-empty input must equal one of the option ids exactly; display text is not
               // accepted.
               boolean isValidFieldValue = false;
               for (FieldValueDO value : values)
               {
                   if (value.getId().getGuid().equals(attrValueInput))
                   {
                       isValidFieldValue = true;
                       break;
                   }
               }
               if (!isValidFieldValue)
               {
                   logger.warn("Field value for the attribute should be one of the"
                           + " drop down field values.attribute id :" + attrTypeId
                           + ", attrValue: "
                           + attrValueInput);
                   throw new InvalidApplPackageException(
                   EnumEnvironmentErrorCodes.pkgAttrErrCode1007.getErrorCode());
               }
           }
       }
       else if (fieldData.getFieldDisplayType().equals(FieldDisplayType.DATE))
       {
           if (fieldData.getIsRequired() && StringUtil.isEmpty(attrValueInput))
           {
               attrValue = ((DateFormat) REL_MGMT_DT_FORMAT.clone()).format(new Date());
           }
           else if (!StringUtil.isEmpty(attrValueInput))
           {
               // DateFormat.parse(String) needs only a parsable date at the start of the text, and
               // the input is stored as given, not reformatted.
               try
               {
                   ((DateFormat) REL_MGMT_DT_FORMAT.clone()).parse(attrValueInput);
               }
               catch (Exception e)
               {
                   logger.warn("Unable to convert the date attribute value "
                                           + "to expected date format. attribute id - "
                                           + attrTypeId
                                           + ", date value: "
                                           + attrValueInput);
                           throw new InvalidApplPackageException(EnumEnvironmentErrorCodes.pkgAttrErrCode1008.
                               getErrorCode());
                          }
                       }
       }
       else
       {
           // Any display type other than text, dropdown or date is rejected, so new field types
           // need a branch here.
           throw new InvalidApplPackageException(
           EnumEnvironmentErrorCodes.pkgAttrErrCode1005.getErrorCode());
       }

       return attrValue;
    }

    /**
     * Get application package attribute value map for the given list of package
     * application attributes. The attribute value would be set to the one given
     * in the list of attributes. if not available, the default attribute value
     * would be set for the attributes.
     * @param packageAttributes package attributes with field names and values set
     * @param applicationId application id
     * @return map of field name to attribute value
     */
    private Map<String, String> getAttributeValues(List<JPAApplPackageAttribute> packageAttributes,
            String applicationId)
    {
        // Keys are field display names, not ids. The attributes passed in must already have their
        // names and values filled, as the ones from getApplPackageData do.
        Map<String, String> attributeValueMap = new HashMap<String, String>();
        String attrValue;
        FieldValueDO[] fieldValues;
        try
        {
            // If the application's fields cannot be loaded, this throws before the first loop and
            // the method returns an empty map.
            FieldDO[] fields = fieldService.getAllFields(coreService.getFolderKey(applicationId));

            List<String> attrTypeIds = new ArrayList<String>();
            for (JPAApplPackageAttribute packageAttribute : packageAttributes)
            {
                attributeValueMap.put(packageAttribute.getFieldName(),
                         packageAttribute.getFieldValue());
                attrTypeIds.add(packageAttribute.getAttrTypeId());
            }
            for (FieldDO fieldData : fields)
            {
                // Defaults are added only for required fields the package has no attribute for;
                // optional missing fields are left out of the map.
                if (!attrTypeIds.contains(fieldData.getId().getGuid()) &&
                        fieldData.getIsRequired())
                {
                   attrValue = null;
                   if (fieldData.getFieldDisplayType().equals(FieldDisplayType.TEXT))

                   {
                       attrValue = fieldData.getDefaultTextValue();
                   }
                   else if (fieldData.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN))
                   {
                       fieldValues = fieldData.getFieldValues();
                       for (FieldValueDO value : fieldValues)
                       {
                           // Unlike getAttrValue, this stores the default option's display text,
                           // not its id, and it stops at the first default.
                           if (value.getIsDefault())
                           {
                               attrValue = value.getValue();
                               break;
                           }
                       }
                   }
                   else if (fieldData.getFieldDisplayType().equals(FieldDisplayType.DATE))
                   {
                       // A missing required date gets the current time, formatted with a clone of
                       // the shared formatter.
                       attrValue = ((DateFormat) REL_MGMT_DT_FORMAT.clone()).format(new Date());
                   }
                   // A required field of any other display type is added with a null value.
                   attributeValueMap.put(fieldData.getName(), attrValue);
                }
            }
        }
        catch (NoSuchObjectException e)
        {
            //intentionally left blank
        }
        return attributeValueMap;
    }

    /**
     * {@inheritDoc}
     * @see com.galroto.ctf.releasemanagement.service.ApplPackageService#setPackageStatus
     *      (ApplPackageDO, UserSessionKey[])
     */
    public void setPackageStatus(ApplPackageDO packageDO, UserSessionKey... userSessionKey)
            throws NoSuchObjectException, VersionMismatchException, InvalidApplPackageException,
            PermissionDeniedException
    {
        // No lock check is made here, so a locked package's status can still be changed through
        // this method.
        ApplPackageDO originalDO = getApplPackageData(packageDO.getId().getGuid());

        validateUserHasPermission(originalDO.getProjectId().getGuid(),
                ApplPackageType.CATEGORY_ADMIN.ADMIN, originalDO.getApplicationId());

        // Same optimistic version rule as the other set methods: a stale caller is rejected before
        // any write.
        if (packageDO.getVersion() != originalDO.getVersion())
        {
            throw new VersionMismatchException(originalDO.getId().getGuid());
        }
        ApplPackage pkg = packageRepository.findApplPackageById(originalDO.getId().getGuid());

        try
        {
            // The item is rewritten from the stored snapshot, not from the caller's object, so
            // only the caller's status is applied.
            coreService.setItemData(originalDO);
        }
        catch (FieldValueLengthException e)
        {
            throw new InvalidApplPackageException(EnumEnvironmentErrorCodes.pkgCompErrCode1002.
                    getErrorCode());
        }

        // The status is validated after the item write and before it is set on the row.
        packageValidator.validateStatus(packageDO.getStatus());
        pkg.setStatus(packageDO.getStatus());

        ItemEvent.notifyUpdate(originalDO, packageDO);
    }
}
