/*
 * Application manager for statistics, plugged into the ApplicationManager lifecycle.
 * Initialization is passed to the superclass, item and folder deletion do nothing, enabling only
 * writes a debug log, and the required licenses are ALM and SCM.
 */
package com.galroto.ctf.statistics;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.application.ApplicationMetaData;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.HashSet;
import java.util.Set;

public class StatisticsManager extends ApplicationManager {

    private static Logger smLogger = Logger.getLogger(StatisticsManager.class);

    public StatisticsManager() {
    }

    public void initialize(ApplicationMetaData applicationData) throws SfApplicationException {
        super.initialize(applicationData);
    }

    /**
     * No statistics data is removed when an item is deleted here, and the same holds for folders
     * below.
     */
    public void deleteApplicationItem(IItem item, boolean projectDeleteContext) {
    }

    public void deleteApplicationFolder(IFolder folder, boolean projectDeleteContext) {
    }

    public void enableApplication(ProjectKey projectId, FolderKey rootFolderId,
            boolean isContentAndStructureTemplate) {
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Statistics: enableApplication()");
        }
    }

   /**
    * Builds a new set on each call, so a caller may change it without touching later results.
    */
   public Set<LicenseType> getRequiredLicenseSet() {
       Set requiredLicenseSet = new HashSet<LicenseType>();
       requiredLicenseSet.add(LicenseType.ALM);
       requiredLicenseSet.add(LicenseType.SCM);
        return requiredLicenseSet;
    }
}
