/*
 * Grants visibility only when the user exists and is a super user; a null user yields false
 * without calling getIsSuperUser.
 */
package com.galroto.ctf.saturn.client.apps.permission.admin;

import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;

@Dependent
public class LicenseInfoMidMenu implements DisplayComponent<Boolean, Void>
{
    /**
     * No input is needed, so the input type is null, in line with Void.
     */
    public Class<Void> getInputType()
    {
        return null;
    }

    /**
     * The session key and the Void argument play no part in the answer.
     */
    public Boolean get(UserSessionKey userSessionKey, UserDO user, Void nothing)
    {
        return user != null && user.getIsSuperUser();
    }
}
