/*
 * Decides whether the current session may edit a release, given the release's path as a string.
 * The path becomes a FolderPath, its project is derived from it, and the access control service
 * checks the release type's edit permission on that path.
 */
package com.galroto.ctf.saturn.client.apps.permission.frs;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReleaseType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class EditReleasePermission implements DisplayComponent<Boolean, String> {
    
    @Inject
    private AccessControlService accessControlService;

    @Override
    public Class<String> getInputType() {
        return String.class;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, String folderPathStr) {
        // With no current user the method answers false and skips both the parsing and the
        // permission lookup.
        if (currentUser == null) {
            return false;
        }
        FolderPath folderPath = FolderPath.createFolderPathFromString(folderPathStr);
        ProjectPath projectPath = folderPath.getProjectPath();
        // The path itself is the target of the check, so the permission is tested on this release
        // rather than on the project alone.
        boolean hasPermission = accessControlService.hasPermission(projectPath, ReleaseType.CATEGORY_EDIT.EDIT,
        		folderPath, sessionKey);
        return hasPermission;
    }
}
