/*
 * Static JPA metamodel for JPAOAuthClient. The provider fills each public static field when the
 * persistence unit starts, so Criteria queries can name attributes in a type-safe way; for
 * example, root.get(JPAOAuthClient_.clientId) yields a Path<String>. The fields stay null until
 * that initialisation runs, and each name and type must match a mapped property of the entity.
 */
package com.galroto.ctf.server.oauth.jpa;

import java.util.Date;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(value = JPAOAuthClient.class)
public abstract class JPAOAuthClient_ {
    public static volatile SingularAttribute<JPAOAuthClient, Integer> surrogateId;
    public static volatile SingularAttribute<JPAOAuthClient, String> clientId;
    /**
     * SetAttribute because services is a Set-valued many-to-many; Criteria joins from a client to
     * its services go through this field.
     */
    public static volatile SetAttribute<JPAOAuthClient, JPAOAuthService> services;
    public static volatile SingularAttribute<JPAOAuthClient, String> redirectUris;
    public static volatile SingularAttribute<JPAOAuthClient, Integer> version;
    public static volatile SetAttribute<JPAOAuthClient, JPAOAuthGrantType> grantTypes;
    public static volatile SingularAttribute<JPAOAuthClient, Date> dateCreated;
    public static volatile SingularAttribute<JPAOAuthClient, Date> dateLastModified;
    public static volatile SingularAttribute<JPAOAuthClient, String> clientDescription;
    public static volatile SingularAttribute<JPAOAuthClient, String> lastModifiedById;
    public static volatile SingularAttribute<JPAOAuthClient, String> clientSecret;
    public static volatile SingularAttribute<JPAOAuthClient, Integer> tokenLifetime;
    public static volatile SingularAttribute<JPAOAuthClient, String> createdById;
}
