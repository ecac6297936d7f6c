/*
 * IdpException subtype that AuthorizationService throws for a null scope list, a scope the client
 * may not use, no service scope at all, or an unknown service.
 */
package com.galroto.ctf.idp;

/**
 * Exception that is thrown when scope is not valid/permitted/found.
 * 
 */
public class InvalidScopeException
    extends IdpException
{
    /**
     * Fixed so the serialized form stays compatible when the class changes.
     */
    private static final long serialVersionUID = -833015658778617407L;


    public InvalidScopeException()
    {
        super();
    }


    public InvalidScopeException(String message)
    {
        super(message);
    }


    public InvalidScopeException(Throwable cause)
    {
        super(cause);
    }


    public InvalidScopeException(String message, Throwable cause)
    {
        super(message, cause);
    }


    public InvalidScopeException(String message, Throwable cause,
            boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
