/*
 * Fits the reporting application into the application-manager lifecycle with almost no behaviour
 * of its own. Initialization defers to the superclass, and enabling only writes a debug line.
 * Deleting and copying items do nothing. The one substantive result is the required license set,
 * which holds ALM and SCM.
 */
package com.jalvinex.sf.server.apps.reporting;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.application.ApplicationMetaData;
import com.jalvinex.sf.server.services.application.ApplicationTemplatingException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.HashSet;
import java.util.Set;

public class ReportingManager extends ApplicationManager {
  private static Logger smLogger = Logger.getLogger(ReportingManager.class);
  @Override
  public void initialize(ApplicationMetaData applicationData) throws SfApplicationException {
    super.initialize(applicationData);
  }

  /**
   * {@inheritDoc}
   */
  public void enableApplication(ProjectKey projectId, FolderKey rootFolderId, boolean isContentAndStructureTemplate) {
    // Enabling creates no folders or service state for any project; at most a debug message is
    // logged.
    if(smLogger.isDebugEnabled()) {
      smLogger.debug("TaskManager: enableApplication()");
    }
  }

  public void deleteApplicationItem(IItem item, boolean projectDeleteContext) {
    //currently unavailable
  }

  public void deleteApplicationFolder(IFolder folder, boolean projectDeleteContext) {
    //currently unavailable
  }

  /**
   * Copying items from a template project is a no-op, and none of the declared exceptions is ever
   * thrown.
   */
  public void copyApplicationItems(ProjectKey sourceProjectKey, ProjectKey targetProjectKey) throws
        NoSuchObjectException, RBACPermissionDeniedException, ApplicationTemplatingException {
  }

  /**
   * {@inheritDoc}
   */
  public Set<LicenseType> getRequiredLicenseSet() {
    // A fresh two-element set is built per call, so callers may modify it without affecting later
    // calls.
    Set<LicenseType> requiredLicenseSet = new HashSet<LicenseType>();
    requiredLicenseSet.add(LicenseType.ALM);
    requiredLicenseSet.add(LicenseType.SCM);
    return requiredLicenseSet;
  }
}
