/*
 * Hooks the SCM application into project-level application management. Enabling the application in
 * a project initializes the SCM service for that project's root folder. Deleting a folder
 * delegates repository cleanup to the SCM service, while the SCM application folder itself is
 * skipped. The license set lists the three licenses the application requires.
 */
package com.jalvinex.sf.server.apps.scm;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.application.ApplicationMetaData;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.ScmAppFolderKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashSet;
import java.util.Set;

public class ScmApplicationManager extends ApplicationManager {
    private static Logger smLogger = Logger.getLogger(ScmApplicationManager.class);

    @Override
    public void initialize(ApplicationMetaData applicationData) throws SfApplicationException {

        // Adds no setup of its own beyond the superclass.
        super.initialize(applicationData);
    }

    public void deleteApplicationItem(IItem item, boolean projectDeleteContext) {
    }

    /**
     * Prepares an SCM repository folder for deletion.
     *
     * @param folder an SCM repository
     */
    public void deleteApplicationFolder(IFolder folder, boolean projectDeleteContext) {
        // the SCM application folder itself needs no preparation;
        // any other folder must be a repository

        CoreService coreService = ServiceUtil.getCoreService();
        // The key type tells the folder kinds apart: the application folder returns early, a
        // repository goes on to deletion, and any other kind is rejected.
        FolderKey key = coreService.getFolderKey(folder);
        if (key instanceof ScmAppFolderKey) {
            return;
        }
        if (!(key instanceof RepositoryKey)) {
            // Thrown with no message, so the stack trace is the only hint of which folder was
            // refused.
            throw new SfSystemException();
        }
        RepositoryKey repositoryKey = (RepositoryKey) key;
        ServiceUtil.getScmService().prepareForDeleteRepository(
                folder, projectDeleteContext);
        return;
    }

    public void enableApplication(
            ProjectKey projectId,
            FolderKey rootFolderId,
            boolean isContentAndStructureTemplate) {
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("ScmApplicationManager: enableApplication()");
        }
        ScmService scmService = ServiceUtil.getScmService();
        // SCM service initialization runs before the superclass flag below is set.
        scmService.initialize(projectId, rootFolderId);
        mCopyApplicationLevelFolderToObjectsMap = true;
    }

    public Set<LicenseType> getRequiredLicenseSet() {
        // A new set is built on each call, so callers can change it without affecting later
        // results.
        Set requiredLicenseSet = new HashSet();
        requiredLicenseSet.add(LicenseType.ALM);
        requiredLicenseSet.add(LicenseType.SCM);
        requiredLicenseSet.add(LicenseType.VC);
        return requiredLicenseSet;
    }
}
