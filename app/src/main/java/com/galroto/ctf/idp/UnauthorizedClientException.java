/*
 * IdpException subtype that AuthorizationService throws when client credentials are unknown or the
 * client's configuration forbids the requested grant type.
 */
package com.galroto.ctf.idp;

public class UnauthorizedClientException
    extends IdpException
{
    /**
     * Fixed so the serialized form stays compatible when the class changes.
     */
    private static final long serialVersionUID = 3982392029936719116L;


    public UnauthorizedClientException()
    {
        super();
    }


    public UnauthorizedClientException(String message)
    {
        super(message);
    }


    public UnauthorizedClientException(Throwable cause)
    {
        super(cause);
    }


    public UnauthorizedClientException(String message, Throwable cause)
    {
        super(message, cause);
    }


    public UnauthorizedClientException(String message, Throwable cause,
            boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
