/*
 * IdpException subtype that ClaimsSetService throws when an authorized service has no service
 * configuration to name its claims.
 */
package com.galroto.ctf.idp;

public class UnknownClaimException
    extends IdpException
{
    /**
     * Fixed so the serialized form stays compatible when the class changes.
     */
    private static final long serialVersionUID = -1812948846873586523L;


    public UnknownClaimException()
    {
        super();
    }


    public UnknownClaimException(String message)
    {
        super(message);
    }


    public UnknownClaimException(Throwable cause)
    {
        super(cause);
    }


    public UnknownClaimException(String message, Throwable cause)
    {
        super(message, cause);
    }


    public UnknownClaimException(String message, Throwable cause,
            boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
