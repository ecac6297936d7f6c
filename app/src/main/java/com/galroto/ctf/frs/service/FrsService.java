/*
 * Declares the local view of the file release bean, which works on a three-level tree. Packages
 * are created under a ProjectPath, releases under a package's FolderPath, and files under a
 * release's FolderPath; a file is afterwards addressed by ItemPath. Besides creation, lookup,
 * update and deletion, it lists packages, releases, files and the tracker artifacts tied to a
 * release, and offers project initialize and copy calls. Most methods end in optional
 * UserSessionKey varargs.
 */
package com.galroto.ctf.frs.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.IItem;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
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

import java.util.Map;
import java.util.Set;

/**
 * Local business interface of the FrsServiceImpl session bean.
 */
public interface FrsService {

    /**
     * Takes no session key, unlike the other listing and lookup methods.
     */
    String status(ServiceMetaData serviceInfo) throws SfApplicationException;

    /**
     * FrsPackage keeps the same free-form status string and a published flag in is_published.
     */
    PackageDO createPackage(ProjectPath projectPath, String packageName, String packageTitle, String packageDescription,
            String packageStatus, boolean packageIsPublished, UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException, InvalidNameException, PermissionDeniedException;

    /**
     * releaseMaturity arrives as a String, while FrsRelease keeps the maturity as a field value id
     * in maturity_fv. Only this method and setReleaseData declare InvalidFieldValueException.
     */
    ReleaseDO createRelease(FolderPath packagePath, String releaseName, String releaseTitle, String releaseDescription,
            String releaseStatus, String releaseMaturity, UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException, InvalidNameException, NoSuchObjectException,
            InvalidFieldValueException, PermissionDeniedException;

    /**
     * Takes no project path, unlike every listPackages overload.
     */
    PackageList listPublishedPackages(UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            PermissionDeniedException;

    /**
     * Takes a ReleaseKey rather than a path; FrsRelease and FrsPackage each keep an int downloaded
     * column.
     */
    void incrementDownloadCount(ReleaseKey key, UserSessionKey... sessionKey) throws PermissionDeniedException;

    /**
     * The three listPackages overloads add a Filter and then a recursive flag. Only the ones
     * taking a Filter declare SearchQuerySyntaxException.
     */
    PackageList listPackages(ProjectPath projectPath, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, PermissionDeniedException;

    PackageList listPackages(ProjectPath projectPath, Filter filters, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException;

    PackageList listPackages(ProjectPath projectPath, Filter filters, boolean recursive, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException;

    /**
     * Mirrors the listPackages overloads one for one, with the same parameters and exceptions.
     */
    PackageList listPackagesWithMonitoring(ProjectPath projectPath, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, PermissionDeniedException;

    PackageList listPackagesWithMonitoring(ProjectPath projectPath, Filter filters, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException;

    PackageList listPackagesWithMonitoring(ProjectPath projectPath, Filter filters, boolean recursive,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            PermissionDeniedException;

    /**
     * includeMappedPlanningFolders has a counterpart in the getReleaseData overload that takes
     * includePlanningFolders.
     */
    ReleaseList listReleases(FolderPath packagePath, Filter filters, boolean includeMappedPlanningFolders,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            PermissionDeniedException;

    RelatedReleaseArtifactList listFoundOrResolvedArtifacts(FolderPath packagePath, Filter filter,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            PermissionDeniedException;

    /**
     * Unlike listReleases, which needs a package FolderPath, these take a ProjectPath. Only the
     * overload with a Filter declares SearchQuerySyntaxException.
     */
    ReleaseList listProjectReleases(ProjectPath projectPath, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, PermissionDeniedException;

    ReleaseList listProjectReleases(ProjectPath projectPath, Filter filters, boolean recursive,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            PermissionDeniedException;

    FrsFileList listFrsFiles(FolderPath releasePath, UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            PermissionDeniedException;

    /**
     * Returns a raw Map, so callers must cast its keys and values themselves.
     */
    Map getCachedProjectFrsFileLastestModDateMap(UserSessionKey... sessionKey) throws PermissionDeniedException;

    void invalidateCachedProjectFrsFileLastestModDateMap(UserSessionKey... sessionKey);

    FrsFileList listFrsFiles(FolderPath releasePath, Filter filters, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException;

    FrsFileList listProjectFrsFiles(ProjectPath projectPath, Filter filters, boolean recursive,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            PermissionDeniedException;

    /**
     * fileName, mimeType, size and contentKey are the same fields
     * FileStorageService.createStoredFile takes. FrsFile keeps a stored file's id in its contentId
     * column.
     */
    FrsFileDO createFrsFile(FolderPath releasePath, String title, String description, String mimeType, String fileName,
            long size, GuidKey contentKey, String status, UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException, PermissionDeniedException;

    PackageDO getPackageData(FolderPath packagePath, UserSessionKey... sessionKey) throws PermissionDeniedException;

    ReleaseDO getReleaseData(FolderPath releasePath, UserSessionKey... sessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    ReleaseDO getReleaseData(FolderPath releasePath, boolean includePlanningFolders, UserSessionKey... sessionKey)
            throws NoSuchObjectException, PermissionDeniedException;

    /**
     * Files are read and deleted by ItemPath, while setFrsFileData finds the file through the
     * FrsFileDO it is given.
     */
    FrsFileDO getFrsFileData(ItemPath frsFilePath, UserSessionKey... sessionKey) throws PermissionDeniedException;

    void deletePackage(FolderPath packagePath, UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            PermissionDeniedException;

    void deleteRelease(FolderPath releasePath, UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            PermissionDeniedException;

    void deleteFrsFile(ItemPath frsFilePath, UserSessionKey... sessionKey) throws PermissionDeniedException;

    /**
     * Declares VersionMismatchException, as setPackageData and setReleaseData do. It also declares
     * FieldValueLengthException, which no other method here declares.
     */
    void setFrsFileData(FrsFileDO frsFileData, UserSessionKey... sessionKey) throws ObjectAlreadyExistsException,
            NoSuchObjectException, VersionMismatchException, FieldValueLengthException, PermissionDeniedException;

    /**
     * Takes keys rather than paths and declares no checked exception.
     */
    void initialize(ProjectKey projectId, FolderKey rootFolderId, UserSessionKey... sessionKey);

    void setPackageData(PackageDO packageDO, UserSessionKey... sessionKey) throws VersionMismatchException,
            NoSuchObjectException, PermissionDeniedException;

    void setReleaseData(ReleaseDO releaseDO, UserSessionKey... sessionKey) throws VersionMismatchException,
            NoSuchObjectException, FieldException, InvalidFieldValueException, PermissionDeniedException;

    /**
     * The found and resolved listings take a project path and a ReleaseKey. listPlannedArtifacts
     * adds a raw Set of selected columns and also declares NoSuchObjectException and
     * SearchQuerySyntaxException.
     */
    ArtifactList listArtifactsFound(ProjectPath projectPath, ReleaseKey key, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, PermissionDeniedException;

    ArtifactList listArtifactsResolved(ProjectPath projectPath, ReleaseKey key, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, PermissionDeniedException;

    ArtifactList listPlannedArtifacts(ProjectPath projectPath, ReleaseKey key, Set selectedColumns,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, NoSuchObjectException,
            SearchQuerySyntaxException, PermissionDeniedException;

    /**
     * The three prepareForDelete methods take no session key and share the projectDeleteContext
     * flag. The file variant takes an IItem rather than a path, and only the release variant
     * declares NoSuchObjectException.
     */
    void prepareForDeleteFrsFile(IItem frsFileItem, boolean projectDeleteContext);

    void prepareForDeletePackage(FolderPath packagePath, boolean projectDeleteContext);

    void prepareForDeleteRelease(FolderPath releasePath, boolean projectDeleteContext) throws NoSuchObjectException;

    /**
     * Takes the source key first, then the target, with no session key.
     */
    void copyApplicationFolders(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
            throws RBACPermissionDeniedException, NoSuchObjectException;
}
