/*
 * Decides whether an integrated application link is permitted in a project. The request carries an
 * app name, an operation and a project path; a valid license is required, then the app name is
 * resolved to a plug id, and an operation named from the plug id and the requested operation is
 * looked up under the PluggableLink object type and checked against the project with license
 * checks skipped.
 */
package com.galroto.ctf.saturn.client.apps.permission.project;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class IntegratedAppPermission implements DisplayComponent<Boolean, IntegratedAppPermissionRequest> {
    private static final String PLUGGABLE_LINK = "PluggableLink";

    @Inject
    private PluggableService pluggableService;

    @Inject
    private AccessControlService accessControlService;

    @Override
    public Class<IntegratedAppPermissionRequest> getInputType() {
        return IntegratedAppPermissionRequest.class;
    }

    /**
     * Grabs plugId from the pluggableService, then permission object type, then permission operation, then uses those to check
     * for the permission. Uses the operation name for both the object instance and operation name.
     */
    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, IntegratedAppPermissionRequest input) {
        // A missing user, request or app name yields false; a null operation or project path is
        // not screened here.
        if (currentUser == null || input == null || input.getAppName() == null) {
            return false;
        }
        // The license validity check comes first, so the plug lookup is skipped when it fails.
        boolean  hasAdminLicense = accessControlService.isLicenseValid(sessionKey);
        if (!hasAdminLicense) {
            return false;
        }
        boolean hasPermission;
        try {
            String plugId = pluggableService.getPlugIdByPlugName(input.getAppName(), sessionKey);
            ProjectPath projectPath = ProjectPath.fromMercury(input.getProjectPath());
            ObjectType permissionObjectType = ObjectType.findObjectType(PLUGGABLE_LINK);
            // Example: plug id p7 and operation view give the operation name p7.view.view.
            Operation operation =
                    permissionObjectType.findOperationByName(plugId + "." + input.getOperation() + "." + input.getOperation());

            hasPermission = accessControlService.hasGeneralPermissionIgnoringLicense(projectPath, operation, sessionKey);
        } catch (NoSuchObjectException e) {
            return false;
        }
        return hasPermission;
    }
}
