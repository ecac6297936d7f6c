/*
 * Runs the news application's lifecycle hooks for a project by delegating to NewsService. Enabling
 * initializes the service for the project and its root folder. Deleting an item prepares a news
 * post for deletion, and deleting a folder does the same for the news application folder. Each of
 * these methods fetches the service anew from ServiceUtil and stores it in the newsService field,
 * so the field holds the last reference fetched, or null before any of them has run.
 */
package com.jalvinex.sf.server.apps.news;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.model.Item;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.news.service.NewsService;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.application.ApplicationMetaData;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.NewsAppFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.Set;

/**
 * This is the implementation of the news application in code.
 */
public class NewsApplicationManager extends ApplicationManager {

	public static final String APPLICATION_NAME = "news";
	private NewsService newsService;

	private static Logger smLogger = Logger.getLogger(NewsApplicationManager.class);

	public void initialize(ApplicationMetaData applicationData) throws com.galroto.ctf.base.SfApplicationException {
		super.initialize(applicationData);
	}

	public void enableApplication(ProjectKey projectId, FolderKey rootFolderId, boolean isContentAndStructureTemplate) {
		if (smLogger.isDebugEnabled()) {
			smLogger.debug("NEWS: enableApplication()");
		}
		newsService = ServiceUtil.getNewsService();
		newsService.initialize(projectId, rootFolderId);
		// Set only after service initialization returns without throwing.
		mCopyApplicationLevelFolderToObjectsMap = true;
	}

	/**
	 * Deletes an application item, preparing the news post for deletion.
	 *
	 * @param item
	 *           the application item
	 * @param projectDeleteContext
	 *           <code>true</code> or <code>false</code> depending on the delete
	 *           context.
	 */
	public void deleteApplicationItem(IItem item, boolean projectDeleteContext) {
		newsService = ServiceUtil.getNewsService();
		// The IItem is cast to Item, so any other IItem implementation fails with
		// ClassCastException before the service is called.
		newsService.prepareForDeleteNewsPost((Item) item, projectDeleteContext);
	}

	public void deleteApplicationFolder(IFolder folder, boolean projectDeleteContext) {
		CoreService coreService = ServiceUtil.getCoreService();
		FolderKey folderKey = coreService.getFolderKey(folder);
		// Only a NewsAppFolderKey is accepted; any other key, including null because instanceof is
		// false for null, falls through to the exception.
		if ((Object) folderKey instanceof NewsAppFolderKey) {
			newsService = ServiceUtil.getNewsService();
			newsService.prepareForDeleteNewsApp(folderKey, projectDeleteContext);
			return;
		}
		throw new SfSystemException();
	}

	public Set<LicenseType> getRequiredLicenseSet() {
		// Returns null rather than an empty set, so this application supplies no license set.
		return null;
	}

}
