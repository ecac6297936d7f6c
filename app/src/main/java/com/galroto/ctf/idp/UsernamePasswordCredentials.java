/*
 * Holds a client id and secret behind username and password accessor names.
 */
package com.galroto.ctf.idp;

public class UsernamePasswordCredentials
{
    private final String clientId;
    private final String clientSecret;


    public UsernamePasswordCredentials(String username, String password)
    {
        this.clientId = username;
        this.clientSecret = password;
    }


    /**
     * The secret is left null here, so getPassword returns null for credentials built this way.
     */
    public UsernamePasswordCredentials(String username)
    {
        this(username, null);
    }


    public String getUsername()
    {
        return clientId;
    }


    public String getPassword()
    {
        return clientSecret;
    }
}
