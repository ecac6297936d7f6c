package com.jalvinex.sf.common.user;

import com.galroto.ctf.base.SfSystemException;

/**
 * Thrown when the activation code of a user (sent for a password reset or the first password
 * setting) has expired.
 */
public class ActivationCodeExpiredException extends SfSystemException {

    private static final long serialVersionUID = 1L;

    /**
     * @param username the user whose activation code expired
     */
    public ActivationCodeExpiredException(String username) {
        super("The activation code has expired for user " + username);
    }
}
