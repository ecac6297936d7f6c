/*
 * Works out, as a Boolean display flag, whether the session may see tracker administration for the
 * project named by the input string. Licensing is ignored in the checks. A tracker folder
 * permission and a tracker item permission are combined to give the answer.
 */
package com.galroto.ctf.saturn.client.apps.permission.projectadmin;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class TrackerAdminPermission implements
        DisplayComponent<Boolean, String> {

    @Inject
    AccessControlService accessControlService;

    @Override
    public Class<String> getInputType() {
        return String.class;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser,
            String projectpathstring) {
        boolean trkrPermssnAdmn = false;
        ProjectPath projectPath = ProjectPath.fromMercury(projectpathstring);
        // The two checks use different operation types: ADMIN on the tracker app folder and DELETE
        // on trackers. Holding either one gives true. For example, a user with DELETE but not
        // folder ADMIN still sees tracker administration.
        if (accessControlService.hasGeneralPermissionIgnoringLicense(
                projectPath, TrackerAppFolderType.CATEGORY_ADMIN.ADMIN,
                sessionKey)
                || accessControlService.hasGeneralPermissionIgnoringLicense(
                        projectPath, TrackerType.CATEGORY_DELETE.DELETE,
                        sessionKey)) {
            // Set only when one of the two checks passes. Otherwise the initial false is returned.
            trkrPermssnAdmn = true;
        }

        return trkrPermssnAdmn;
    }

}
