/*
 * Static JPA metamodel for JPAUserLicense. The provider fills these fields at startup for
 * type-checked Criteria API queries.
 */
package com.galroto.ctf.server.user.jpa;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPAUserLicense.class)
public abstract class JPAUserLicense_ {

    public static volatile SingularAttribute<JPAUserLicense, String> licenseType;
    public static volatile SingularAttribute<JPAUserLicense, Integer> surrogateId;
    public static volatile SingularAttribute<JPAUserLicense, JPAUser> user;

}
