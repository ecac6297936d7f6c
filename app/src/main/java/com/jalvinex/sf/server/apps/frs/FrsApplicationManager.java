/*
 * Hooks the FRS application into the generic application lifecycle by forwarding the enable,
 * item-deletion, folder-deletion and project-copy calls to the FRS service obtained from
 * ServiceUtil. Folder deletion chooses the service method from the runtime type of the folder's
 * key. The license set lists the license types this application reports as required.
 */
package com.jalvinex.sf.server.apps.frs;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.application.ApplicationMetaData;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FrsAppFolderKey;
import com.jalvinex.sf.server.types.PackageKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashSet;
import java.util.Set;

/**
 * FRS Application Extension Manager
 *
 */
public class FrsApplicationManager extends ApplicationManager {
    private static Logger smLogger = Logger.getLogger(FrsApplicationManager.class);

    @Override
    public void initialize(ApplicationMetaData applicationData) throws SfApplicationException {
        super.initialize(applicationData);
    }

    /**
     * Initializes the FRS service for the project and folder with an empty session array, then
     * sets the inherited copy flag. isContentAndStructureTemplate is not read here.
     */
    public void enableApplication(ProjectKey projectID, FolderKey folderID,
                                  boolean isContentAndStructureTemplate) {
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("FRS: enableApplication()");
        }

        ServiceUtil.getFrsService().initialize(projectID, folderID, new UserSessionKey[0]);
        mCopyApplicationLevelFolderToObjectsMap = true;
    }


    public void deleteApplicationItem(IItem applicationItem, boolean projectDeleteContext) {
        ServiceUtil.getFrsService().prepareForDeleteFrsFile(applicationItem, projectDeleteContext);
    }

    /**
     * Resolves the folder's key and path through the core service, then dispatches on the key
     * class. Packages and releases are prepared for deletion by path, the FRS application folder
     * needs nothing, and any other key type aborts.
     */
    public void deleteApplicationFolder(IFolder folder, boolean projectDeleteContext) {

        CoreService coreService = ServiceUtil.getCoreService();
        FolderKey folderKey = coreService.getFolderKey(folder);
        FolderPath folderPath = coreService.getFolderPath(folder);
        if (folderKey instanceof PackageKey) {
            ServiceUtil.getFrsService().prepareForDeletePackage(folderPath, projectDeleteContext);
        } else if (folderKey instanceof ReleaseKey) {
            // prepareForDeleteRelease declares NoSuchObjectException, which this method cannot
            // throw, so it is wrapped in the unchecked SfSystemException.
            try {
                ServiceUtil.getFrsService().prepareForDeleteRelease(folderPath, projectDeleteContext);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
        } else if (folderKey instanceof FrsAppFolderKey) {
            // the FRS application folder itself needs no preparation
        } else {
            // Reached for a folder key that is none of the three FRS kinds. The exception carries
            // no message or cause.
            throw new SfSystemException();
        }
    }

    public void copyApplicationFolders(ProjectKey sourceProjectKey, ProjectKey newProjectKey)
            throws NoSuchObjectException, RBACPermissionDeniedException {
        ServiceUtil.getFrsService().copyApplicationFolders(sourceProjectKey, newProjectKey);
    }

    public Set<LicenseType> getRequiredLicenseSet() {

        // A new set is built on every call, so a caller that changes the returned set does not
        // affect later calls.
        Set<LicenseType> requiredLicenseSet = new HashSet<LicenseType>();
        requiredLicenseSet.add(LicenseType.ALM);
        requiredLicenseSet.add(LicenseType.SCM);
        requiredLicenseSet.add(LicenseType.DEVOPS);
        requiredLicenseSet.add(LicenseType.VC);
        requiredLicenseSet.add(LicenseType.TRACKERS);
        return requiredLicenseSet;

    }
}
