/*
 * Decides whether the current session may create a release in a package, given the package's path
 * as a string. The string is parsed as a FolderPath and its project is derived from it. The access
 * control service then checks the create-release permission of the package type on that path.
 */
package com.galroto.ctf.saturn.client.apps.permission.frs;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PackageType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class CreateReleasePermission implements DisplayComponent<Boolean, String> {
    
    @Inject
    private AccessControlService accessControlService;

    @Override
    public Class<String> getInputType() {
        return String.class;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, String packagePathStr) {
        // Without a current user the answer is false, and the access control service is never
        // consulted.
        if (currentUser == null) {
            return false;
        }
        FolderPath folderPath = FolderPath.createFolderPathFromString(packagePathStr);
        ProjectPath projectPath = folderPath.getProjectPath();
        // The package path serves as the target folder, so the permission is checked on that
        // package and not only at project level.
        boolean hasPermission = accessControlService.hasPermission(projectPath, PackageType.CATEGORY_CREATE.CREATE_RELEASE,
        		folderPath, sessionKey);
        return hasPermission;
    }
}
