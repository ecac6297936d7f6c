package com.galroto.ctf.idp;

import java.util.HashMap;
import java.util.Map;

/**
 * A Subject represents a user or client, identified by an id and carrying a set of claims.
 */
public class Subject
{
    /**
     * This constant is used for cases where there is no logged in user.
     */
    public static final Subject ANONYMOUS = new Subject("nobody");

    private final String id;
    private final Map<String, Object> claims;


    /**
     * Creates a new subject based on a given identifier and a given set of claims.
     * 
     * @param id the subject identifier
     * @param claims the set of claims
     */
    public Subject(String id, Map<String, Object> claims)
    {
        // The claims map is kept by reference, so later changes to it show through getClaims.
        this.id = id;
        this.claims = claims;
    }


    /**
     * Creates a new subject based on a subject identifier. No claims exist in the subject.
     * 
     * @param id the subject identifier
     */
    public Subject(String id)
    {
        // Uses a fresh, mutable empty map, so claims can be added afterwards.
        this(id, new HashMap<String, Object>());
    }


    /**
     * Returns the subject identifier.
     * 
     * @return the subject identifier
     */
    public String getId()
    {
        return id;
    }


    /**
     * Returns the claims embedded in the subject.
     * 
     * @return the claims embedded in the subject
     */
    public Map<String, Object> getClaims()
    {
        return claims;
    }


    @Override
    public String toString()
    {
        return id;
    }


    /**
     * Only the id counts, so subjects with the same id but different claims are equal.
     * UserAuthentication.isAnonymous compares by reference, not with this method.
     */
    @Override
    public boolean equals(Object obj)
    {
        return (obj instanceof Subject) ? ((Subject)obj).id.equals(id) : false;
    }


    @Override
    public int hashCode()
    {
        return id.hashCode();
    }
}
