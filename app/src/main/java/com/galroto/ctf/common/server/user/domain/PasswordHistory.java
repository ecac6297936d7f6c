package com.galroto.ctf.common.server.user.domain;

import java.util.Date;

/**
 * A former password of a user, kept to refuse its reuse.
 */
public interface PasswordHistory {

    /**
     * @return the surrogate id of the user
     */
    int getUserSurrogateId();

    /**
     * @return the encrypted password
     */
    String getPassword();

    /**
     * @return when the password was set
     */
    Date getDateChanged();
}
