/*
 * Checks a caller-chosen operation against a project. The request object carries both the project
 * path string and the Operation, and the answer is a Boolean from the access control service with
 * licensing ignored.
 */
package com.galroto.ctf.saturn.client.apps.permission.reports;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class ReportContextPermission implements
        DisplayComponent<Boolean, ReportContextPermissionRequest> {

    @Inject
    AccessControlService accessControlService;

    @Override
    public Class<ReportContextPermissionRequest> getInputType() {
        return ReportContextPermissionRequest.class;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser,
            ReportContextPermissionRequest input) {
        // Parses the request's path string with ProjectPath.fromMercury before the check.
        ProjectPath projectPath = ProjectPath.fromMercury(input
                .getProjectPath());
        // Whatever Operation the caller supplies is checked as given, so this one component serves
        // any report permission the caller names.
        return accessControlService.hasGeneralPermissionIgnoringLicense(
                projectPath, input.getPermission(), sessionKey);
    }

}
