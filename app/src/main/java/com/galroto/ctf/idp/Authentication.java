package com.galroto.ctf.idp;

/**
 * This class contains authentication information for a user/client pair.
 * 
 */
public class Authentication
{
    /**
     * Pairs the client that made the request with the user it acts for. Both parts are stored as
     * given, and neither is checked for null here.
     */
    private final ClientAuthentication clientAuthentication;
    private final UserAuthentication userAuthentication;


    public Authentication(ClientAuthentication clientAuthentication, UserAuthentication userAuthentication)
    {
        this.clientAuthentication = clientAuthentication;
        this.userAuthentication = userAuthentication;
    }


    /**
     * Returns the ClientAuthentication corresponding to this Authentication.
     * 
     * @return the ClientAuthentication corresponding to this Authentication
     */
    public ClientAuthentication getClientAuthentication()
    {
        return clientAuthentication;
    }


    /**
     * Returns the UserAuthentication corresponding to this Authentication.
     * 
     * @return the UserAuthentication corresponding to this Authentication
     */
    public UserAuthentication getUserAuthentication()
    {
        return userAuthentication;
    }
}
