/*
 * Static JPA metamodel for JPAOAuthService, filled by the provider when the persistence unit
 * starts so Criteria queries can use typed attribute handles instead of string names.
 */
package com.galroto.ctf.server.oauth.jpa;

import java.util.Date;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(value = JPAOAuthService.class)
public abstract class JPAOAuthService_ {
    public static volatile SingularAttribute<JPAOAuthService, Integer> surrogateId;
    public static volatile SingularAttribute<JPAOAuthService, Date> dateCreated;
    public static volatile SingularAttribute<JPAOAuthService, Date> dateLastModified;
    /**
     * Set-valued clients attribute of the service; on the client side, JPAOAuthClient.services is
     * the mapping that names the oauth_client_service join table.
     */
    public static volatile SetAttribute<JPAOAuthService, JPAOAuthClient> clients;
    public static volatile SingularAttribute<JPAOAuthService, String> lastModifiedById;
    public static volatile SingularAttribute<JPAOAuthService, String> claims;
    public static volatile SingularAttribute<JPAOAuthService, String> serviceId;
    public static volatile SingularAttribute<JPAOAuthService, Integer> version;
    public static volatile SingularAttribute<JPAOAuthService, String> createdById;
}
