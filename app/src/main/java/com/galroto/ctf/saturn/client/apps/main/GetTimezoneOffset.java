/*
 * Reports the server's standard time-zone offset in minutes, negated, the same sign convention as
 * JavaScript's Date.getTimezoneOffset.
 */
package com.galroto.ctf.saturn.client.apps.main;

import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Calendar;

import javax.enterprise.context.Dependent;

@Dependent
public class GetTimezoneOffset implements Command<Void, Integer>
{

    @Override
    public Class<Void> getInputClass()
    {
        return null;
    }

    /**
     * getRawOffset excludes daylight saving. For example, UTC+05:30 is 19800000 ms, or 330
     * minutes, returned as -330.
     */
    @Override
    public Integer execute(UserSessionKey sessionKey, UserDO currentUserData, Void input, Session session)
    {
        // Get the offset of the Timezone
        int rawOffset = Calendar.getInstance().getTimeZone().getRawOffset();

        // Convert the offset to minutes with the opposite sign
        return -1 * (rawOffset / 60000);
    }

}
