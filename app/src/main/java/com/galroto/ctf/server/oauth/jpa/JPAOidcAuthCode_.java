/*
 * Static JPA metamodel for JPAOidcAuthCode, filled by the provider at startup. It lets Criteria
 * queries, such as a lookup on authCode, use typed attribute handles instead of string names.
 */
package com.galroto.ctf.server.oauth.jpa;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(value = JPAOidcAuthCode.class)
public abstract class JPAOidcAuthCode_ {
    public static volatile SingularAttribute<JPAOidcAuthCode, Integer> surrogateId;
    public static volatile SingularAttribute<JPAOidcAuthCode, String> clientId;
    public static volatile SingularAttribute<JPAOidcAuthCode, String> authCode;
    public static volatile SingularAttribute<JPAOidcAuthCode, Date> dateCreated;
    public static volatile SingularAttribute<JPAOidcAuthCode, String> authParams;
    public static volatile SingularAttribute<JPAOidcAuthCode, String> loggedUser;
}
