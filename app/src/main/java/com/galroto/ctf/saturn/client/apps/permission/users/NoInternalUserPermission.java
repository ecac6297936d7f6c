/*
 * Refuses five reserved account names by exact, case-sensitive comparison and ignores the session
 * and current user.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;

/**
 * Class that determines whether a given username is not one of the built-in
 * internal accounts.
 */
@Dependent
public class NoInternalUserPermission implements DisplayComponent<Boolean, String> {

    @Override
    public Class<String> getInputType() {
        return String.class;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, String username) {
        // The constants sit on the left of equals, so a null username matches none of them and
        // passes; "Guest", for example, also passes because its case differs.
        return !"system".equals(username) && !"nobody".equals(username) && !"guest".equals(username) &&
                !"scmviewer".equals(username) && !"scmadmin".equals(username);
    }
}
