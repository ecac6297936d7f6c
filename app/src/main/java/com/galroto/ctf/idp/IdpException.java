/*
 * Base checked exception for the identity provider's errors; its five constructors pass straight
 * to the matching Exception constructors.
 */
package com.galroto.ctf.idp;

public class IdpException
    extends Exception
{
    /**
     * Fixed so the serialized form stays compatible when the class changes.
     */
    private static final long serialVersionUID = -3399254768708050166L;


    public IdpException()
    {
        super();
    }


    public IdpException(String message)
    {
        super(message);
    }


    public IdpException(Throwable cause)
    {
        super(cause);
    }


    public IdpException(String message, Throwable cause)
    {
        super(message, cause);
    }


    public IdpException(String message, Throwable cause,
            boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
