package com.jalvinex.sf.server.apps.search;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.application.ApplicationMetaData;
import com.jalvinex.sf.server.services.application.ApplicationTemplatingException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.HashSet;
import java.util.Set;

/**
 * This manager manages the Search application, which keeps the saved searches and filters
 * of the folders of a project.
 *
 */
public class SearchApplicationManager extends ApplicationManager {

    private static Logger smLogger = Logger.getLogger(SearchApplicationManager.class);

    @Override
    public void initialize(ApplicationMetaData applicationData) throws SfApplicationException {
        super.initialize(applicationData);
    }

    /**
     * Enabling needs no setup for this application. Only a debug line is logged.
     */
    public void enableApplication(ProjectKey projectId, FolderKey rootFolderId, boolean isContentAndStructureTemplate) {
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("SearchManager: enableApplication()");
        }
    }

    /**
     * Copy the application folders from source project to the target project. 
     * 
     * @param sourceProjectKey project to copy from
     * @param targetProjectKey project to copy to
     */
    @Override
    public void copyApplicationFolders(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
            throws NoSuchObjectException, RBACPermissionDeniedException {
        super.copyApplicationFolders(sourceProjectKey, targetProjectKey);
    }

    /**
     * Copies only shared saved searches. Personal saved searches are not copied over.
     * 
     * @param sourceProjectKey project to copy from
     * @param targetProjectKey project to copy to
     */
    public void copyApplicationItems(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
            throws NoSuchObjectException, RBACPermissionDeniedException {

        // Only shared saved searches are copied. Personal ones stay with the source project.
        ServiceUtil.getSearchService().copySharedSavedSearches(sourceProjectKey, targetProjectKey);
    }

    /**
     * Hook for copying Search settings into the new project.
     * Search does not have settings of its own.
     *  
     * @param sourceProjectKey project to copy from
     * @param targetProjectKey project to copy to 
     * @throws NoSuchObjectException if either project doesn't exist
     * @throws RBACPermissionDeniedException if the user is missing the required permission
     */
    @Override
    public void copyApplicationSettings(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
            throws NoSuchObjectException, RBACPermissionDeniedException, ApplicationTemplatingException {

        super.copyApplicationSettings(sourceProjectKey, targetProjectKey);
    }

    /**
     * Nothing to do for search items.
     */
    public void deleteApplicationItem(IItem item, boolean projectDeleteContext) {
    }

    public void deleteApplicationFolder(IFolder folder, boolean projectDeleteContext) {
    }

    /**
     * Get the set of license types required by the application component for full valid license
     * 
     * @return required licenses
     */
    public Set<LicenseType> getRequiredLicenseSet() {
        // A full valid license for this application requires both the ALM and the SCM license
        // types. A new set is returned on each call.
        Set requiredLicenseSet = new HashSet();
        requiredLicenseSet.add(LicenseType.ALM);
        requiredLicenseSet.add(LicenseType.SCM);
        return requiredLicenseSet;
    }
}
