/*
 * Decides whether the project home menu entry is shown. It parses the project path and hands the
 * user, path and session to the inherited canViewMenuOption check, overriding the superclass get.
 */
package com.galroto.ctf.saturn.client.apps.permission.project;

import com.galroto.ctf.saturn.client.apps.permission.GenericProjectMenuPermissionDisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;

@Dependent
public class ProjectHomeMidMenu extends GenericProjectMenuPermissionDisplayComponent {

    public ProjectHomeMidMenu() {
        super("projectHome");
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, String projectPathStr) {
        // The string arrives in the fromMercury format and must be parsed before it can be passed
        // to the inherited check.
        ProjectPath projectPath = ProjectPath.fromMercury(projectPathStr);
        return canViewMenuOption(currentUser, projectPath, sessionKey);
    }
}
