/*
 * Static JPA metamodel for JPAOAuthIDP. It gives Criteria queries typed handles to the entity's
 * key, name, useFederatedLogin flag, version and audit attributes. The provider sets these fields
 * at startup, and each must match a mapped property of that entity.
 */
package com.galroto.ctf.server.oauth.jpa;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(value = JPAOAuthIDP.class)
public abstract class JPAOAuthIDP_ {
    public static volatile SingularAttribute<JPAOAuthIDP, Integer> surrogateId;
    public static volatile SingularAttribute<JPAOAuthIDP, Date> dateCreated;
    public static volatile SingularAttribute<JPAOAuthIDP, Date> dateLastModified;
    public static volatile SingularAttribute<JPAOAuthIDP, String> lastModifiedById;
    public static volatile SingularAttribute<JPAOAuthIDP, String> name;
    public static volatile SingularAttribute<JPAOAuthIDP, Boolean> useFederatedLogin;
    public static volatile SingularAttribute<JPAOAuthIDP, Integer> version;
    public static volatile SingularAttribute<JPAOAuthIDP, String> createdById;
}
