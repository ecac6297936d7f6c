/*
 * Serves the file release system's packages, releases and files as a singleton EJB with local and
 * remote views. Create, read, update, delete, initialize, copy and prepare-for-delete calls pass
 * straight to the injected FrsHelper, while list calls go to static FrsListQuery methods. No
 * method reads its trailing session keys; the class-level SessionInterceptor and
 * LicenseInterceptor run around each business call. A FrsFileListener is registered with the event
 * service after construction and removed before destruction. A map from project to latest file
 * modification date is cached under one fixed cache entry, filled on first use and dropped by the
 * invalidate method.
 */
package com.galroto.ctf.frs.service.impl;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.annotation.RequiredLicenseTypes;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.interceptor.LicenseInterceptor;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.event.service.EventService;
import com.galroto.ctf.frs.ejb.FrsHelper;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.frs.service.FrsServiceRemote;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.apps.frs.FrsFileListener;
import com.jalvinex.sf.server.apps.frs.FrsListQuery;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.frs.FrsFileDO;
import com.jalvinex.sf.server.services.frs.FrsFileList;
import com.jalvinex.sf.server.services.frs.PackageDO;
import com.jalvinex.sf.server.services.frs.PackageList;
import com.jalvinex.sf.server.services.frs.RelatedReleaseArtifactList;
import com.jalvinex.sf.server.services.frs.ReleaseDO;
import com.jalvinex.sf.server.services.frs.ReleaseList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactList;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Implementation class for the FrsService interface.
 */
@Profiled
@Singleton
@Local(FrsService.class)
@Remote(FrsServiceRemote.class)
@Interceptors({ SessionInterceptor.class, LicenseInterceptor.class })
@DependsOn({ "events-impl.jar#EventServiceImpl",
    "core.jar#CacheServiceImpl" })
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@RequiredLicenseTypes({ LicenseType.ALM, LicenseType.SCM, LicenseType.VC,
    LicenseType.DEVOPS, LicenseType.TRACKERS })
public class FrsServiceImpl implements FrsService
{
    
    // This helper receives every create, get, set, delete, initialize, copy and prepare-for-delete
    // call, and it is always reached through getFrsHelper.
    @EJB
    private FrsHelper mFrsHelper;
    
    // Used only by start and stop, to register and remove the file listener.
    @EJB
    private EventService eventService;
    
    // Holds the cached project modification date map; only the cached map getter and its
    // invalidate method touch it.
    @EJB
    private CacheService cacheService;
    
    // Read only by listPlannedArtifacts, to obtain the artifact list limit.
    @Inject
    private ConfigurationHelperBean configurationHelperBean;
    
    // Queried only by listPlannedArtifacts, for the artifacts in a release's planning folders.
    @EJB
    private TrackerService trackerService;
    
    // Created once per bean instance and kept in a field because stop must remove the same
    // listener object that start registered.
    private EventListener mFrsFileListener = new FrsFileListener();
    
    // Paired with mFrsFileListener at registration only; removal in stop needs just the listener.
    private EventFilter mFrsFileFilter = new FrsFileListener.FrsFileFilter();
    
    @Inject
    private Logger smLogger;
    
    // Returns a fixed message without any check; serviceInfo is ignored.
    public String status(ServiceMetaData serviceInfo)
        throws SfApplicationException
    {
        return "File " + "Release System service is working normally.";
    }
    
    // Runs after injection, so eventService is already set when the listener is registered.
    @PostConstruct
    private void start()
    {
        eventService.registerEventListener(mFrsFileListener, mFrsFileFilter);
    }
    
    // A failed removal is logged with its error message and not rethrown, so a listener problem
    // does not block bean destruction.
    @PreDestroy
    private void stop()
    {
        try
        {
            eventService.removeEventListener(mFrsFileListener);
        }
        catch (SfApplicationException e)
        {
            smLogger.error("Error while stopping FrsService : "
                + e.getErrorMessage());
        }
    }
    
    public PackageDO createPackage(ProjectPath projectPath, String packageName,
        String packageTitle, String packageDescription, String packageStatus,
        boolean packageIsPublished, UserSessionKey... sessionKey)
        throws ObjectAlreadyExistsException, InvalidNameException,
        PermissionDeniedException
    {
        // Project groups are refused before the helper is reached; SfSystemException is not
        // declared in the throws clause, so it propagates as an unchecked exception.
        if (projectPath.isProjectGroup())
        {
            throw new SfSystemException(
                    "Frs Package not supported for project Group");
        }
        return getFrsHelper().createPackage(projectPath, packageName,
            packageTitle, packageDescription, packageStatus,
            packageIsPublished);
    }
    
