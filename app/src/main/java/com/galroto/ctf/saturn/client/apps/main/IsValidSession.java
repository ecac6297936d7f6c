/*
 * Answers whether the caller is logged in: true when the framework supplied user data, false when
 * it is null for an anonymous caller.
 */
package com.galroto.ctf.saturn.client.apps.main;

import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;

@Dependent
public class IsValidSession implements Command<Void, Boolean>
{

    @Override
    public Class<Void> getInputClass()
    {
        return null;
    }

    @Override
    public Boolean execute(UserSessionKey sessionKey, UserDO currentUserData, Void input, Session session)
    {
        return currentUserData != null ? Boolean.TRUE : Boolean.FALSE;
    }

}
