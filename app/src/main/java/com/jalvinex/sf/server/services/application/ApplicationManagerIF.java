package com.jalvinex.sf.server.services.application;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.IFolder;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.VersionedObject;

import java.util.Set;

/**
 * What the platform asks of the manager of an application: setting the application up in a
 * project, copying it from a template, deleting and moving its folders and items, and resolving
 * and validating its objects.
 */
public interface ApplicationManagerIF {

    /**
     * Sets the application up in a project.
     *
     * @param projectId the project
     * @param rootFolderId the root folder of the project
     * @param isContentAndStructureTemplate true if the project is made from a template with its
     *        content and structure
     */
    void enableApplication(ProjectKey projectId, FolderKey rootFolderId, boolean isContentAndStructureTemplate);

    /**
     * Takes the application away from a project.
     *
     * @param projectId the project
     */
    void disableApplication(ProjectKey projectId);

    /**
     * @return the name of the application's root folder in each project
     */
    String getApplicationRootFolderName();

    /**
     * @param projectPath a project
     * @return the path of the application's root folder in the project
     */
    FolderPath getApplicationPath(ProjectPath projectPath);

    /**
     * @return true if the application's root folder of a source project is mapped to the one of the
     *         target project when a project is copied
     */
    boolean isCopyApplicationLevelFolderToObjectsMap();

    /**
     * Copies the application's folders from one project to another.
     */
    void copyApplicationFolders(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
        throws NoSuchObjectException, RBACPermissionDeniedException;

    /**
     * Copies the application's settings from one project to another.
     */
    void copyApplicationSettings(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
        throws NoSuchObjectException, RBACPermissionDeniedException, ApplicationTemplatingException;

    /**
     * Copies the application's items from one project to another.
     */
    void copyApplicationItems(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
        throws NoSuchObjectException, RBACPermissionDeniedException, ApplicationTemplatingException;

    /**
     * Lets the application fix up its data after a project was copied.
     */
    void reconcileApplicationData(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
        throws NoSuchObjectException, RBACPermissionDeniedException;

    /**
     * Deletes the application's data of a folder that is being deleted.
     *
     * @param folder the folder
     * @param projectDeleteContext true if the folder is deleted as part of a project delete
     */
    void deleteApplicationFolder(IFolder folder, boolean projectDeleteContext) throws PermissionDeniedException;

    /**
     * Deletes the application's data of an attachment that is being deleted.
     *
     * @param attachment the attachment
     */
    void deleteApplicationObjectAttachment(AttachmentDO attachment);

    /**
     * Moves an item of the application to another folder.
     */
    void moveApplicationItem(ItemKey itemId, FolderKey destinationFolderId) throws SfApplicationException;

    /**
     * @param versionedObject a version of an object
     * @return the id of that version
     * @throws NoSuchObjectException if there is no such version
     */
    ObjectKey getVersionedObjectKey(VersionedObject versionedObject) throws NoSuchObjectException;

    /**
     * @param objectKey the id of a version of an object
     * @return the object and version number
     * @throws NoSuchObjectException if there is no such version
     */
    VersionedObject getVersionedObject(ObjectKey objectKey) throws NoSuchObjectException;

    /**
     * @param objectKey the id of an object of the application
     * @throws NoSuchObjectException if there is no such object
     */
    void validateObject(ObjectKey objectKey) throws NoSuchObjectException;

    /**
     * @return the licenses that give access to the application
     */
    Set<LicenseType> getRequiredLicenseSet();
}
