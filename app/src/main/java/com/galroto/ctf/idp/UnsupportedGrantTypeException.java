/*
 * IdpException subtype for a grant type that is not supported; like its siblings, its constructors
 * pass straight to IdpException.
 */
package com.galroto.ctf.idp;

public class UnsupportedGrantTypeException
    extends IdpException
{
    /**
     * Fixed so the serialized form stays compatible when the class changes.
     */
    private static final long serialVersionUID = 489256859771778630L;


    public UnsupportedGrantTypeException()
    {
        super();
    }


    public UnsupportedGrantTypeException(String message)
    {
        super(message);
    }


    public UnsupportedGrantTypeException(Throwable cause)
    {
        super(cause);
    }


    public UnsupportedGrantTypeException(String message, Throwable cause)
    {
        super(message, cause);
    }


    public UnsupportedGrantTypeException(String message, Throwable cause,
            boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
