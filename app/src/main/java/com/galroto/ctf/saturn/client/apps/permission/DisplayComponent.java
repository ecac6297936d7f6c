/*
 * Contract for a named check that turns an optional typed input into a value for the current user
 * and session.
 */
package com.galroto.ctf.saturn.client.apps.permission;

import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

public interface DisplayComponent<T, I> {

    Class<I> getInputType();

    T get(UserSessionKey sessionKey, UserDO currentUser, I input);
}
