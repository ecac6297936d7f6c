package com.galroto.ctf.saturn.client.apps.project;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.uservault.service.UserVaultService;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Marks or unmarks a project as favorite of the current user
 *
 */
@Dependent
public class SetProjectAsFavorite implements
        Command<SetProjectAsFavoriteRequest, SetProjectAsFavoriteResponse> {

    @Inject
    AccessControlService accessControlService;

    @Inject
    UserVaultService userVaultService;

    @Inject
    CoreService coreService;
    
    /**
     * Returns the input SetProjectAsFavoriteRequest class which is used to execute the SetProjectAsFavorite
     * 
     * @return <code>Class</code> to be of type SetProjectAsFavoriteRequest
     */
    public Class<SetProjectAsFavoriteRequest> getInputClass() {
        return SetProjectAsFavoriteRequest.class;
    }

    /**
     * Marks or unmarks the given project as favorite of the current user
     * 
     * <br>
     * <strong>Input</strong>: A request with a project Id and a <code>boolean</code> indicating if it should be marked or unmarked as favorite
     * 
     * @return the response holding the outcome of the update
     */
    public SetProjectAsFavoriteResponse execute(UserSessionKey sessionKey,
            UserDO currentUserData, SetProjectAsFavoriteRequest input, Session session) {

        // Every return path below sets a response type. Unchecked exceptions from the service
        // still propagate.
        SetProjectAsFavoriteResponse response = new SetProjectAsFavoriteResponse();

        // A missing user is reported as PermissionDenied before any service call is made.
        if(currentUserData == null) {
            response.setResponseType(SetProjectAsFavoriteResponseType.PermissionDenied);
            return response;
        }
        try {
            // The session key's GUID is the only credential passed. isStarred true marks the
            // project and false unmarks it.
            userVaultService.updateFavoriteProject(input.getProjectId(), input.isStarred(), new String[] { sessionKey.getGuid() });
            // Set only when the update returns without throwing.
            response.setResponseType(SetProjectAsFavoriteResponseType.Success);
        } catch (InvalidProjectException e) {
            // An unknown project maps to Error, not PermissionDenied, so callers can tell the two
            // cases apart.
            response.setResponseType(SetProjectAsFavoriteResponseType.Error);
        } catch (PermissionDeniedException e) {
            response.setResponseType(SetProjectAsFavoriteResponseType.PermissionDenied);
        }
        
        return response;
    }

}
