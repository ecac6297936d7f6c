/*
 * Holds the authenticated client's subject; AuthorizationService reads its id to find the client
 * configuration.
 */
package com.galroto.ctf.idp;

public class ClientAuthentication
{
    private final Subject subject;


    public ClientAuthentication(Subject subject)
    {
        this.subject = subject;
    }


    public Subject getSubject()
    {
        return subject;
    }
}