    public ReleaseDO createRelease(FolderPath packagePath, String releaseName,
        String releaseTitle, String releaseDescription, String releaseStatus,
        String releaseMaturity, UserSessionKey... sessionKey)
        throws ObjectAlreadyExistsException, InvalidNameException,
        NoSuchObjectException, InvalidFieldValueException,
        PermissionDeniedException
    {
        // Unlike createPackage, no project-group check is made here; every argument except the
        // session keys goes to the helper unchanged.
        return getFrsHelper().createRelease(packagePath, releaseName,
            releaseTitle, releaseDescription, releaseStatus, releaseMaturity);
    }
    
    public PackageList listPublishedPackages(UserSessionKey... sessionKey)
        throws RBACPermissionDeniedException, PermissionDeniedException
    {
        // Not scoped to any project, because the query takes no arguments.
        return FrsListQuery.executePublishedPackageListQuery();
    }
    
    public void incrementDownloadCount(ReleaseKey key,
        UserSessionKey... sessionKey) throws PermissionDeniedException
    {
        // The release key goes to the helper as given; the counter itself is changed there.
        getFrsHelper().incrementDownloadCount(key);
    }
    
    public PackageList listPackages(ProjectPath projectPath,
        UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
        PermissionDeniedException
    {
        // The second argument is the monitoring flag: false in every listPackages overload and
        // true in every listPackagesWithMonitoring overload, which is the only difference between
        // the two families.
        return FrsListQuery.executeBasicPackageListQuery(projectPath, false);
    }
    
    public PackageList listPackages(ProjectPath projectPath, Filter filters,
        UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
        SearchQuerySyntaxException, PermissionDeniedException
    {
        // Non-recursive: the recursive argument is fixed to false, and the monitoring flag is
        // false as well.
        return FrsListQuery.executePackageListQuery(projectPath, filters, false,
            false);
    }
    
    public PackageList listPackages(ProjectPath projectPath, Filter filters,
        boolean recursive, UserSessionKey... sessionKey)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException,
        PermissionDeniedException
    {
        // Same query as the filtered overload above, but the caller chooses recursion.
        return FrsListQuery.executePackageListQuery(projectPath, filters,
            recursive, false);
        
    }
    
    public PackageList listPackagesWithMonitoring(ProjectPath projectPath,
        UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
        PermissionDeniedException
    {
        // Same as the unfiltered listPackages, except that the monitoring flag is true.
        return FrsListQuery.executeBasicPackageListQuery(projectPath, true);
    }
    
    public PackageList listPackagesWithMonitoring(ProjectPath projectPath,
        Filter filters, UserSessionKey... sessionKey)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException,
        PermissionDeniedException
    {
        // Filtered and non-recursive, with the monitoring flag set.
        return FrsListQuery.executePackageListQuery(projectPath, filters, false,
            true);
    }
    
    public PackageList listPackagesWithMonitoring(ProjectPath projectPath,
        Filter filters, boolean recursive, UserSessionKey... sessionKey)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException,
        PermissionDeniedException
    {
        // The caller chooses recursion, and the monitoring flag is true.
        return FrsListQuery.executePackageListQuery(projectPath, filters,
            recursive, true);
        
    }
    
    public ReleaseList listReleases(FolderPath packagePath, Filter filters,
        boolean includeMappedPlanningFolders, UserSessionKey... sessionKey)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException,
        PermissionDeniedException
    {
        // includeMappedPlanningFolders is passed through to the query unchanged.
        return FrsListQuery.executeReleaseListQuery(packagePath, filters,
            includeMappedPlanningFolders);
    }
    
    public RelatedReleaseArtifactList listFoundOrResolvedArtifacts(
        FolderPath packagePath, Filter filter, UserSessionKey... sessionKey)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException,
        PermissionDeniedException
    {
        // The package path and filter go straight to the query; no project path is needed here.
        return FrsListQuery.listFoundOrResolvedArtifacts(packagePath, filter);
    }
    
    public ReleaseList listProjectReleases(ProjectPath projectPath,
        UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
        PermissionDeniedException
    {
        try
        {
            // Runs with a null filter and without recursion. Because the syntax exception is not
            // declared by this overload, it is wrapped in the unchecked SfSystemException.
            return FrsListQuery.executeProjectReleaseListQuery(projectPath,
                null, false);
        }
        catch (SearchQuerySyntaxException e)
        {
            // should not happen (no query)
            throw new SfSystemException(e);
        }
    }
    
    public ReleaseList listProjectReleases(ProjectPath projectPath,
        Filter filters, boolean recursive, UserSessionKey... sessionKey)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException,
        PermissionDeniedException
    {
        // Same query as the overload above, with the caller's filter and recursion choice.
        return FrsListQuery.executeProjectReleaseListQuery(projectPath,
            filters, recursive);
    }
    
    public FrsFileList listFrsFiles(FolderPath releasePath,
        UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
        PermissionDeniedException
    {
        // Lists the files of one release without a filter, so no syntax exception can arise from
        // this overload.
        return FrsListQuery.executeBasicFrsFileListQuery(releasePath);
    }
    
    public Map getCachedProjectFrsFileLastestModDateMap(
        UserSessionKey... sessionKey) throws PermissionDeniedException
    {
        // The same string serves as both cache name and key. On a miss the method runs the query
        // and stores the result, so later calls skip the query until the invalidate method removes
        // the entry. Under bean-managed concurrency no container lock surrounds this check and
        // put.
        Map projectLatestFrsFileModDateMap = (Map) cacheService
            .getCachedObject("FrsFileModDateCache", "FrsFileModDateCache");
        if (projectLatestFrsFileModDateMap == null)
        {
            projectLatestFrsFileModDateMap = FrsListQuery
                .executeProjectFrsFileLastestModDateQuery();
            cacheService.putCachedObject("FrsFileModDateCache",
                "FrsFileModDateCache", projectLatestFrsFileModDateMap);
        }
        return projectLatestFrsFileModDateMap;
    }
    
    @Override
    public void invalidateCachedProjectFrsFileLastestModDateMap(
        UserSessionKey... sessionKey)
    {
        // Removes the same name and key pair that the getter reads, so the next getter call
        // rebuilds the map from the query.
        cacheService.removeCachedObject("FrsFileModDateCache",
            "FrsFileModDateCache");
    }
    
    public FrsFileList listFrsFiles(FolderPath releasePath, Filter filters,
        UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
        SearchQuerySyntaxException, PermissionDeniedException
    {
        // Filtered listing for a single release; the filter may raise SearchQuerySyntaxException.
        return FrsListQuery.executeFrsFileListQuery(releasePath, filters);
    }
    
    public FrsFileList listProjectFrsFiles(ProjectPath projectPath,
        Filter filters, boolean recursive, UserSessionKey... sessionKey)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException,
        PermissionDeniedException
    {
        // Lists files across a project rather than a single release, recursing into sub-folders
        // only when recursive is true.
        return FrsListQuery.executeProjectFrsFileListQuery(projectPath,
            filters, recursive);
    }
    
    public FrsFileDO createFrsFile(FolderPath releasePath, String title,
        String description, String mimeType, String fileName, long size,
        GuidKey contentKey, String status, UserSessionKey... sessionKey)
        throws ObjectAlreadyExistsException, PermissionDeniedException
    {
        // The content key and size are forwarded unchanged; nothing here checks that they match
        // the stored content.
        return getFrsHelper().createFrsFile(releasePath, title, description,
            mimeType, fileName, size, contentKey, status);
    }
    
    @Override
    public PackageDO getPackageData(FolderPath packagePath,
        UserSessionKey... sessionKey) throws PermissionDeniedException
    {
        // Declares no NoSuchObjectException, unlike getReleaseData, so the helper's handling of a
        // missing package decides the outcome.
        return getFrsHelper().getPackageData(packagePath);
    }
    
    @Override
    public ReleaseDO getReleaseData(FolderPath releasePath,
        UserSessionKey... sessionKey) throws NoSuchObjectException,
        PermissionDeniedException
    {
        // Delegates to the overload with includePlanningFolders set to false; the session keys are
        // not forwarded, and that overload does not read them.
        return getReleaseData(releasePath, false);
    }
    
    public ReleaseDO getReleaseData(FolderPath releasePath,
        boolean includePlanningFolders, UserSessionKey... sessionKey)
        throws NoSuchObjectException, PermissionDeniedException
    {
        // The planning folder flag decides whether the helper adds planning folder data to the
        // returned release.
        return getFrsHelper().getReleaseData(releasePath,
            includePlanningFolders);
    }
    
    public FrsFileDO getFrsFileData(ItemPath frsFilePath,
        UserSessionKey... sessionKey) throws PermissionDeniedException
    {
        return getFrsHelper().getFrsFileData(frsFilePath);
    }
    
    public void deletePackage(FolderPath packagePath,
        UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
        PermissionDeniedException
    {
        // Deletion is done entirely by the helper; prepareForDeletePackage is a separate entry
        // point, and this method does not call it.
        getFrsHelper().deletePackage(packagePath);
    }
    
    public void deleteRelease(FolderPath releasePath,
        UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
        PermissionDeniedException
    {
        getFrsHelper().deleteRelease(releasePath);
    }
    
    public void deleteFrsFile(ItemPath frsFilePath,
        UserSessionKey... sessionKey) throws PermissionDeniedException
    {
        getFrsHelper().deleteFrsFile(frsFilePath);
    }
    
    public void setFrsFileData(FrsFileDO frsFileData,
        UserSessionKey... sessionKey) throws ObjectAlreadyExistsException,
        NoSuchObjectException, VersionMismatchException,
        FieldValueLengthException, PermissionDeniedException
    {
        // The version, field length and name clash exceptions declared here all come from the
        // helper.
        getFrsHelper().setFrsFileData(frsFileData);
    }
    
    @Override
    public void initialize(ProjectKey projectId, FolderKey rootFolderId,
        UserSessionKey... sessionKey)
    {
        // Unlike most calls, this one takes keys rather than paths, and the project and root
        // folder keys go to the helper unchanged.
        getFrsHelper().initialize(projectId, rootFolderId);
    }
    
    public void setPackageData(PackageDO packageDO,
        UserSessionKey... sessionKey) throws VersionMismatchException,
        NoSuchObjectException, PermissionDeniedException
    {
        getFrsHelper().setPackageData(packageDO);
    }
    
    public void setReleaseData(ReleaseDO releaseDO,
        UserSessionKey... sessionKey) throws VersionMismatchException,
        NoSuchObjectException, FieldException, InvalidFieldValueException,
        PermissionDeniedException
    {
        getFrsHelper().setReleaseData(releaseDO);
    }
    
    public ArtifactList listArtifactsFound(ProjectPath projectPath,
        ReleaseKey key, UserSessionKey... sessionKey)
        throws RBACPermissionDeniedException, PermissionDeniedException
    {
        // Passes the project path and release key straight to the query.
        return FrsListQuery.listArtifactsFound(projectPath, key);
    }
    
    public ArtifactList listArtifactsResolved(ProjectPath projectPath,
        ReleaseKey key, UserSessionKey... sessionKey)
        throws RBACPermissionDeniedException, PermissionDeniedException
    {
        // Same shape as listArtifactsFound, but uses the resolved query.
        return FrsListQuery.listArtifactsResolved(projectPath, key);
    }
    
    public ArtifactList listPlannedArtifacts(ProjectPath projectPath,
        ReleaseKey key, Set selectedColumns, UserSessionKey... sessionKey)
        throws RBACPermissionDeniedException, NoSuchObjectException,
        SearchQuerySyntaxException, PermissionDeniedException
    {
        // If no planning folder is associated, or the list is null or empty, the method returns an
        // empty ArtifactList without reading configuration or calling the tracker. Otherwise the
        // tracker is asked for artifacts across all of those folders, with the configured limit as
        // its last argument. For example, two folders and a limit of 500 produce one tracker call
        // with both paths and 500.
        List pfPaths = FrsListQuery.listAssociatedPlanningFolders(key);
        if (pfPaths != null && !pfPaths.isEmpty())
        {
            // Configuration is fetched on every call that has planning folders, never stored in a
            // field.
            ConfigurationDO config = configurationHelperBean.getConfiguration();
            int artifactListLimit = config.getArtifactListLimit();
            return trackerService.listArtifactsInPlanningFolderList(
                projectPath, pfPaths, selectedColumns, null, artifactListLimit);
        }
        else
        {
            return new ArtifactList();
        }
    }
    
    // The single accessor for the helper field, used by every delegating method.
    private FrsHelper getFrsHelper()
    {
        return mFrsHelper;
    }
    
    @Override
    public void prepareForDeleteFrsFile(IItem frsFileItem,
        boolean projectDeleteContext)
    {
        // projectDeleteContext is forwarded unchanged. Like the other prepare methods, this one
        // takes no session keys.
        getFrsHelper().prepareForDeleteFrsFile(frsFileItem,
            projectDeleteContext);
    }
    
    @Override
    public void prepareForDeletePackage(FolderPath packagePath,
        boolean projectDeleteContext)
    {
        // Takes a package path, while the file variant takes an IItem; the context flag is passed
        // through.
        getFrsHelper().prepareForDeletePackage(packagePath,
            projectDeleteContext);
    }
    
    @Override
    public void prepareForDeleteRelease(FolderPath releasePath,
        boolean projectDeleteContext) throws NoSuchObjectException
    {
        // This variant alone declares NoSuchObjectException, which comes from the helper.
        getFrsHelper().prepareForDeleteRelease(releasePath,
            projectDeleteContext);
    }
    
    @Override
    public void copyApplicationFolders(ProjectKey sourceProjectKey,
        ProjectKey targetProjectKey) throws RBACPermissionDeniedException,
        NoSuchObjectException
    {
        // Both project keys go to the helper unchanged, source first.
        getFrsHelper()
            .copyApplicationFolders(sourceProjectKey, targetProjectKey);
    }
}
