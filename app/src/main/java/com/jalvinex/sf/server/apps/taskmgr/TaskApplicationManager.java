/*
 * Connects the task application to the generic project lifecycle driven by ApplicationManager by
 * overriding its hooks. These hooks enable the application, copy folders, settings and items
 * between projects, reconcile data, prepare folder and item deletes and move items. Almost every
 * hook hands the work straight to the task service obtained from ServiceUtil. The manager keeps no
 * state of its own besides its logger and the inherited copy flag it sets when enabling. Where the
 * task service needs paths rather than keys, or needs to know what kind of folder it is handling,
 * the core service resolves them first. Service calls that take session keys are given an empty
 * array.
 */
package com.jalvinex.sf.server.apps.taskmgr;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.application.ApplicationMetaData;
import com.jalvinex.sf.server.services.application.ApplicationTemplatingException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TaskAppFolderKey;
import com.jalvinex.sf.server.types.TaskGroupKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashSet;
import java.util.Set;

public class TaskApplicationManager extends ApplicationManager {

    /**
     * Shared by all instances; only enableApplication writes to it, and only when debug logging is
     * on.
     */
    private static Logger smLogger = Logger.getLogger(TaskApplicationManager.class);

    /**
     * @see com.jalvinex.sf.server.services.application.ApplicationManager#initialize(com.jalvinex.sf.server.services.application.ApplicationMetaData)
     */
    @Override
    public void initialize(ApplicationMetaData applicationData) throws SfApplicationException {
        // No task-specific setup: initialization is left entirely to the base class.
        super.initialize(applicationData);
    }

    /**
     * @see com.jalvinex.sf.server.services.application.ApplicationManager#enableApplication(com.jalvinex.sf.server.types.ProjectKey, com.jalvinex.sf.server.types.FolderKey, boolean)
     */
    public void enableApplication(ProjectKey projectId, FolderKey rootFolderId,
                                   boolean isContentAndStructureTemplate) {
        // The task service is enabled on the root folder before the inherited flag is set, so the
        // flag is raised only if that call returns without throwing.
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("TaskManager: enableApplication()");
        }

        // call the Service with the "root" folder
        ServiceUtil.getTaskService().enableApplication(projectId,
                rootFolderId,
                new UserSessionKey[]{});

        // tasks wants application level folders copied over
        mCopyApplicationLevelFolderToObjectsMap = true;
    }

    /**
     * @see com.jalvinex.sf.server.services.application.ApplicationManager#copyApplicationFolders(com.jalvinex.sf.server.types.ProjectKey, com.jalvinex.sf.server.types.ProjectKey)
     */
    public void copyApplicationFolders(ProjectKey sourceProjectKey,
                                        ProjectKey targetProjectKey)
            throws NoSuchObjectException, RBACPermissionDeniedException {

        // call the Service
        ServiceUtil.getTaskService().copyApplicationFolders(sourceProjectKey, targetProjectKey);
    }

    /**
     * @see com.jalvinex.sf.server.services.application.ApplicationManager#copyApplicationSettings(com.jalvinex.sf.server.types.ProjectKey, com.jalvinex.sf.server.types.ProjectKey)
     */
    public void copyApplicationSettings(ProjectKey sourceProjectKey,
                                         ProjectKey targetProjectKey)
            throws NoSuchObjectException, RBACPermissionDeniedException {

        // call the Service
        ServiceUtil.getTaskService().copyApplicationSettings(sourceProjectKey, targetProjectKey);
    }

    /**
     * @see com.jalvinex.sf.server.services.application.ApplicationManager#copyApplicationItems(com.jalvinex.sf.server.types.ProjectKey, com.jalvinex.sf.server.types.ProjectKey)
     */
    public void copyApplicationItems(ProjectKey sourceProjectKey,
                                      ProjectKey targetProjectKey)
            throws NoSuchObjectException, RBACPermissionDeniedException,
            ApplicationTemplatingException {

        // call the Service
        ServiceUtil.getTaskService().copyApplicationItems(sourceProjectKey, targetProjectKey);
    }

    /**
     * @see com.jalvinex.sf.server.services.application.ApplicationManager#reconcileApplicationData(com.jalvinex.sf.server.types.ProjectKey, com.jalvinex.sf.server.types.ProjectKey)
     */
    public void reconcileApplicationData(ProjectKey sourceProjectKey,
                                          ProjectKey targetProjectKey)
            throws NoSuchObjectException, RBACPermissionDeniedException {

        // call the Service
        ServiceUtil.getTaskService().reconcileApplicationData(sourceProjectKey, targetProjectKey);
    }

    /**
     * @see com.jalvinex.sf.server.services.application.ApplicationManager#deleteApplicationFolder(com.galroto.ctf.core.IFolder, boolean)
     */
    public void deleteApplicationFolder(IFolder folder,
                                         boolean projectDeleteContext) {

        // The folder's key is resolved through the core service because the branch below chooses
        // by key subtype, not by the IFolder itself.
        CoreService coreService = ServiceUtil.getCoreService();
        FolderKey folderKey = coreService.getFolderKey(folder);
        // Only two key kinds are accepted: a task group is prepared for deletion by the task
        // service with projectDeleteContext passed through, and a TaskAppFolderKey is accepted
        // with no work.
        if (folderKey instanceof TaskGroupKey) {

            // call the Service
            ServiceUtil.getTaskService().prepareForDeleteTaskGroup(folder, projectDeleteContext);
        } else if (folderKey instanceof TaskAppFolderKey) {

            // nothing to prepare for the root level application folder
        } else {
            // Any other key type aborts the delete with an unchecked SfSystemException, so folders
            // this manager does not recognise are refused.
            throw new SfSystemException();
        }
    }

    /**
     * @see com.jalvinex.sf.server.services.application.ApplicationManager#deleteApplicationItem(com.galroto.ctf.core.IItem, boolean)
     */
    public void deleteApplicationItem(IItem item,
                                       boolean projectDeleteContext) {

        // call the Service
        ServiceUtil.getTaskService().prepareForDeleteTask(item, projectDeleteContext);
    }

    /**
     * @see com.jalvinex.sf.server.services.application.ApplicationManager#moveApplicationItem(com.jalvinex.sf.server.types.ItemKey, com.jalvinex.sf.server.types.FolderKey)
     */
    public void moveApplicationItem(ItemKey itemId,
                                     FolderKey destinationFolderId)
            throws SfApplicationException {

        // get parameters for Services
        CoreService coreService = ServiceUtil.getCoreService();
        // moveTaskInternal works on paths, so both the item key and the destination folder key are
        // converted through the core service first; no session keys are supplied.
        ItemPath taskPath = coreService.getItemPath(itemId, new UserSessionKey[]{});
        FolderPath taskGroupPath = coreService.getFolderPath(destinationFolderId,
                new UserSessionKey[]{});

        // call the Service
        ServiceUtil.getTaskService().moveTaskInternal(taskPath,
                taskGroupPath,
                new UserSessionKey[]{});
    }

    /**
     * Builds a new one-element set on each call, so the ALM license is the only requirement, and a
     * caller that changes the returned set does not affect later calls.
     */
    public Set<LicenseType> getRequiredLicenseSet() {
        Set requiredLicenseSet = new HashSet();
        requiredLicenseSet.add(LicenseType.ALM);
        return requiredLicenseSet;
    }
}
