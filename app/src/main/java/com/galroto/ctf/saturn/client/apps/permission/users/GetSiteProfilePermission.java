/*
 * Grants any named user's site profile to every caller with a current user. The username input is
 * declared as a String but never examined, so only a null current user gives false.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;

/**
 * The site profile is viewable by any logged-in user.
 *
 */
@Dependent
public class GetSiteProfilePermission implements DisplayComponent<Boolean, String> {

    @Override
    public Class<String> getInputType() {
        return String.class;
    }

    @Override
    public Boolean get(UserSessionKey userSessionKey, UserDO currentUser, String username) {
        return currentUser != null;
    }

}
