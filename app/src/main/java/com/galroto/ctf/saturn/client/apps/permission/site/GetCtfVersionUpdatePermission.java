/*
 * Allows the version-update display only to a signed-in super user; no input is used.
 */
package com.galroto.ctf.saturn.client.apps.permission.site;

import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;

@Dependent
public class GetCtfVersionUpdatePermission implements DisplayComponent<Boolean, Void>{

    @Override
    public Class<Void> getInputType() {
        // The input type is given as null; get ignores its input.
        return null;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, Void input) {
        // The null test comes first, so a missing user gives false instead of a
        // NullPointerException.
        return ((currentUser != null) && (currentUser.getIsSuperUser()));
    }

}
