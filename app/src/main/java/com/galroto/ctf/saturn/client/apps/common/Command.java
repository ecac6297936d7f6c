package com.galroto.ctf.saturn.client.apps.common;

import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * A command that takes a JSON-mapped input and returns a JSON-mapped output
 * 
 * @param <I>
 *            input class
 * @param <O>
 *            output class
 */
public interface Command<I, O> {

	/**
	 * Get the input class for the data
	 * 
	 * @return the input class
	 */
	Class<I> getInputClass();

	/**
	 * 
	 * Executes the given command
	 * 
	 * 
	 * @param sessionKey
	 *            -- the security session
	 * @param currentUserData
	 *            the current user
	 * @param input
	 *            the object
	 * 
	 * @param session
	 *            access to request and session attributes
	 * @return the output
	 */
	O execute(UserSessionKey sessionKey, UserDO currentUserData, I input, Session session);

}
