/*
 * Lets a Command be served as a JSON servlet. The command's input class drives body parsing in the
 * parent. The session-level execute hands the session key, user, input and session unchanged to
 * the command and returns its result.
 */
package com.galroto.ctf.saturn.client.apps.common;

import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Delegate the command to the given Command object
 * 
 * @param <I>
 * @param <O>
 */
public class JSONServletDelegate<I, O> extends JSONServlet<I, O> {

    private static final long serialVersionUID = -6475135091872322054L;

    private Command<I, O> mCommand;

    public JSONServletDelegate(Command<I, O> command) {
        super(command.getInputClass());
        mCommand = command;
    }

    @Override
    protected O execute(UserSessionKey sessionKey, UserDO currentUserData, I input, Session session) {
        return mCommand.execute(sessionKey, currentUserData, input, session);
    }

}
