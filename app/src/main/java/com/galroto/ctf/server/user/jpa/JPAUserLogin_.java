/*
 * Static JPA metamodel for JPAUserLogin. The provider fills these volatile fields at startup, so
 * Criteria API queries can name login attributes with type checking.
 */
package com.galroto.ctf.server.user.jpa;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPAUserLogin.class)
public abstract class JPAUserLogin_ {

    public static volatile SingularAttribute<JPAUserLogin, Date> lastLogin;
    public static volatile SingularAttribute<JPAUserLogin, Date> previousLastLogin;
    public static volatile SingularAttribute<JPAUserLogin, Integer> failedLoginCount;
    public static volatile SingularAttribute<JPAUserLogin, Integer> userSurrogateId;
    public static volatile SingularAttribute<JPAUserLogin, Integer> id;

}
