/*
 * Application manager for the platform itself, plugged into the ApplicationManager lifecycle. Most
 * folder, item and attachment hooks do nothing because no extension-specific data exists.
 * validateObject checks user, role and external-system keys by looking them up through the
 * platform services and passes any other key to the superclass. moveApplicationItem hands moves to
 * the core service. reconcileApplicationData copies a source project's role setup onto a target
 * project: first the roles of the default user classes, then each role defined on the source,
 * created or found by title in the target.
 */
package com.jalvinex.sf.server.apps.sfmain;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.access.rbac.RoleNotRequestableException;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.application.ApplicationMetaData;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Application Manager for SfMain.
 * 
 * @see com.jalvinex.sf.server.services.application.ApplicationManager
 */
public class PlatformManager extends ApplicationManager {

    /**
     * Adds nothing to the base initialization.
     */
    public void initialize(ApplicationMetaData applicationData) throws SfApplicationException {
        super.initialize(applicationData);
    }

    public void enableApplication(ProjectKey projectId, FolderKey rootFolderId, boolean isContentAndStructureTemplate) {
        // There is no application data specific to this extension to enable.
    }

    /**
     * Each lookup's result is discarded; only whether the call throws matters. Only
     * RoleNotFoundException is translated into NoSuchObjectException here. Failures from the user
     * and external-system lookups propagate exactly as those services throw them.
     */
    public void validateObject(ObjectKey objectKey) throws NoSuchObjectException {
        if (objectKey instanceof UserKey) {
            UserService userService = ServiceUtil.getUserService();
            userService.getUserPOJOFromIdUsingCache(objectKey.getGuid(), new UserSessionKey[0]);
        } else if (objectKey instanceof RoleKey) {
            try {
                RBACService rbacService = ServiceUtil.getRBACService();
                rbacService.getRole((RoleKey) objectKey, new UserSessionKey[0]);
            } catch (RoleNotFoundException ex) {
                throw new NoSuchObjectException(objectKey.getGuid(), ex);
            }
        } else if ((Object) objectKey instanceof ExternalSystemKey) {
            ServiceUtil.getIntegrationService().getExternalSystemData((ExternalSystemKey) (Object) objectKey,
                    new UserSessionKey[0]);
        } else {
            super.validateObject(objectKey);
        }
    }

    public void deleteApplicationFolder(IFolder folder, boolean projectDeleteContext) {
        // There is no application data specific to this extension to delete.

    }

    public void deleteApplicationItem(IItem item, boolean projectDeleteContext) {
        // There is no application data specific to this extension to delete.

    }

    /**
     * Moves the item through the core service directly, with no application-specific data to
     * update.
     */
    public void moveApplicationItem(ItemKey itemId, FolderKey destinationFolderId) throws SfApplicationException {
        CoreService coreService = ServiceUtil.getCoreService();
        coreService.moveItem(itemId, destinationFolderId);
    }

    public void deleteApplicationObjectAttachment(AttachmentDO attachmentDO) {
        // There is no application data specific to this extension to delete.
    }

    /**
     * Roles are looked up by project path, so both keys are resolved to paths first. The project
     * keys themselves are still passed to the auto-grant calls.
     */
    public void reconcileApplicationData(ProjectKey sourceProjectKey, ProjectKey targetProjectKey) throws NoSuchObjectException,
            RBACPermissionDeniedException {

        RBACService rbacService = ServiceUtil.getRBACService();
        CoreService coreService = ServiceUtil.getCoreService();

        ProjectPath sourceProjectPath = coreService.getProjectPath(sourceProjectKey, new UserSessionKey[0]);
        ProjectPath targetProjectPath = coreService.getProjectPath(targetProjectKey, new UserSessionKey[0]);

        // get the role for each role class
        List userClasses = rbacService.getAllDefaultUserClasses(new UserSessionKey[0]);

        // For every default user class, the contents of that class's role in the source project
        // are copied into the matching role of the target project.
        Iterator i = userClasses.iterator();
        while (i.hasNext()) {
            Integer defaultUserClass = (Integer) i.next();
            RoleDO sourceAllRole = rbacService.getUserClassRole(sourceProjectPath, defaultUserClass,
                    new UserSessionKey[0]);
            RoleDO targetAllRole = rbacService.getUserClassRole(targetProjectPath, defaultUserClass,
                    new UserSessionKey[0]);

            try {
                // A missing role aborts the whole reconciliation as a system error. Copies already
                // made for earlier classes are not undone here.
                rbacService.copyRoleContents(sourceAllRole.key(), targetAllRole.key(), new UserSessionKey[0]);
            } catch (RoleNotFoundException e) {
                // should not happen
                throw new SfSystemException(e);
            }
        }

        // now copy any roles explicitly defined on the source project
        RoleList roleList = rbacService.listRolesByProject(sourceProjectPath, false, new UserSessionKey[0]);

        // Iterates the roles defined on the source project and gives each one an equivalent role
        // in the target.
        Iterator i1 = roleList.iterator();
        while (i1.hasNext()) {
            RoleRow roleRow = (RoleRow) i1.next();
            // Stays null if creation reports an existing role and the lookup by title then fails.
            // In that case the role.key() call below throws NullPointerException, which none of
            // the catches there handle.
            RoleDO role = null;

            // first try to create the role in the target project.
            try {
                // The new target role takes the source role's title, description and requestable
                // flag.
                role = rbacService.createRole(roleRow.getTitle(), targetProjectPath, roleRow.getDescription(),
                        roleRow.getRequestable(), new UserSessionKey[0]);
            } catch (ObjectAlreadyExistsException e) {
                // role already exists - get it
                try {
                    // An existing target role is found by the target project's guid and the source
                    // role's title, then loaded as a full RoleDO.
                    RoleKey roleKey = new RoleKey(ServiceUtil.getRBACService().findByTitle(
                            coreService.getProjectKey(targetProjectPath, new UserSessionKey[0]).getGuid(),
                            roleRow.getTitle()).getId());
                    role = rbacService.getRole(roleKey, new UserSessionKey[0]);
                } catch (RoleNotFoundException e1) {
                } catch (Exception e1) {
                    // whatever the cause, the role does not exist
                    // this will probably cause the next operation to fail
                }
            }

            // copy and set block recurse
            try {
                // set the block recurse state in the target system
                rbacService.setBlockRecurse(role.key().getGuid(), roleRow.getBlockRecurse(), new UserSessionKey[0]);

                // set the autograntedness and copy the assignments
                boolean isRoleAutoGranted = rbacService.isRoleAutoGranted(roleRow.getId().getGuid(), sourceProjectKey,
                        new UserSessionKey[0]);
                // The auto-grant state is read from the source role in the source project and
                // applied unchanged to the target role in the target project.
                rbacService.makeRoleAutoGranted(role.key().getGuid(), targetProjectKey, isRoleAutoGranted,
                        new UserSessionKey[0]);

                // finally copy the roles
                rbacService.copyRoleContents(roleRow.getId(), role.key(), new UserSessionKey[0]);
            } catch (RoleNotFoundException e) {
                // should not happen
                throw new SfSystemException(e);
            } catch (RoleNotRequestableException e) {
                // should not happen
                throw new SfSystemException(e);
            }
        }

    }

    /**
     * Returns null rather than an empty set, so callers must handle null for this manager.
     */
    public Set<LicenseType> getRequiredLicenseSet() {
        // this is the platform. It requires no licenses
        return null;
    }

}
