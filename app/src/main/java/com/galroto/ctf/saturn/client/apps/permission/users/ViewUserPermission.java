package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * This class is used to check if user has View User Permission. Returns true
 * if both the user name and the current user are given and the
 * NoInternalUserPermission check passes. Returns false otherwise.
 * 
 */
@Dependent
public class ViewUserPermission implements DisplayComponent<Boolean, String> {

    @Inject
    private NoInternalUserPermission mNoInternalUserPermission;

    /* (non-Javadoc)
     * @see com.galroto.ctf.saturn.client.apps.permission.DisplayComponent#getInputType()
     */
    @Override
    public Class<String> getInputType() {
        return String.class;
    }

    /* (non-Javadoc)
     * @see com.galroto.ctf.saturn.client.apps.permission.DisplayComponent#get(com.jalvinex.sf.server.types.UserSessionKey, com.jalvinex.sf.server.services.user.UserDO, java.lang.Object)
     */
    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUserData,
            String userName) {
        // Both a target name and a logged-in user are needed. Missing either returns false before
        // the delegate runs.
        if (userName == null || currentUserData == null) {
            return false;
        }
        // The result is exactly that of NoInternalUserPermission. Any further rule has to go
        // before the final true.
        if (!mNoInternalUserPermission.get(sessionKey, currentUserData,
                userName)) {
            return false;
        }
        return true;
    }

}
