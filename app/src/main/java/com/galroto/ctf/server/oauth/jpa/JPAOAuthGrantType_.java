/*
 * Static JPA metamodel for JPAOAuthGrantType, filled by the provider at startup so Criteria
 * queries can use typed attribute handles; the fields are null until then.
 */
package com.galroto.ctf.server.oauth.jpa;

import java.util.Date;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(value = JPAOAuthGrantType.class)
public abstract class JPAOAuthGrantType_ {
    public static volatile SingularAttribute<JPAOAuthGrantType, Integer> surrogateId;
    public static volatile SingularAttribute<JPAOAuthGrantType, Date> dateCreated;
    public static volatile SingularAttribute<JPAOAuthGrantType, Date> dateLastModified;
    /**
     * Set-valued attribute for the lazily loaded inverse clients collection.
     */
    public static volatile SetAttribute<JPAOAuthGrantType, JPAOAuthClient> clients;
    public static volatile SingularAttribute<JPAOAuthGrantType, String> lastModifiedById;
    /**
     * Named isCustom after the getIsCustom getter; Boolean stands for the primitive boolean.
     */
    public static volatile SingularAttribute<JPAOAuthGrantType, Boolean> isCustom;
    public static volatile SingularAttribute<JPAOAuthGrantType, String> grantType;
    public static volatile SingularAttribute<JPAOAuthGrantType, Integer> version;
    public static volatile SingularAttribute<JPAOAuthGrantType, String> createdById;
}
