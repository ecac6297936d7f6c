package com.jalvinex.sf.server.services.application;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.common.util.NoSuchVersionedObjectException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.services.messaging.TextMessage;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.VersionedObject;

import java.util.Set;

/**
 * Base of the application managers: one instance per application, made by the application
 * registry from the manager class the descriptor names and initialized with the application's
 * meta data. The hooks the platform calls do nothing here (there is nothing to enable, copy or
 * reconcile) unless an application overrides them; an application's objects are not versioned
 * unless it says otherwise; objects are validated as projects, folders and items.
 */
public abstract class ApplicationManager implements ApplicationManagerIF {

    /**
     * Set by an application whose root folder is to be mapped when a project is copied (see
     * {@link #isCopyApplicationLevelFolderToObjectsMap()}); applications set it when they are
     * enabled.
     */
    protected boolean mCopyApplicationLevelFolderToObjectsMap = false;

    private ApplicationMetaData mApplicationData;

    /**
     * Keeps the meta data of the application.
     *
     * @param applicationData the meta data
     * @throws SfApplicationException if the application cannot be initialized
     */
    public void initialize(ApplicationMetaData applicationData) throws SfApplicationException {
        mApplicationData = applicationData;
    }

    public void enableApplication(ProjectKey projectId, FolderKey rootFolderId, boolean isContentAndStructureTemplate) {
        // nothing to set up by default
    }

    public void disableApplication(ProjectKey projectId) {
        // nothing to take away by default
    }

    /**
     * @return the folder the descriptor names
     */
    public String getApplicationRootFolderName() {
        return mApplicationData.getFolder();
    }

    public FolderPath getApplicationPath(ProjectPath projectPath) {
        return new FolderPath(projectPath, getApplicationRootFolderName());
    }

    public boolean isCopyApplicationLevelFolderToObjectsMap() {
        return mCopyApplicationLevelFolderToObjectsMap;
    }

    public void copyApplicationFolders(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
        throws NoSuchObjectException, RBACPermissionDeniedException {
        // no folders of its own to copy by default
    }

    public void copyApplicationSettings(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
        throws NoSuchObjectException, RBACPermissionDeniedException, ApplicationTemplatingException {
        // no settings of its own to copy by default
    }

    public void copyApplicationItems(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
        throws NoSuchObjectException, RBACPermissionDeniedException, ApplicationTemplatingException {
        // no items of its own to copy by default
    }

    public void reconcileApplicationData(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
        throws NoSuchObjectException, RBACPermissionDeniedException {
        // nothing to reconcile by default
    }

    public abstract void deleteApplicationFolder(IFolder folder, boolean projectDeleteContext)
        throws PermissionDeniedException;

    /**
     * Deletes the application's data of an item that is being deleted.
     *
     * @param item the item
     * @param projectDeleteContext true if the item is deleted as part of a project delete
     */
    public abstract void deleteApplicationItem(IItem item, boolean projectDeleteContext)
        throws PermissionDeniedException;

    public void deleteApplicationObjectAttachment(AttachmentDO attachment) {
        // no attachment data of its own by default
    }

    public void moveApplicationItem(ItemKey itemId, FolderKey destinationFolderId) throws SfApplicationException {
        // no item data of its own to move by default
    }

    /**
     * Objects are not versioned unless the application says otherwise.
     *
     * @throws NoSuchObjectException always
     */
    public ObjectKey getVersionedObjectKey(VersionedObject versionedObject) throws NoSuchObjectException {
        throw new NoSuchVersionedObjectException(versionedObject);
    }

    /**
     * Objects are not versioned unless the application says otherwise: the object itself, as version 0 (as the
     * document service answers for its objects that are not versions).
     */
    public VersionedObject getVersionedObject(ObjectKey objectKey) throws NoSuchObjectException {
        return new VersionedObject(objectKey, 0);
    }

    /**
     * Checks that a project, folder or item exists; objects of other kinds are left to the
     * applications that own them.
     */
    public void validateObject(ObjectKey objectKey) throws NoSuchObjectException {
        CoreService coreService = ServiceUtil.getCoreService();
        if (objectKey instanceof ProjectKey) {
            coreService.getProjectData((ProjectKey) objectKey, new UserSessionKey[0]);
        } else if (objectKey instanceof FolderKey) {
            coreService.getFolderData((FolderKey) objectKey, new UserSessionKey[0]);
        } else if (objectKey instanceof ItemKey) {
            coreService.getItemData((ItemKey) objectKey, new UserSessionKey[0]);
        }
    }

    /**
     * Lets the application handle the monitoring of an event of one of its objects before the
     * subscribers are notified.
     *
     * @param subscribers the subscribers with the default notification setting
     * @param event the event
     * @return 0 to notify nobody, 2 if the application has notified the subscribers itself, 1 to
     *         go on with the regular notifications (the default)
     */
    public int doMonitoringActions(UserList subscribers, ObjectEvent event) {
        return 1;
    }

    /**
     * Lets the application change the monitoring message of an event of one of its objects before
     * it is sent; by default it is left as it is.
     *
     * @param event the event
     * @param message the message
     */
    public void alterMonitoringMessage(ObjectEvent event, TextMessage message) {
        // the message is sent as made
    }

    public abstract Set<LicenseType> getRequiredLicenseSet();
}
