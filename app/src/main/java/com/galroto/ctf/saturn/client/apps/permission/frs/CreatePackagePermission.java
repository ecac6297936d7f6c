/*
 * Decides whether the current session may create a package inside a given folder, for use when
 * choosing what to display. The folder path string is parsed into a FolderPath and the owning
 * project is taken from it. The access control service is then asked for the create-package
 * permission of the folder type on that exact folder.
 */
package com.galroto.ctf.saturn.client.apps.permission.frs;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FrsAppFolderType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class CreatePackagePermission implements DisplayComponent<Boolean, String> {
    
    @Inject
    private AccessControlService accessControlService;

    @Override
    public Class<String> getInputType() {
        return String.class;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, String folderPathStr) {
        // A missing user yields false before the path string is parsed or the access control
        // service is called.
        if (currentUser == null) {
            return false;
        }
        FolderPath folderPath = FolderPath.createFolderPathFromString(folderPathStr);
        ProjectPath projectPath = folderPath.getProjectPath();
        // The folder is passed as well as the project, so the check applies to that folder rather
        // than to the project as a whole.
        boolean hasPermission = accessControlService.hasPermission(projectPath, FrsAppFolderType.CATEGORY_CREATE.CREATE_PACKAGE,
        		folderPath, sessionKey);
        return hasPermission;
    }
}
