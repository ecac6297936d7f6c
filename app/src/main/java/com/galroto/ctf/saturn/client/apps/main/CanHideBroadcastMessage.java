/*
 * Answers whether the broadcast message may be hidden for the caller. A guest with no user data
 * gets false. A signed-in user gets whatever the core service reports for the two
 * broadcast-message settings under the caller's session key.
 */
package com.galroto.ctf.saturn.client.apps.main;

import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class CanHideBroadcastMessage implements Command<Void, Boolean>
{
    @Inject CoreService coreService;

    @Override
    public Class<Void> getInputClass()
    {
        // The command reads no input, which matches its Void input type, so it reports no input
        // class.
        return null;
    }

    @Override
    public Boolean execute(UserSessionKey sessionKey, UserDO currentUserData, Void input, Session session)
    {
        if (currentUserData == null) // a guest user
        {
            return false;
        }

        Boolean canBeHidden = coreService.getBroadcastMessageCanBeHidden("BROADCAST_MESSAGE", "BROADCAST_MESSAGE_CAN_BE_HIDDEN", new UserSessionKey[]{sessionKey});

        // The Boolean is passed through without unboxing, so a null from the service reaches the
        // caller as null.
        return canBeHidden;
    }
}
