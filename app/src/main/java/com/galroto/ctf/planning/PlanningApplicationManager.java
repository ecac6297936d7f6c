/*
 * Connects the planning application to the application-manager framework for a project. Enabling
 * and folder copying are handed to the planning folder service, which is fetched from ServiceUtil
 * on each call. Folder deletion resolves the folder's key through the core service, prepares only
 * planning folders, accepts the application folder as it is and rejects any other kind. Item copy,
 * delete and move do nothing, and enabling needs both the ALM and TRACKERS licenses.
 */
package com.galroto.ctf.planning;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.application.ApplicationMetaData;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.PlanningAppFolderKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashSet;
import java.util.Set;

public class PlanningApplicationManager extends ApplicationManager {
	
	public final static String APPLICATION_NAME = "planning";

	private static Logger smLogger = Logger.getLogger(PlanningApplicationManager.class);

	/**
	 * Adds no setup of its own; metadata handling is left to ApplicationManager.
	 */
	public void initialize(ApplicationMetaData applicationData) throws SfApplicationException {
		super.initialize(applicationData);
	}

	/**
	 * Initializes the planning folders of the project when the application is enabled.
	 * 
	 * @param projectId
	 */
	public void enableApplication(ProjectKey projectId, FolderKey rootFolderId, boolean isContentAndStructureTemplate) {
		if (smLogger.isDebugEnabled()) {
			smLogger.debug("PlanningManager: enableApplication()");
		}
		PlanningFolderService planningFolderService = ServiceUtil.getPlanningFolderService();
		// isContentAndStructureTemplate is not consulted, so template and ordinary enables
		// initialize the same way, and no user sessions are passed in.
		planningFolderService.initialize(projectId, rootFolderId, new UserSessionKey[0]);
		// Set only after initialize returns; if the service throws, the inherited flag keeps its
		// previous value.
		mCopyApplicationLevelFolderToObjectsMap = true;
	}

    /**
     * Lookup and permission failures raised by the service reach the caller unchanged.
     */
    public void copyApplicationFolders(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
            throws NoSuchObjectException, RBACPermissionDeniedException {
        PlanningFolderService planningFolderService = ServiceUtil.getPlanningFolderService();
        planningFolderService.copyApplicationFolders(sourceProjectKey, targetProjectKey);
    }

    public void copyApplicationItems(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
            throws NoSuchObjectException, RBACPermissionDeniedException {
        // does nothing
    }

    /**
	 * Deletes a folder corresponding to this application.
	 * 
	 * @param folder
	 */
	public void deleteApplicationFolder(IFolder folder, boolean projectDeleteContext) {

        CoreService coreService = ServiceUtil.getCoreService();
        FolderKey key = coreService.getFolderKey(folder);

        // Branches on the runtime key type because one manager handles both ordinary planning
        // folders and the planning application's own folder.
        if (key instanceof PlanningFolderKey) {
            PlanningFolderService planningFolderService = ServiceUtil.getPlanningFolderService();

            planningFolderService.prepareForDeletePlanningFolder(folder, projectDeleteContext);
        } else if (key instanceof PlanningAppFolderKey) {
            // nothing to prepare for the planning application folder
        } else {
            // Any other key type means the folder does not belong to this application.
            throw new SfSystemException();
        }

    }

    public void deleteApplicationItem(IItem item, boolean projectDeleteContext) {
        // does nothing
    }

    /**
     * @see ApplicationManager#moveApplicationItem(com.jalvinex.sf.server.types.ItemKey, com.jalvinex.sf.server.types.FolderKey)
     * @param itemId
     * @param destinationFolderId
     * @throws SfApplicationException
     */
    public void moveApplicationItem(ItemKey itemId, FolderKey destinationFolderId) throws SfApplicationException {
        // does nothing
    }

    /**
     * Builds a fresh set on every call, so a caller that alters it does not affect later calls.
     */
    public Set<LicenseType> getRequiredLicenseSet() {
    	Set requiredLicenseSet = new HashSet<LicenseType>();
    	requiredLicenseSet.add(LicenseType.ALM);
    	requiredLicenseSet.add(LicenseType.TRACKERS);
    	return requiredLicenseSet;
    }

}
