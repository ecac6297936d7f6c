/*
 * Returns true only for a present current user who is a super user; a null current user yields
 * false.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;

@Dependent
public class SiteAdminUserCheckbox implements DisplayComponent<Boolean, Void> {
    @Override
    public Class<Void> getInputType() {
        // No input is taken, so the input type is null.
        return null;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, Void dummy) {
        return currentUser != null && currentUser.getIsSuperUser();
    }
}
