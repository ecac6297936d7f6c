/*
 * Registers the ETL application with the application framework and checks that the ETL service is
 * reachable. Enabling it for a project only runs a status check. Any SfApplicationException from
 * that check becomes an unchecked SfSystemException, so enabling fails. The copy, delete and move
 * hooks are empty, so no project folders or items are touched. The application requires both ALM
 * and SCM licenses.
 */
package com.jalvinex.sf.server.apps.etl;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.application.ApplicationMetaData;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.HashSet;
import java.util.Set;

/**
 * Initializing and managing the ETL ApplicationManager.
 *
 */
public class EtlApplicationManager extends ApplicationManager {

    public static final String APPLICATION_NAME = "etl";
    private static Logger smLogger = Logger.getLogger(EtlApplicationManager.class);

    /**
     * Adds nothing to the base initialization.
     */
    public void initialize(ApplicationMetaData applicationData) throws SfApplicationException {
        super.initialize(applicationData);
    }
    public void enableApplication(ProjectKey projectId, FolderKey rootFolderId,
            boolean isContentAndStructureTemplate) {
        // Check status to ensure the ETL extension is installed and working
        try {
            // The status call takes a null argument; no project or folder data is used, only
            // whether the call succeeds.
            ServiceUtil.getEtlService().status(null);
        } catch (SfApplicationException e) {
            throw new SfSystemException(e);
        }
    }

    public void copyApplicationFolders(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
            throws NoSuchObjectException, RBACPermissionDeniedException {
    }

    public void copyApplicationItems(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
            throws NoSuchObjectException, RBACPermissionDeniedException {
    }

    /**
     * Both delete hooks ignore projectDeleteContext along with their folder or item.
     */
    public void deleteApplicationFolder(IFolder folder, boolean projectDeleteContext) {
    }

    public void deleteApplicationItem(IItem item, boolean projectDeleteContext) {
    }

    public void moveApplicationItem(ItemKey itemId, FolderKey destinationFolderId)
            throws SfApplicationException {
    }

    public Set<LicenseType> getRequiredLicenseSet() {
        // A fresh set is built on each call, so a caller that changes the returned set does not
        // change later results.
        Set requiredLicenseSet = new HashSet();
        requiredLicenseSet.add(LicenseType.ALM);
        requiredLicenseSet.add(LicenseType.SCM);
        return requiredLicenseSet;
    }
}
