package com.jalvinex.sf.server.apps.dashboard;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.application.ApplicationMetaData;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.HashSet;
import java.util.Set;

/**
 * ApplicationManager for the dashboard.
 */
public class DashboardManager extends ApplicationManager {
    /**
     * Fixed name of this application, kept as a public constant.
     */
    public static final String APPLICATION_NAME = "dashboard";


    /**
     * Initialize this AppManager.
     *
     * @param applicationData the ApplicationMetaData for this AppManager
     * @throws SfApplicationException if required data is missing from ApplicationMetaData
     */
    @Override
    public void initialize(final ApplicationMetaData applicationData) throws SfApplicationException {
        // No setup beyond the base class initialization. The dashboard creates no folders, keeps
        // no data on delete and has no enable step.
        super.initialize(applicationData);
    }

    /**
     * Does nothing
     *
     * @param item                 the item
     * @param projectDeleteContext true if project is being deleted
     */
    public void deleteApplicationItem(IItem item, boolean projectDeleteContext) {
    }

    /**
     * Called before a folder is deleted. Does nothing.
     *
     * @param folder               folder to be deleted
     * @param projectDeleteContext true if project is being deleted
     */
    @Override
    public void deleteApplicationFolder(IFolder folder, boolean projectDeleteContext) {
    }

    /**
     * Does nothing.
     *
     * @param projectId             id
     * @param rootFolderId          root folder id
     * @param isContentAndStructureTemplate is template
     */
    @Override
    public void enableApplication(ProjectKey projectId, FolderKey rootFolderId, boolean isContentAndStructureTemplate) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<LicenseType> getRequiredLicenseSet() {
        // Contains ALM and SCM. A new set is built on every call, so callers may modify it freely.
        Set requiredLicenseSet = new HashSet<LicenseType>();
        requiredLicenseSet.add(LicenseType.ALM);
        requiredLicenseSet.add(LicenseType.SCM);
        return requiredLicenseSet;
    }
}
