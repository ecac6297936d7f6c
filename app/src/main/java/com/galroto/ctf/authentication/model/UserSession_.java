/*
 * Static JPA metamodel for UserSession; the persistence provider fills these attributes at startup
 * so criteria queries can refer to the fields in a type-safe way.
 */
package com.galroto.ctf.authentication.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(UserSession.class)
public abstract class UserSession_ {
	public static volatile SingularAttribute<UserSession, String> clientSessionId;
	public static volatile SingularAttribute<UserSession, String> currentUser;
	public static volatile SingularAttribute<UserSession, Date> dateCreated;
	public static volatile SingularAttribute<UserSession, String> id;
}
