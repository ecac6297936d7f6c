/*
 * Connects the linked application to the project application framework by extending
 * ApplicationManager. Enabling the application and deleting an item each look up
 * LinkedApplicationService from ServiceUtil and pass the work to it, while deleting a folder does
 * nothing. After a successful enable it sets the inherited mCopyApplicationLevelFolderToObjectsMap
 * flag. It reports ALM and SCM as its required licenses.
 */
package com.jalvinex.sf.server.apps.linkedapplication;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.model.Item;
import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.application.ApplicationMetaData;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.HashSet;
import java.util.Set;

/**
 * This is the application manager for the Linked Application.
 */
public class LinkedApplicationApplicationManager extends ApplicationManager {

	private static Logger smLogger = Logger.getLogger(LinkedApplicationApplicationManager.class);

	/**
	 * Adds nothing to the base initialization, so ApplicationManager handles the metadata
	 * entirely.
	 */
	public void initialize(ApplicationMetaData applicationData) throws com.galroto.ctf.base.SfApplicationException {
		super.initialize(applicationData);
	}

	/**
	 * Enable the Linked Application in the Project.
	 */
	public void enableApplication(ProjectKey projectId, FolderKey rootFolderId, boolean isContentAndStructureTemplate) {
		if (smLogger.isDebugEnabled()) {
			smLogger.debug("LinkedApplicationApplicationManager: enableApplication()");
		}
		// The service is looked up on every call rather than kept in a field.
		LinkedApplicationService linkedApplicationService = ServiceUtil.getLinkedApplicationService();
		linkedApplicationService.enableApplication(projectId, rootFolderId);
		// Set only after the service call returns; if enabling throws, the flag keeps its previous
		// value.
		mCopyApplicationLevelFolderToObjectsMap = true;
	}

	/**
	 * Deletes an application folder. Nothing needs to be done for this
	 * application.
	 *
	 * @param folder
	 *           the application folder
	 * @param projectDeleteContext
	 *           <code>true</code> or <code>false</code> depending on the delete
	 *           context.
	 */
	public void deleteApplicationFolder(IFolder folder, boolean projectDeleteContext) {
		return;
	}

	public void deleteApplicationItem(IItem item, boolean projectDeleteContext) {
		LinkedApplicationService linkedApplicationService = ServiceUtil.getLinkedApplicationService();
		// The IItem is cast to Item, so any other IItem implementation fails with
		// ClassCastException before the service is reached.
		linkedApplicationService.prepareForDeleteLinkedApplication((Item) item, projectDeleteContext);
	}

	public Set<LicenseType> getRequiredLicenseSet() {
	      // A new set is built on each call, so a caller that changes it does not affect later
	      // results.
	      Set<LicenseType> requiredLicenseSet = new HashSet<LicenseType>();
	      requiredLicenseSet.add(LicenseType.ALM);
	      requiredLicenseSet.add(LicenseType.SCM);
	      return requiredLicenseSet;
	}

}
