package com.galroto.ctf.idp.oauth;

import com.galroto.ctf.idp.IdpException;

/**
 * A token could not be signed, parsed or verified.
 */
public class TokenFormatException
    extends IdpException
{
    private static final long serialVersionUID = 1L;


    public TokenFormatException(String message)
    {
        super(message);
    }


    public TokenFormatException(Throwable cause)
    {
        super(cause);
    }
}
