package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when an OAuth service or client configuration is not valid.
 */
public class OAuthConfigException extends SfApplicationException {

    private static final long serialVersionUID = 2386941263640339581L;

    /** A service is created without a service id. */
    public static final OAuthConfigException SERVICE_ERROR =
        new OAuthConfigException("A service id is required");

    /** A service is deleted that a client still uses. */
    public static final OAuthConfigException SERVICE_DELETE_ERROR =
        new OAuthConfigException("A service that is used by a client cannot be deleted");

    /** A client is created without a client id or with a token lifetime that is not positive. */
    public static final OAuthConfigException CLIENT_ERROR =
        new OAuthConfigException("A client id and a token lifetime greater than 0 are required");

    /** The user of a client cannot be removed, so the client cannot be deleted. */
    public static final OAuthConfigException CLIENT_DELETE_ERROR =
        new OAuthConfigException("The user of the client cannot be removed");

    /**
     * @param message the error message
     */
    public OAuthConfigException(String message) {
        super(message);
    }
}
