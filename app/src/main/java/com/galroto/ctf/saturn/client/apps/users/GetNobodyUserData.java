/*
 * Returns the id and full name of the user service's placeholder nobody user, provided the caller
 * has user data.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetNobodyUserData implements Command<Void, User> {

    @Inject
    private UserService userService;

    @Override
    public Class<Void> getInputClass() {
        // Returns null rather than Void.class; the command takes no input.
        return null;
    }

    @Override
    public User execute(UserSessionKey sessionKey, UserDO currentUserData, Void input, Session session) {
        User response = null;
        // A null current user yields a null response, and the service is never called.
        if (currentUserData != null) {
            response = new User();
            UserDO nobodyUserData = userService.getNobodyUserData(sessionKey);
            // The id is the toString of the whole id object, not a guid as the group commands use.
            response.setId(nobodyUserData.getId().toString());
            response.setName(nobodyUserData.getFullName());
        }
        return response;
    }

}
