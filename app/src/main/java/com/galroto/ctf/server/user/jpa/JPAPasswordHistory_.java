/*
 * Static metamodel for JPAPasswordHistory, filled by the JPA provider; Criteria queries use
 * userSurrogateId to select a user's entries and dateChanged to sort them.
 */
package com.galroto.ctf.server.user.jpa;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPAPasswordHistory.class)
public abstract class JPAPasswordHistory_ {
    public static volatile SingularAttribute<JPAPasswordHistory, Date> dateChanged;
    public static volatile SingularAttribute<JPAPasswordHistory, String> password;
    public static volatile SingularAttribute<JPAPasswordHistory, Integer> userSurrogateId;
    public static volatile SingularAttribute<JPAPasswordHistory, Integer> id;
}
