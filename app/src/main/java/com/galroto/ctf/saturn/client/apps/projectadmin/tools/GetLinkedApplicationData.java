/*
 * Returns the display data of one linked application to a project admin. execute requires both
 * project-admin permission on the request's project path and a valid licence before doing anything
 * else. It then loads the linked application by the request's tool ID and copies its title, URL,
 * single-sign-on flag, visibility, tool type and icon key into a LinkedApplicationParameters
 * object. The icon download path is built from the application's own path and icon key. A
 * NoSuchObjectException yields NoSuchObject, and a failed check yields PermissionDenied.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ProjectAdmin;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.LinkedApplicationKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetLinkedApplicationData implements
        Command<GetLinkedApplicationDataRequest, GetLinkedApplicationDataResponse> {

    @Inject private ProjectAdmin projectAdmin;
    @Inject private AccessControlService accessControlService;
    @Inject private LinkedApplicationService linkedApplicationService;

    /**
     * Icon URL template: :projectPath is replaced with the application's path, and the icon key or
     * a fallback is appended after r=.
     */
    private String imagePath = "/sf/linkedapplication/do/downloadLinkedApplicationIcon/:projectPath/?r=";

    @Override
    public Class<GetLinkedApplicationDataRequest> getInputClass() {
        return GetLinkedApplicationDataRequest.class;
    }

    @Override
    public GetLinkedApplicationDataResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
            GetLinkedApplicationDataRequest input, Session session) {
        GetLinkedApplicationDataResponse response = new GetLinkedApplicationDataResponse();
        // The permission check comes before any lookup, so a denied caller gets only the response
        // type.
        if(!hasPermission(sessionKey, currentUserData, input.getProjectPath())){
            response.setResponseType(LinkedApplicationResponseType.PermissionDenied);
            return response;
        }
        try {
            LinkedApplicationDO linkedApplicationDO = linkedApplicationService.getLinkedApplicationData(new LinkedApplicationKey(input.getToolID()), sessionKey);
            LinkedApplicationParameters linkedAppData = new LinkedApplicationParameters();
            linkedAppData.setDisplayName(linkedApplicationDO.getTitle());
            linkedAppData.setApplicationUrl(linkedApplicationDO.getApplicationUrl());
            linkedAppData.setSingleSignonEnabled(linkedApplicationDO.getSingleSignonEnabled());
            linkedAppData.setVisible(linkedApplicationDO.getVisible());
            linkedAppData.setTooltype(linkedApplicationDO.getTooltype());
            // Without an icon key the literal "def" is appended; an application at path P with no
            // icon gets .../downloadLinkedApplicationIcon/P/?r=def.
            String iconKey = (linkedApplicationDO.getIconKey() != null) ? linkedApplicationDO.getIconKey().toString() : "def";
            linkedAppData.setImagePath(imagePath.replace(":projectPath", linkedApplicationDO.getPath().toString()) + iconKey);
            linkedAppData.setIconKey(linkedApplicationDO.getIconKey());
            response.setLinkedAppData(linkedAppData);
            response.setResponseType(LinkedApplicationResponseType.Success);
        }catch (NoSuchObjectException e) {
            response.setResponseType(LinkedApplicationResponseType.NoSuchObject);
        }
        return response;
    }

    private boolean hasPermission(UserSessionKey sessionKey, UserDO currentUserData, String projectPath) {
        // The admin check runs first, and && skips the licence check when the admin check fails.
        return projectAdmin.get(sessionKey, currentUserData, projectPath) && accessControlService.isLicenseValid(sessionKey);
    }
}
