/*
 * Typed JPA metamodel for the JPAUserVault entity; the persistence provider fills these static
 * fields at startup, and they stay null before that.
 */
package com.galroto.ctf.server.uservault.jpa;

import com.galroto.ctf.server.user.jpa.JPAUser;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPAUserVault.class)
public abstract class JPAUserVault_ {

	public static volatile SingularAttribute<JPAUserVault, Integer> surrogateId;
	public static volatile SingularAttribute<JPAUserVault, Date> dateCreated;
	public static volatile SingularAttribute<JPAUserVault, Date> dateLastModified;
	public static volatile SingularAttribute<JPAUserVault, String> id;
	/**
	 * Typed with JPAUser, so a Criteria join through user continues into the JPAUser_ attributes.
	 */
	public static volatile SingularAttribute<JPAUserVault, JPAUser> user;
	public static volatile SingularAttribute<JPAUserVault, String> projectId;
	public static volatile SingularAttribute<JPAUserVault, String> value;
	public static volatile SingularAttribute<JPAUserVault, Integer> version;

}
