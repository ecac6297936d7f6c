/*
 * IdpException subtype that AuthorizationService throws when no client configuration exists for
 * the authenticated client id.
 */
package com.galroto.ctf.idp;

public class InvalidClientException
    extends IdpException
{
    /**
     * Fixed so the serialized form stays compatible when the class changes.
     */
    private static final long serialVersionUID = -2897367812828873517L;


    public InvalidClientException()
    {
        super();
    }


    public InvalidClientException(String message)
    {
        super(message);
    }


    public InvalidClientException(Throwable cause)
    {
        super(cause);
    }


    public InvalidClientException(String message, Throwable cause)
    {
        super(message, cause);
    }


    public InvalidClientException(String message, Throwable cause,
            boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
