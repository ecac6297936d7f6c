package com.galroto.ctf.idp;

/**
 * The client (or user) presenting the credentials is not known, or the credentials do not match.
 */
public class UnknownIdentityException
    extends IdpException
{
    private static final long serialVersionUID = 1L;


    public UnknownIdentityException()
    {
        super();
    }


    public UnknownIdentityException(String message)
    {
        super(message);
    }
}
