package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Class that determines whether the current user has enough privileges to edit some
 * special fields of the site profile for a given username.
 */
@Dependent
public class SetSpecialSiteProfilePermission implements DisplayComponent<Boolean, String> {
    /**
     * Adds one exclusion on top of the site profile check.
     */
    @Inject
    private SetSiteProfilePermission mSetSiteProfilePermission;

    @Override
    public Class<String> getInputType() {
        return String.class;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, String targetUsername) {
        // Exact, case-sensitive match; this target is refused for everyone, itself included.
        if ("admin".equals(targetUsername)) {
            return false;
        }

        // A null target is passed on to the delegate unchanged.
        return mSetSiteProfilePermission.get(sessionKey, currentUser, targetUsername);
    }
}
