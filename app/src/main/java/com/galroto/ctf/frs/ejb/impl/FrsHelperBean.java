/*
 * Manages file-release packages, releases and files by pairing each core folder or item with a
 * repository entity that shares its GUID. Create methods persist the entity, create the core
 * folder or item extension keyed by the entity id, read back a combined data object and fire a
 * create event. Readers go the other way: they copy core folder or item data, then look up the
 * entity by that data's id GUID and add status, download counts, maturity or stored-file details.
 * Update methods snapshot the prior data object, write core metadata and entity fields, reread,
 * and fire an update event carrying both objects. Deletes check permissions and remove the core
 * folder or item, while the prepareForDelete methods fire delete events beforehand.
 */
package com.galroto.ctf.frs.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.ctf.frs.ejb.FrsHelper;
import com.galroto.ctf.frs.model.FrsFile;
import com.galroto.ctf.frs.model.FrsPackage;
import com.galroto.ctf.frs.model.FrsRelease;
import com.galroto.ctf.frs.repository.FrsFileRepository;
import com.galroto.ctf.frs.repository.FrsPackageRepository;
import com.galroto.ctf.frs.repository.FrsReleaseRepository;
import com.galroto.ctf.statistics.service.StatisticsService;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.apps.frs.FrsListQuery;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataListComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.core.PathList;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.field.DisabledAndRequiredException;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FieldValueRequiredException;
import com.jalvinex.sf.server.services.field.HiddenAndRequiredException;
import com.jalvinex.sf.server.services.field.InvalidDefaultFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.frs.FrsFileDO;
import com.jalvinex.sf.server.services.frs.PackageDO;
import com.jalvinex.sf.server.services.frs.PackageList;
import com.jalvinex.sf.server.services.frs.PackageRow;
import com.jalvinex.sf.server.services.frs.ReleaseDO;
import com.jalvinex.sf.server.services.frs.ReleaseList;
import com.jalvinex.sf.server.services.frs.ReleaseRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.CannotDisableFieldException;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.FrsAppFolderKey;
import com.jalvinex.sf.server.types.FrsAppFolderType;
import com.jalvinex.sf.server.types.FrsApplication;
import com.jalvinex.sf.server.types.FrsFileKey;
import com.jalvinex.sf.server.types.FrsFileType;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.PackageKey;
import com.jalvinex.sf.server.types.PackageType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.ReleaseType;
import com.jalvinex.sf.server.types.StoredFileKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.NoResultException;

/**
 * Stateless session bean: the only fields are injected references, so no state carries over
 * between calls and any method may be called on any instance.
 */
@Stateless
public class FrsHelperBean implements FrsHelper {

    /**
     * The three repositories hold the file-release rows; each row's id is reused as the GUID of
     * the matching core key (PackageKey, ReleaseKey, FrsFileKey), which is how every reader finds
     * the row from a folder or item.
     */
    @Inject
    FrsFileRepository frsFileRepo;

    @Inject
    FrsPackageRepository frsPackageRepo;

    @Inject
    FrsReleaseRepository frsReleaseRepo;

    @EJB
    AccessControlService accessControlService;

    @EJB
    CoreService coreService;

    @EJB
    FieldService fieldService;

    @EJB
    FileStorageService fileStorageService;

    @EJB
    StatisticsService statisticsService;

