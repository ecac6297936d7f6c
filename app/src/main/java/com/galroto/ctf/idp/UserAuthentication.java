package com.galroto.ctf.idp;

import java.util.Collection;
import java.util.Date;

/**
 * A result object for GrantAuthenticator, which contains the subject of the user who should be logged in.
 * In case of an anonymous login, the subject will be set to Subject.ANONYMOUS.
 * 
 */
public class UserAuthentication
{
    private final Subject subject;
    private final Date authenticationTime;
    private final Collection<String> authenticationMethods;


    /**
     * All values are stored as given; the authentication time and the method collection are kept
     * by reference.
     */
    public UserAuthentication(Subject subject, Date authenticationTime, Collection<String> authenticationMethods)
    {
        this.subject = subject;
        this.authenticationTime = authenticationTime;
        this.authenticationMethods = authenticationMethods;
    }


    /**
     * Compares by reference with Subject.ANONYMOUS. Another subject with id "nobody" is not
     * anonymous here, even though equals would match it.
     */
    public boolean isAnonymous()
    {
        return subject == Subject.ANONYMOUS;
    }


    public Subject getSubject()
    {
        return subject;
    }


    public Date getAuthenticationTime()
    {
        return authenticationTime;
    }


    public Collection<String> getAuthenticationMethods()
    {
        return authenticationMethods;
    }
}
