package com.jalvinex.sf.server.apps.categorization;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.application.ApplicationMetaData;
import com.jalvinex.sf.server.types.CategorizationAppFolderKey;
import com.jalvinex.sf.server.types.CategoryKey;
import com.jalvinex.sf.server.types.FolderKey;

import java.util.HashSet;
import java.util.Set;

/*
 * Application Manager for categorization.
 *
 */
public class CategorizationApplicationManager extends ApplicationManager {
    /**
     * Initialize this AppManager.
     *
     * @param applicationData the ApplicationMetaData for this AppManager
     * @throws com.galroto.ctf.base.SfApplicationException if required data is missing from ApplicationMetaData
     */
    @Override
    public void initialize(final ApplicationMetaData applicationData) throws SfApplicationException {
        // No setup beyond the base class initialization.
        super.initialize(applicationData);
    }

    /**
     * Called before a folder is deleted. Invoke service layer and pass along the information
     * whether the current delete operation is being performed on a project or not.
     *
     * @param folder               folder
     * @param projectDeleteContext true if the project will be deleted. Otherwise, false
     */
    @Override
    public void deleteApplicationFolder(IFolder folder, boolean projectDeleteContext) {
        CoreService coreService = ServiceUtil.getCoreService();
        // The runtime type of the key decides between category cleanup, no action and failure.
        FolderKey key = coreService.getFolderKey(folder);
        // Category folders are handed to the service as the folder object itself, together with
        // the delete context.
        if (key instanceof CategoryKey) {
            ServiceUtil.getCategorizationService().prepareForDeleteCategory(folder, projectDeleteContext);
        } else if ((Object) key instanceof CategorizationAppFolderKey) {
            // nothing to do for the categorization application folder
        } else {
            // The categorization application folder passes with no action. Any other folder type
            // fails with SfSystemException.
            throw new SfSystemException();
        }

    }

    /**
     * Called prior to deletion of an item. Prepares the category links of the item for deletion.
     *
     * @param item                 the item
     * @param projectDeleteContext true if the project will be deleted
     */
    public void deleteApplicationItem(IItem item, boolean projectDeleteContext) {
        // Every item being deleted has its category links prepared first. projectDeleteContext is
        // passed through unchanged.
        ServiceUtil.getCategorizationService().prepareForDeleteCategoryLink(item, projectDeleteContext);
    }

    /**
     * Overridden from abstract methods
     *
     * @return Set containing {@link LicenseType#ALM} and {@link LicenseType#SCM}
     */
    @Override
    public Set<LicenseType> getRequiredLicenseSet() {
        // Contains ALM and SCM. A new set is built on every call.
        Set requiredLicenseSet = new HashSet<LicenseType>();
        requiredLicenseSet.add(LicenseType.ALM);
        requiredLicenseSet.add(LicenseType.SCM);
        return requiredLicenseSet;
    }

}
