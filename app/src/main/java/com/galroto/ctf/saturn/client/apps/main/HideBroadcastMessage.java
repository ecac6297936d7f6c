/*
 * Saves the current time as the current user's BROADCAST_MESSAGE_CLOSED_DATE preference. An
 * InvalidUsernameException is logged and not rethrown, and the command returns null either way.
 */
package com.galroto.ctf.saturn.client.apps.main;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Date;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class HideBroadcastMessage implements Command<Void, Void>
{
    @Inject
    Logger logger;

    @Inject
    CoreService coreService;

    @Override
    public Class<Void> getInputClass()
    {
        return null;
    }

    @Override
    public Void execute(UserSessionKey sessionKey, UserDO currentUserData, Void v, Session session)
    {
        try
        {
            // The preference is keyed by the user's username, with ObjectType.getType() as the
            // type and null as the third argument.
            coreService.setPreference(ObjectType.getType(), currentUserData.getUsername(), null,
                    "BROADCAST_MESSAGE_CLOSED_DATE", getCurrentDate(), sessionKey);
        }
        catch (InvalidUsernameException e)
        {
            logger.error("Unable to save the user preference data BROADCAST_MESSAGE_CLOSED_DATE :" + e.getMessage(), e);
        }
        return null;
    }

    private Date getCurrentDate()
    {
        // Truncates to whole seconds by integer division: 1234567 ms becomes 1234 and then
        // 1234000.
        return new Date(System.currentTimeMillis() / 1000 * 1000);
    }

}
