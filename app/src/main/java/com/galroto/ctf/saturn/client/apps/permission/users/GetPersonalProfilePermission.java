/*
 * Grants the personal profile to any caller with a current user. The session key is ignored, and
 * only a null current user gives false.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;

@Dependent
public class GetPersonalProfilePermission implements DisplayComponent<Boolean, Void> {

    @Override
    public Class<Void> getInputType() {
        return null;
    }

    @Override
    public Boolean get(UserSessionKey userSessionKey, UserDO currentUser, Void ignored) {
        return currentUser != null;
    }

}
