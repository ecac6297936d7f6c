/*
 * Command that takes no input and returns the maximum number of swimlanes allowed on a taskboard,
 * taken from TaskBoardConstants.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;

@Dependent
public class GetTaskboardSwimlaneLimit implements Command<Void, Integer>
{
    /**
     * Returns null because the command has no input type to read.
     */
    @Override
    public Class<Void> getInputClass()
    {
        return null;
    }

    @Override
    public Integer execute(UserSessionKey sessionKey, UserDO currentUserData, Void input, Session session)
    {
        // fixed swimlane limit
        return TaskBoardConstants.TASKBOARD_MAX_SWIMLANE;
    }
}
