package com.jalvinex.sf.server.apps.application;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidEnvironmentException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.releasemanagement.service.EnvironmentService;
import com.galroto.ctf.releasemanagement.service.RelMgmtApplicationService;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.application.ApplicationMetaData;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.types.ApplicationKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ReleaseManagementApplication;
import com.jalvinex.sf.server.types.ReleaseMgmtAppFolderKey;
import com.jalvinex.sf.server.types.ReleaseMgmtAppFolderType;

import java.util.HashSet;
import java.util.Set;

/**
 * Implements release management application AppManager.
 */
public class ReleaseManagementApplicationManager extends ApplicationManager {

    /**
     * Fixed name of this application, kept as a public constant.
     */
    public static final String APPLICATION_NAME = "release-management";

    /**
     * Used here only for the debug trace in enableApplication.
     */
    private static Logger smLogger = Logger.getLogger(ReleaseManagementApplicationManager.class);

    /**
     * Initialize this AppManager.
     *
     * @param applicationData the ApplicationMetaData for this AppManager
     * @throws SfApplicationException if required data is missing from ApplicationMetaData
     */
    @Override
    public void initialize(final ApplicationMetaData applicationData) throws SfApplicationException {
        super.initialize(applicationData);
    }

    /**
     * Creates the release management folder below the root folder if it does not exist yet.
     *
     * @param projectId id
     * @param rootFolderId root folder id
     * @param isContentAndStructureTemplate isTemplate
     */
    @Override
    public void enableApplication(ProjectKey projectId, FolderKey rootFolderId, boolean isContentAndStructureTemplate) {
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("App: enableApplication() (does nothing)");


        }

        try {
            // The folder is looked up by this name directly under the root folder. Because of the
            // existence check, enabling twice still leaves exactly one folder.
            String folderName = ReleaseManagementApplication.getApplicationFolderName();
            CoreService coreService = ServiceUtil.getCoreService();
            if (!coreService.doesFolderExist(rootFolderId, folderName)) {
                // A new ReleaseMgmtAppFolderKey is generated for the folder.
                // deleteApplicationFolder recognizes this folder by that key type and sends it to
                // status cleanup.
                coreService.createFolderExtension(
                    (FolderKey)TfKeyGenerator.generateOldWay(ReleaseMgmtAppFolderKey.class),
                    rootFolderId, folderName, "Release Management", "Release Management folder.",
                    ReleaseMgmtAppFolderType.getType());
            }


        } catch (NoSuchObjectException e) {
            // enableApplication declares no checked exceptions, so lookup and creation failures
            // are rethrown as unchecked SfSystemException. This includes an
            // ObjectAlreadyExistsException raised if the folder appears between the check and the
            // create.
            throw new SfSystemException(e);
        } catch (ObjectAlreadyExistsException e) {
            throw new SfSystemException(e);
        } catch (InvalidNameException e) {
            throw new SfSystemException(e);
        }
    }


    /**
     * Called prior to deletion of an item. Prepares the item's application package for deletion.
     *
     * @param item the item
     * @param projectDeleteContext true if project is being deleted
     */
    public void deleteApplicationItem(IItem item, boolean projectDeleteContext) {

        // Only the item's key reaches the package service. projectDeleteContext is passed through
        // unchanged.
        CoreService coreService = ServiceUtil.getCoreService();
        ItemKey itemKey = coreService.getItemKey(item);
        ServiceUtil.getApplPackageService().prepareForDeleteApplPackage(itemKey, projectDeleteContext);
    }

    /**
     *
     * @param folder to be deleted
     * @param projectDeleteContext true if project is being deleted
     */
    @Override
    public void deleteApplicationFolder(IFolder folder, boolean projectDeleteContext) {
        try {
            CoreService coreService = ServiceUtil.getCoreService();
            // The runtime type of this key, not the folder data, chooses which cleanup runs below.
            FolderKey key = coreService.getFolderKey(folder);
            FolderDO folderDetails = coreService.getFolderData(key);
            // For an ApplicationKey folder, environments are prepared for deletion before the
            // application itself.
            RelMgmtApplicationService relMgmtApplicationService = ServiceUtil.getApplicationService();
            EnvironmentService environmentService = ServiceUtil.getEnvironmentService();
            // Both service calls are scoped by the owning project's GUID rather than by this
            // folder's key.
            String projectId = folderDetails.getProjectId().getGuid();
            // check folder type and invoke service layer
            if ((Object)key instanceof ReleaseMgmtAppFolderKey) {

                // delete application statuses
                relMgmtApplicationService.prepareForDeleteStatues(projectId);

            } else if ((Object)key instanceof ApplicationKey) {

                // check environments
                environmentService.prepareForDeleteEnvironment(projectDeleteContext, projectId);

                // delete application
                relMgmtApplicationService.prepareForDeleteApplication((ApplicationKey)(Object)key, projectDeleteContext);

            } else {
                // Any folder type other than the two handled above is unexpected here. It fails
                // with SfSystemException, which aborts the delete.
                throw new SfSystemException();
            }
        } catch (NoSuchObjectException e) {
            // deleteApplicationFolder declares no checked exceptions, so service failures are
            // wrapped as unchecked.
            throw new SfSystemException(e);
        } catch (PermissionDeniedException e) {
            throw new SfSystemException(e);
        } catch (InvalidEnvironmentException e) {
            throw new SfSystemException(e);
        }

    }

    /** Does nothing.
     *
     * @param sourceProjectId the source project's id
     * @param targetProjectId the target project's id
     * @throws com.galroto.ctf.common.exceptions.NoSuchObjectException If either of the project IDs doesn't point
     *                                                 to a project
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException If the current user doesn't have permission to perform this
     *                                operation
     */
    @Override
    public void copyApplicationFolders(final ProjectKey sourceProjectId, final ProjectKey targetProjectId) throws NoSuchObjectException,
        RBACPermissionDeniedException {
    }

    /**
     * @return EnvironmentService service
     */
    private EnvironmentService getEnvironmentService() {
        return ServiceUtil.getEnvironmentService();
    }

    /**
     * @return Set with requiredLicense Dev Ops
     */
    @Override
    public Set<LicenseType> getRequiredLicenseSet() {
        // Only DEVOPS is required here, unlike the ALM and SCM set of the other managers. A new
        // set is built on every call.
        Set requiredLicenseSet = new HashSet<LicenseType>();
        requiredLicenseSet.add(LicenseType.DEVOPS);
        return requiredLicenseSet;
    }
}
