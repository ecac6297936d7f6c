package com.jalvinex.sf.server.apps.datamart;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.datamart.service.DatamartService;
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
 * ApplicationManager for datamart
 *
 */
public class DatamartApplicationManager extends ApplicationManager {

    /** APPLICATION_NAME */
    public static final String APPLICATION_NAME = "datamart";

    /**
     * Used only for the debug trace in enableApplication.
     */
    private static Logger smLogger = Logger.getLogger(DatamartApplicationManager.class);



    /**
     * Initialize this AppManager.
     *
     * @param applicationData the ApplicationMetaData for this AppManager
     * @throws SfApplicationException if required data is missing from ApplicationMetaData
     */
    @Override
    public void initialize(final ApplicationMetaData applicationData) throws SfApplicationException {
        // No setup beyond the base class initialization.
        super.initialize(applicationData);
    }



    /**
     * Initializes datamart for the project.
     *
     * @param projectId             id
     * @param rootFolderId          root folder id
     * @param isContentAndStructureTemplate is template
     */
    public void enableApplication(ProjectKey projectId, FolderKey rootFolderId, boolean isContentAndStructureTemplate) {
        // The guard skips building the debug call entirely when debug logging is off.
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("DatamartManager: enableApplication()");
        }

        // Enabling is the only hook in this class with an effect. Copy, move and delete hooks are
        // all empty.
        DatamartService datamartService = ServiceUtil.getDatamartService();

        // There is no existence check here, so enabling the application again calls initialize
        // again. Any folder creation under rootFolderId is left to the service.
        datamartService.initialize(projectId, rootFolderId);
    }

    /**
     * Datamart does nothing when a project is copied.
     *
     * @param sourceProjectId the source project's id
     * @param targetProjectId the target project's id
     * @throws com.galroto.ctf.common.exceptions.NoSuchObjectException If either of the project IDs doesn't point
     *                                                 to a project
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException If the current user doesn't have permission to perform this
     *                                operation
     */
    public void copyApplicationFolders(final ProjectKey sourceProjectId,
                                       final ProjectKey targetProjectId) throws NoSuchObjectException,
        RBACPermissionDeniedException {
    }

    /**
     * Datamart does nothing when a project is copied.
     *
     * @param sourceProjectId the source project's id
     * @param targetProjectId the target project's id
     * @throws com.galroto.ctf.common.exceptions.NoSuchObjectException If either of the project IDs doesn't point
     *                                                 to a project
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException If the current user doesn't have permission to perform this
     *                                operation
     */
    public void copyApplicationItems(final ProjectKey sourceProjectId,
                                     final ProjectKey targetProjectId) throws NoSuchObjectException,
        RBACPermissionDeniedException {
    }


    /**
     * Called before a folder is deleted. Does nothing.
     *
     * @param folder               folder to be deleted
     * @param projectDeleteContext true if project is being deleted
     */
    public void deleteApplicationFolder(IFolder folder,
                                        boolean projectDeleteContext) {


    }

    /**
     * Does nothing.
     *
     * @param item                 the item
     * @param projectDeleteContext true if project is being deleted
     */
    public void deleteApplicationItem(IItem item,
                                      boolean projectDeleteContext) {
    }




    /**
     * Does nothing.
     *
     * @param itemId              id of item to move
     * @param destinationFolderId id of destination folder
     * @throws SfApplicationException declared by the overridden method
     */
    public void moveApplicationItem(final ItemKey itemId,
                                    final FolderKey destinationFolderId) throws SfApplicationException {
    }

    /**
     * Overridden from abstract methods
     *
     * @return Set containing {@link com.jalvinex.sf.common.util.LicenseType#ALM} and {@link com.jalvinex.sf.common.util.LicenseType#SCM}
     */
    public Set<LicenseType> getRequiredLicenseSet() {
        // Contains ALM and SCM. A new set is built on every call, so callers may modify it freely.
        Set requiredLicenseSet = new HashSet<LicenseType>();
        requiredLicenseSet.add(LicenseType.ALM);
        requiredLicenseSet.add(LicenseType.SCM);
        return requiredLicenseSet;
    }

}
