/*
 * IdpException subtype declared by GrantAuthenticator and AuthenticationProvider when a grant
 * cannot be authenticated or no authenticator matches it.
 */
package com.galroto.ctf.idp;

public class InvalidGrantException
    extends IdpException
{
    /**
     * Fixed so the serialized form stays compatible when the class changes.
     */
    private static final long serialVersionUID = -2531309169230527179L;


    public InvalidGrantException()
    {
        super();
    }


    public InvalidGrantException(String message)
    {
        super(message);
    }


    public InvalidGrantException(Throwable cause)
    {
        super(cause);
    }


    public InvalidGrantException(String message, Throwable cause)
    {
        super(message, cause);
    }


    public InvalidGrantException(String message, Throwable cause,
            boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
