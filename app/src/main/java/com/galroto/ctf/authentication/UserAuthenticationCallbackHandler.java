package com.galroto.ctf.authentication;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Hands a given username and password to the login modules of a login context: it answers their
 * name and password callbacks.
 */
public class UserAuthenticationCallbackHandler implements CallbackHandler {

    private final char[] mUsername;
    private final char[] mPassword;

    /**
     * @param username the username
     * @param password the password; it is given to the modules as is, not copied
     */
    public UserAuthenticationCallbackHandler(char[] username, char[] password) {
        mUsername = username;
        mPassword = password;
    }

    /**
     * @throws UnsupportedCallbackException for any callback other than a name or password callback
     */
    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(new String(mUsername));
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(mPassword);
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
