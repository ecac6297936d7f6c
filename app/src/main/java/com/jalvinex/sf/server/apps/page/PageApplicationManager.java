package com.jalvinex.sf.server.apps.page;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.page.service.PageService;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.application.ApplicationMetaData;
import com.jalvinex.sf.server.services.application.ApplicationTemplatingException;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.PageAppFolderKey;
import com.jalvinex.sf.server.types.PageComponentKey;
import com.jalvinex.sf.server.types.PageKey;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.Set;

/**
 * This is the implementation of the page application in code.
 */
public class PageApplicationManager extends ApplicationManager {

	/**
	 * Application name used to identify the page application.
	 */
	public static final String APPLICATION_NAME = "page";

	private static Logger smLogger = Logger.getLogger(PageApplicationManager.class);

	public void initialize(ApplicationMetaData applicationData) throws com.galroto.ctf.base.SfApplicationException {
		super.initialize(applicationData);
	}

	public void enableApplication(ProjectKey projectId, FolderKey rootFolderId, boolean isOrFromProjectTemplate) {
		if (smLogger.isDebugEnabled()) {
			smLogger.debug("Page: enableApplication()");
		}
		PageService pageService = ServiceUtil.getPageService();
		pageService.initialize(projectId, rootFolderId);
		mCopyApplicationLevelFolderToObjectsMap = true;
	}

	/**
	 * Only page components are handled as items. Any other item key throws SfSystemException.
	 */
	public void deleteApplicationItem(IItem item, boolean projectDeleteContext) {
		CoreService coreService = ServiceUtil.getCoreService();
		ItemKey itemKey = coreService.getItemKey(item);

		if (itemKey instanceof PageComponentKey) {
			PageService pageService = ServiceUtil.getPageService();
			pageService.prepareForDeletePageComponent((PageComponentKey) itemKey, projectDeleteContext);
			return;
		}
		throw new SfSystemException();
	}

	public void deleteApplicationFolder(IFolder folder, boolean projectDeleteContext) {
		CoreService coreService = ServiceUtil.getCoreService();
		FolderKey folderKey = coreService.getFolderKey(folder);
		// Pages are prepared for deletion. The page application folder itself needs no work. Any
		// other folder key throws SfSystemException.
		if (folderKey instanceof PageKey) {
			PageService pageService = ServiceUtil.getPageService();
			pageService.prepareForDeletePage((PageKey) folderKey, projectDeleteContext);
		} else if ((Object) folderKey instanceof PageAppFolderKey) {
			return;
		} else {
			throw new SfSystemException();
		}
	}

	/**
	 * Moves an item is not supported. If this method is called, an exception will
	 * be thrown.
	 *
	 * @param itemId
	 *           the item item ID to be moved
	 * @param destinationFolderId
	 *           the ID of the folder where the item is to be moved
	 * @throws SfSystemException
	 *            in all cases.
	 */
	public void moveApplicationItem(ItemKey itemId, FolderKey destinationFolderId) throws com.galroto.ctf.base.SfApplicationException {
		throw new SfSystemException();
	}
	
	/**
	 * Copy all of the Contents and Structure from source project to target
	 * project.
	 *
	 * @param sourceProjectKey
	 *           the ProjectKey of the project being copied
	 * @param targetProjectKey
	 *           the ProjectKey of the destination project
	 * @throws NoSuchObjectException
	 *            if an object cannot be found
	 * @throws RBACPermissionDeniedException
	 *            if the user does not have permission to access the projects
	 * @throws ApplicationTemplatingException
	 *            if copy process encounters an error
	 */
	public void copyApplicationItems(ProjectKey sourceProjectKey, ProjectKey targetProjectKey) throws NoSuchObjectException,
			RBACPermissionDeniedException, ApplicationTemplatingException {

		// NoSuchObjectException must be caught before Exception so that it reaches callers
		// unchanged. Every other exception is wrapped in ApplicationTemplatingException, including
		// a declared RBACPermissionDeniedException and unchecked exceptions.
		try {
			PageService pageService = ServiceUtil.getPageService();
			pageService.copyApplicationItems(sourceProjectKey, targetProjectKey);
		} catch (NoSuchObjectException e) {
			throw e;
		} catch (ObjectAlreadyExistsException oaee) {
			throw new ApplicationTemplatingException(oaee);
		} catch (Exception ex) {
			throw new ApplicationTemplatingException(ex);
		}
	}
	
	/**
	 * Page attachments need no extra work when deleted.
	 */
	public void deleteApplicationObjectAttachment(AttachmentDO attachment) {

	}
	
	public Set<LicenseType> getRequiredLicenseSet() {
		// Returns null, not an empty set, so callers must handle null.
		return null;
	}
}
