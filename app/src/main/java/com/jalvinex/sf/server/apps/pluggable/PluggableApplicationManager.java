/*
 * Connects the pluggable-integration application to the generic application-manager lifecycle by
 * forwarding project operations to the PluggableService that ServiceUtil supplies. Enabling hands
 * the project and root folder to that service and then sets the inherited flag
 * mCopyApplicationLevelFolderToObjectsMap. Copying settings from a template project also goes
 * through the service, and unexpected failures are translated into ApplicationTemplatingException.
 * The deletion hooks and object validation do nothing, and the required license set names four
 * license types.
 */
package com.jalvinex.sf.server.apps.pluggable;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.application.ApplicationMetaData;
import com.jalvinex.sf.server.services.application.ApplicationTemplatingException;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppPrefixAlreadyExistsException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.HashSet;
import java.util.Set;

public class PluggableApplicationManager extends ApplicationManager {
  private static Logger smLogger = Logger.getLogger(PluggableApplicationManager.class);

  @Override
  public void initialize(ApplicationMetaData applicationData) throws SfApplicationException {
    // Adds no setup of its own, so all initialization from the metadata is done by the superclass.
    super.initialize(applicationData);
  }

  /**
   * {@inheritDoc}
   */
  public void enableApplication(ProjectKey projectId, FolderKey rootFolderId, boolean isContentAndStructureTemplate) {
    // The guard skips the debug call entirely when debug logging is off.
    if(smLogger.isDebugEnabled()) {
      smLogger.debug("PluggableApplicationManager: enableApplication()");
    }
    PluggableService pluggableService = ServiceUtil.getPluggableService();
    // The isContentAndStructureTemplate argument is not passed on, so enabling works the same for
    // template and non-template cases.
    pluggableService.enableApplication(projectId, rootFolderId);
    // The flag is set only after the service call returns, so a runtime failure while enabling
    // leaves it unchanged.
    mCopyApplicationLevelFolderToObjectsMap = true;
  }

  public void deleteApplicationFolder(IFolder folder, boolean projectDeleteContext) {
    //currently unavailable
  }

  public void deleteApplicationItem(IItem item, boolean projectDeleteContext) {
    //currently unavailable
  }

  /**
   * Copies integrated application settings from a template project to a regular project
   * @param sourceProjectKey the template project from which the settings will be copied
   * @param targetProjectKey the destination project to which the settings will be copied
   * @throws NoSuchObjectException source or target project does not exist
   * @throws RBACPermissionDeniedException insufficient permission to create integration
   * @throws ApplicationTemplatingException error during copying
   */
  public void copyApplicationSettings(ProjectKey sourceProjectKey, ProjectKey targetProjectKey) throws NoSuchObjectException, RBACPermissionDeniedException, ApplicationTemplatingException {
    // The first three catches rethrow their exceptions unchanged so callers can still tell them
    // apart by type. Without them, the final catch-all would wrap these exceptions too.
    try {
      ServiceUtil.getPluggableService().copyApplicationSettings(sourceProjectKey, targetProjectKey);
    } catch (NoSuchObjectException nox) {
      throw nox;
    } catch (RBACPermissionDeniedException rbac) {
      throw rbac;
    } catch (IntegratedAppPrefixAlreadyExistsException ex) {
      throw ex;
    } catch (Exception ex) {
      // Only the message is carried over, not the original exception. For example, a failure whose
      // getMessage() is null becomes an ApplicationTemplatingException with a null message.
      throw new ApplicationTemplatingException(ex.getMessage());
    }
  }

  /**
   * Accepts every key without any lookup, so it never throws.
   */
  public void validateObject(ObjectKey objectKey) throws NoSuchObjectException {
  }

  /**
   * {@inheritDoc}
   */
  public Set<LicenseType> getRequiredLicenseSet() {
    // A new set is built on each call, so a caller that changes it does not affect later calls.
    Set<LicenseType> requiredLicenseSet = new HashSet<LicenseType>();
    requiredLicenseSet.add(LicenseType.ALM);
    requiredLicenseSet.add(LicenseType.SCM);
    requiredLicenseSet.add(LicenseType.VC);
    requiredLicenseSet.add(LicenseType.DEVOPS);
    return requiredLicenseSet;
  }
}