    /**
     * Runs only when the application folder is absent from the project root, so a repeat call does
     * nothing, including not recreating the maturity field. Every checked exception from folder or
     * field creation is rethrown unchecked as SfSystemException.
     */
    public void initialize(ProjectKey projectId, FolderKey rootFolderId) {
        try {
            String folderName = FrsApplication.getApplicationFolderName();
            if (!coreService.doesFolderExist(rootFolderId, folderName)) {
                IFolder frsAppFolder = coreService.createFolderExtension(TfKeyGenerator.generateOldWay(FrsAppFolderKey.class), rootFolderId,
                        folderName, "File Releases", "FRS application root folder.", FrsAppFolderType.getType());

                // These strings become the choices of the maturity dropdown; a release's maturity
                // string must resolve against this field in createRelease and setReleaseData.
                final String[] maturityValues = new String[]{"Prototype", "Development Build", "Alpha", "Beta",
                        "Early Access", "Pre-General Availability", "General Availability", "Stable", "Obsolete"};
                FolderKey frsAppFolderKey = coreService.getFolderKey(frsAppFolder);

                // The field is attached to the application folder's key, which is why the release
                // methods resolve that folder before looking up a maturity value.
                fieldService.createDropdownField(frsAppFolderKey, "maturity", null,
                        "String", false, false, false, maturityValues, null, null, new UserSessionKey[0]);
            }
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (ObjectAlreadyExistsException e) {
            throw new SfSystemException(e);
        } catch (InvalidNameException e) {
            throw new SfSystemException(e);
        } catch (FieldValueAlreadyExistsException e) {
            throw new SfSystemException(e);
        } catch (FieldValueRequiredException e) {
            throw new SfSystemException(e);
        } catch (InvalidFieldValueException e) {
            throw new SfSystemException(e);
        } catch (InvalidDefaultFieldValueException e) {
            throw new SfSystemException(e);
        } catch (DisabledAndRequiredException e) {
            throw new SfSystemException(e);
        } catch (HiddenAndRequiredException e) {
            throw new SfSystemException(e);
        } catch (CannotDisableFieldException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * The entity is created first because its id becomes the PackageKey of the new folder under
     * the project's application folder; name clashes and bad names from folder creation reach the
     * caller as checked exceptions.
     */
    public PackageDO createPackage(ProjectPath projectPath, String packageName, String packageTitle,
                                   String packageDescription, String packageStatus, boolean isPublished)
            throws ObjectAlreadyExistsException, InvalidNameException {
        FrsPackage frsPackage = frsPackageRepo.create(packageStatus, isPublished);

        FolderKey parentFolderId = coreService.getFolderKey(FrsApplication.getApplicationFolder(projectPath));
        try {
            coreService.createFolderExtension(new PackageKey(frsPackage.getId()), parentFolderId, packageName,
                    packageTitle, packageDescription, PackageType.getType());
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        // The event receives one data object and the caller gets a second one built by another
        // read of the same package and folder.
        PackageDO packageData = getPackageData(frsPackage);
        FolderEvent.notifyCreate(packageData);
        return getPackageData(frsPackage);
    }

    /**
     * Maturity is turned from its display string into a field-value GUID before anything is
     * persisted, so a failing lookup exits before any release entity exists. The release folder is
     * created under the package folder, keyed by the new entity id.
     */
    public ReleaseDO createRelease(FolderPath packagePath, String releaseName, String releaseTitle,
                                   String releaseDescription, String releaseStatus, String releaseMaturity)
            throws ObjectAlreadyExistsException, InvalidNameException, NoSuchObjectException, InvalidFieldValueException {
        FolderPath frsAppFolder = FrsApplication.getApplicationFolder(packagePath.getProjectPath());
        FolderKey frsAppFolderKey = coreService.getFolderKey(frsAppFolder);
        FieldValueKey maturityValueKey = fieldService.getFieldValueKey(frsAppFolderKey,
                "maturity", releaseMaturity);
        FrsRelease release = frsReleaseRepo.create(releaseStatus, maturityValueKey.getGuid());

        FolderKey parentFolderId = coreService.getFolderKey(packagePath);
        try {
            coreService.createFolderExtension(new ReleaseKey(release.getId()), parentFolderId, releaseName,
                    releaseTitle, releaseDescription, ReleaseType.getType());
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        ReleaseDO releaseData = getReleaseData(release);
        FolderEvent.notifyCreate(releaseData);
        return releaseData;
    }

    /**
     * The filename must be unique within the release; on a clash ObjectAlreadyExistsException is
     * thrown before any stored file or entity is created.
     */
    public FrsFileDO createFrsFile(FolderPath releasePath, String title, String description, String mimeType,
                                   String fileName, long size, GuidKey contentKey, String status)
            throws ObjectAlreadyExistsException {
        IFolder folder = coreService.getFolderHandle(releasePath);

        // The cast requires that releasePath names a release folder, since the filename query
        // takes a ReleaseKey.
        if (FrsListQuery.executeFrsFilenameExistsQuery((ReleaseKey) coreService.getFolderKey(folder), fileName)) {
            throw new ObjectAlreadyExistsException(fileName);
        }

        // The uploaded content is first registered as a stored file; the entity keeps only that
        // stored file's GUID as its content id, and copyFrsFileData later uses it to fetch mime
        // type, name, size and raw content key.
        StoredFileDO fileDO = fileStorageService.createStoredFile(contentKey, fileName, mimeType, size,
                new UserSessionKey[0]);
        FrsFile frsFile = frsFileRepo.create(description, fileDO.getId().getGuid(), status);
        coreService.createItemExtension(new FrsFileKey(frsFile.getId()), folder, title);

        FrsFileDO frsFileData = getFrsFileData(frsFile);
        ItemEvent.notifyCreate(frsFileData);
        return frsFileData;
    }

    /**
     * Reads the core folder first so the package row can be found by the folder's GUID; a folder
     * with no matching row surfaces as SfSystemException rather than a checked exception.
     */
    public PackageDO getPackageData(FolderPath packagePath) {
        try {
            PackageDO packageData = new PackageDO();
            IFolder folder = coreService.getFolderHandle(packagePath);
            coreService.copyFolderData(packageData, folder);

            FrsPackage frsPackage = frsPackageRepo.find(packageData.getId().getGuid());
            copyPackageData(packageData, frsPackage);
            return packageData;
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Adds only the package-row fields; name, title, description and path come from
     * copyFolderData.
     */
    private void copyPackageData(PackageDO packageData, FrsPackage frsPackage) {
        packageData.setStatus(frsPackage.getStatus());
        packageData.setIsPublished(frsPackage.isPublished());
        packageData.setDownloaded(frsPackage.getDownloaded());
    }

    /**
     * With includePlanningFolders set, each related planning folder adds one entry to each of two
     * lists in the same order, so index i of the paths list and of the ids list describe the same
     * folder.
     */
    public ReleaseDO getReleaseData(FolderPath releasePath, boolean includePlanningFolders) throws NoSuchObjectException {
        try {
            ReleaseDO releaseData = new ReleaseDO();
            IFolder folder = coreService.getFolderHandle(releasePath);
            coreService.copyFolderData(releaseData, folder);

            FrsRelease release = frsReleaseRepo.find(releaseData.getId().getGuid());
            copyReleaseData(releaseData, release);

            if (includePlanningFolders) {
                ProjectKey projectId = releaseData.getProjectId();
                ProjectPath projectPath = coreService.getProjectPath(projectId);
                List result = FrsListQuery.getRelatedPlanningFolders(releaseData.key(), null);
                List<String> planningFolderPaths = new ArrayList<String>();
                List<String> planningFolderIds = new ArrayList<String>();
                // Each result row is an Object array: slot 0 holds the folder path relative to the
                // project and slot 2 holds its FolderKey.
                for (Object aResult : result) {
                    Object[] associationInfo = (Object[]) aResult;
                    String folderPathString = (String) associationInfo[0];
                    planningFolderIds.add(((FolderKey) associationInfo[2]).getGuid());
                    FolderPath planningFolderPath = new FolderPath(projectPath, folderPathString);
                    // The display path is built from the folder's ancestor list joined with " > ",
                    // so it shows titles from the project down rather than the raw path string.
                    PathList paths = coreService.listAncestors(planningFolderPath);
                    String fullTitlePath = RequestUtil.getFolderFullDisplayPath(paths, " > ");
                    planningFolderPaths.add(fullTitlePath);
                }
                releaseData.setMappedPlanningFoldersPaths(planningFolderPaths);
                releaseData.setMappedPlanningFoldersIds(planningFolderIds);
            }
            return releaseData;
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Bumps the download counters of both the release and its parent package, so a release at 4
     * and its package at 10 become 5 and 11, and records one download in the project's statistics.
     * The counters are changed on the found entities with no separate save call.
     */
    public void incrementDownloadCount(ReleaseKey key) {
        try {
            FrsRelease release = frsReleaseRepo.find(key.getGuid());
            int downloaded = release.getDownloaded();
            release.setDownloaded(downloaded + 1);

            FolderPath releasePath = coreService.getFolderPath(key);
            statisticsService.countFrsDownload(releasePath.getProjectPath());

            // The package is located as the parent folder of the release path, then its row is
            // found by that folder's GUID.
            FolderPath packagePath = releasePath.getParentFolderPath();
            FrsPackage frsPackage = frsPackageRepo.find(coreService.getFolderKey(packagePath).getGuid());
            int packageDownloaded = frsPackage.getDownloaded();
            frsPackage.setDownloaded(packageDownloaded + 1);
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Maturity is stored as a field-value GUID and turned back into its display string here; a
     * value that no longer exists raises SfSystemException.
     */
    private void copyReleaseData(ReleaseDO releaseData, FrsRelease release) {
        releaseData.setStatus(release.getStatus());
        releaseData.setDownloaded(release.getDownloaded());
        try {
            FieldValueKey key = new FieldValueKey(release.getMaturityFv());
            releaseData.setMaturity(fieldService.getFieldValueString(key));
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Same two-step read as the folder readers, but against a core item; a missing file row
     * becomes SfSystemException.
     */
    public FrsFileDO getFrsFileData(ItemPath frsFilePath) {
        try {
            FrsFileDO frsFileData = new FrsFileDO();
            IItem item = coreService.getItemHandle(frsFilePath);
            coreService.copyItemData(frsFileData, item);

            FrsFile frsFile = frsFileRepo.find(frsFileData.getId().getGuid());
            copyFrsFileData(frsFileData, frsFile);

            return frsFileData;
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * The snapshot taken first is the before-image passed to the update event. The outer catch
     * covers only the repository lookup here, because getFrsFileData already turns its own
     * missing-row case into SfSystemException.
     */
    public void setFrsFileData(FrsFileDO frsFileData) throws ObjectAlreadyExistsException, NoSuchObjectException, VersionMismatchException, FieldValueLengthException {
        try {
            FrsFileDO originalDO = getFrsFileData(frsFileData.getPath());
            FrsFile frsFile = frsFileRepo.find(frsFileData.getId().getGuid());

            // New content is detected by comparing raw content keys. The new stored file is
            // created before the old one is deleted, so a failed creation leaves the existing
            // content and content id untouched.
            if (!originalDO.getContentKey().equals(frsFileData.getContentKey())) {
                StoredFileDO storedFileDO = fileStorageService.createStoredFile(frsFileData.getContentKey(), frsFileData.getFilename(),
                        frsFileData.getMimeType(), frsFileData.getSize(), new UserSessionKey[0]);
                fileStorageService.deleteFile(new StoredFileKey(frsFile.getContentId()), new UserSessionKey[0]);
                frsFile.setContentId(storedFileDO.getId().getGuid());
            }

            // Core item data such as title is written before the entity fields, then the whole
            // file is reread from the entity so the event carries stored-file details as they now
            // stand.
            coreService.setItemData(frsFileData);
            frsFile.setDescription(frsFileData.getDescription());
            frsFile.setStatus(frsFileData.getStatus());

            frsFileData = getFrsFileData(frsFile);
            ItemEvent.notifyUpdate(originalDO, frsFileData);
        } catch (NoResultException e) {
            throw new NoSuchObjectException(frsFileData.getId().getGuid());
        }
    }

    /**
     * The before-image is read outside the try, so a missing package row there surfaces as
     * SfSystemException; only the later lookup maps to NoSuchObjectException.
     */
    public void setPackageData(PackageDO packageData) throws NoSuchObjectException, VersionMismatchException {
        PackageDO originalDO = getPackageData(packageData.getPath());

        try {
            FrsPackage frsPackage = frsPackageRepo.find(packageData.getId().getGuid());
            coreService.setFolderMetaData(packageData);
            frsPackage.setStatus(packageData.getStatus());
            frsPackage.setPublished(packageData.getIsPublished());
            // The download count is written exactly as the caller's object holds it, replacing
            // whatever the row held.
            frsPackage.setDownloaded(packageData.getDownloaded());

            packageData = getPackageData(frsPackage);
            FolderEvent.notifyUpdate(originalDO, packageData);
        } catch (NoResultException e) {
            throw new NoSuchObjectException(packageData.getId().getGuid());
        }
    }

    /**
     * Maturity is resolved again from its display string on every update, so the string in
     * releaseData must match a value of the maturity field.
     */
    public void setReleaseData(ReleaseDO releaseData) throws NoSuchObjectException, VersionMismatchException,
            FieldException, InvalidFieldValueException {
        try {
            ReleaseDO originalDO = getReleaseData(releaseData.getPath(), false);
            FrsRelease release = frsReleaseRepo.find(releaseData.getId().getGuid());
            coreService.setFolderMetaData(releaseData);

            FolderPath frsAppFolder = FrsApplication.getApplicationFolder(releaseData.getPath().getProjectPath());
            FolderKey frsAppFolderKey = coreService.getFolderKey(frsAppFolder);
            FieldValueKey maturityValueKey = fieldService.getFieldValueKey(frsAppFolderKey,
                    "maturity", releaseData.getMaturity());
            release.setMaturityFv(maturityValueKey.getGuid());

            release.setStatus(releaseData.getStatus());
            release.setDownloaded(releaseData.getDownloaded());

            releaseData = getReleaseData(release);
            FolderEvent.notifyUpdate(originalDO, releaseData);
        } catch (NoResultException e) {
            throw new NoSuchObjectException(releaseData.getId().getGuid());
        }
    }

    /**
     * Entity-first reader used after creates and updates: it finds the core item by the entity's
     * own id, avoiding a path lookup.
     */
    private FrsFileDO getFrsFileData(FrsFile frsFile) {
        try {
            FrsFileDO frsFileData = new FrsFileDO();
            IItem item = coreService.getItemHandle(new FrsFileKey(frsFile.getId()));
            coreService.copyItemData(frsFileData, item);
            copyFrsFileData(frsFileData, frsFile);
            return frsFileData;
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * The content key set here is the stored file's raw id, which is what setFrsFileData compares
     * to detect replaced content.
     */
    private void copyFrsFileData(FrsFileDO frsFileData, FrsFile frsFile) {
        frsFileData.setDescription(frsFile.getDescription());
        frsFileData.setStatus(frsFile.getStatus());
        StoredFileDO fileDO;
        try {
            fileDO = fileStorageService.getStoredFileData(new StoredFileKey(frsFile.getContentId()), new UserSessionKey[0]);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        frsFileData.setMimeType(fileDO.getMimeType());
        frsFileData.setFilename(fileDO.getFileName());
        frsFileData.setSize(fileDO.getFileSize());
        frsFileData.setContentKey(fileDO.getRawFileId());
    }

    /**
     * Entity-first counterpart of getPackageData(FolderPath), used after create and update.
     */
    private PackageDO getPackageData(FrsPackage frsPackage) {
        try {
            PackageDO packageData = new PackageDO();
            IFolder folder = coreService.getFolderHandle(new PackageKey(frsPackage.getId()));
            coreService.copyFolderData(packageData, folder);
            copyPackageData(packageData, frsPackage);
            return packageData;
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Entity-first release reader; it never loads planning folders.
     */
    private ReleaseDO getReleaseData(FrsRelease release) {
        try {
            ReleaseDO releaseData = new ReleaseDO();
            IFolder folder = coreService.getFolderHandle(new ReleaseKey(release.getId()));
            coreService.copyFolderData(releaseData, folder);
            copyReleaseData(releaseData, release);
            return releaseData;
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Copies packages and their releases from one project to another, sorted by id ascending so
     * copies are made in id order. Files are not copied here. Each source GUID is mapped to its
     * new GUID in frsMap, which is handed to CoreUtil only after every package succeeds; any
     * checked failure rethrows as SfSystemException and the map is not registered.
     */
    public void copyApplicationFolders(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
            throws RBACPermissionDeniedException, NoSuchObjectException {
        ProjectPath sourceProject = coreService.getProjectPath(sourceProjectKey);
        ProjectPath targetProject = coreService.getProjectPath(targetProjectKey);
        PackageList packageList = FrsListQuery.executeBasicPackageListQueryToCopy(sourceProject, false);
        DataListSorter packageListSorter = new DataListSorter();
        DataListComparator packageComparator = new ColumnComparator("id", DataListSortOrder.ASCENDING);
        packageListSorter.addComparator(packageComparator);
        packageListSorter.sort(packageList);

        Map frsMap = new HashMap();
        Iterator packageListIt = packageList.iterator();
        while (packageListIt.hasNext()) {
            PackageRow packageRow = (PackageRow) packageListIt.next();
            try {
                PackageDO packageData =
                        createPackage(
                                targetProject,
                                packageRow.getPath().getFolderName(),
                                packageRow.getTitle(),
                                packageRow.getDescription(),
                                packageRow.getStatus(),
                                packageRow.getIsPublished());

                // The package mapping uses key() while the release mapping below uses getId();
                // both give the new object's GUID.
                frsMap.put(packageRow.getId().getGuid(), packageData.key().getGuid());

                ReleaseList releaseList =
                        FrsListQuery.executeReleaseListQueryToCopy(packageRow.getPath(), null);
                DataListSorter dataListSorter = new DataListSorter();
                DataListComparator comparator = new ColumnComparator("id", DataListSortOrder.ASCENDING);
                dataListSorter.addComparator(comparator);
                dataListSorter.sort(releaseList);

                Iterator releaseListIt = releaseList.iterator();
                while (releaseListIt.hasNext()) {
                    ReleaseRow releaseRow = (ReleaseRow) releaseListIt.next();
                    // Releases are recreated under the newly created package's path, so each copy
                    // lands in its copied parent, and maturity is copied by its display string and
                    // re-resolved in the target project.
                    ReleaseDO releaseData =
                            createRelease(
                                    packageData.getPath(),
                                    releaseRow.getPath().getFolderName(),
                                    releaseRow.getTitle(),
                                    releaseRow.getDescription(),
                                    releaseRow.getStatus(),
                                    releaseRow.getMaturity());
                    frsMap.put(releaseRow.getId().getGuid(), releaseData.getId().getGuid());
                }
            } catch (ObjectAlreadyExistsException e) {
                throw new SfSystemException(e);
            } catch (InvalidNameException e) {
                throw new SfSystemException(e);
            } catch (SearchQuerySyntaxException e) {
                throw new SfSystemException(e);
            } catch (InvalidFieldValueException e) {
                throw new SfSystemException(e);
            }
        }
        CoreUtil.addInObjectsMap(sourceProjectKey, targetProjectKey, frsMap);
    }

    /**
     * Deleting a package folder removes the releases and files beneath it, so delete permission on
     * both types is checked on the path before deletion.
     */
    public void deletePackage(FolderPath packagePath) throws RBACPermissionDeniedException {
        accessControlService.checkPermissionOnPath(packagePath, ReleaseType.CATEGORY_DELETE.DELETE);
        accessControlService.checkPermissionOnPath(packagePath, FrsFileType.CATEGORY_DELETE.DELETE);

        FolderKey packageId = coreService.getFolderKey(packagePath);
        try {
            coreService.deleteFolder(packageId);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * A release folder holds files, so only file delete permission is checked.
     */
    public void deleteRelease(FolderPath releasePath) throws RBACPermissionDeniedException {
        accessControlService.checkPermissionOnPath(releasePath, FrsFileType.CATEGORY_DELETE.DELETE);

        FolderKey releaseId = coreService.getFolderKey(releasePath);
        try {
            coreService.deleteFolder(releaseId);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * No permission check happens here; a missing item after the key lookup becomes
     * SfSystemException.
     */
    public void deleteFrsFile(ItemPath frsFilePath) {
        ItemKey frsFileId = coreService.getItemKey(frsFilePath);
        try {
            coreService.deleteItem(frsFileId);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * The delete event is fired while the package and its row can still be read.
     */
    public void prepareForDeletePackage(FolderPath packagePath, boolean projectDeleteContext) {
        PackageDO packageDO = getPackageData(packagePath);
        FolderEvent.notifyDelete(packageDO, projectDeleteContext);
    }

    /**
     * Planning folders are not loaded for the delete event.
     */
    public void prepareForDeleteRelease(FolderPath releasePath, boolean projectDeleteContext) throws NoSuchObjectException {
        ReleaseDO releaseDO = getReleaseData(releasePath, false);
        FolderEvent.notifyDelete(releaseDO, projectDeleteContext);
    }

    /**
     * Fires the delete event first, while the item and row are still readable, then deletes the
     * stored content the row points to.
     */
    public void prepareForDeleteFrsFile(IItem frsFileItem, boolean projectDeleteContext) {
        ItemPath frsFilePath = coreService.getItemPath(frsFileItem);

        FrsFileDO frsFileDO = getFrsFileData(frsFilePath);
        ItemEvent.notifyDelete(frsFileDO, projectDeleteContext);

        try {
            FrsFile frsFile = frsFileRepo.find(frsFileDO.getId().getGuid());
            fileStorageService.deleteFile(new StoredFileKey(frsFile.getContentId()), new UserSessionKey[0]);
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }
}
