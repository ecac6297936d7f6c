/*
 * Shows its entry when the delete project check or the request membership check passes.
 */
package com.galroto.ctf.saturn.client.apps.permission.project;

import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class DeleteOrRequestMembership extends SiteWideGeneralPermissionDisplayComponent {

    @Inject
    private DeleteProject deleteProject;

    @Inject
    private RequestMembership requestMembership;

    public DeleteOrRequestMembership() {
        // The parent gets no permission, since this get override never calls the parent's.
        super(null);
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, Void notUsed) {
        // Request membership is evaluated only when the delete check returns false.
        return deleteProject.get(sessionKey, currentUser, notUsed) || requestMembership.get(sessionKey, currentUser, notUsed);
    }
}
