/*
 * Typed JPA metamodel for the JPAUser entity, used to build Criteria API queries on user
 * attributes without string names. The persistence provider sets each public static volatile field
 * when the persistence unit starts. Until then every field is null, so code that reads them
 * earlier, such as a static initializer, gets null. The field types must match the mapped JPAUser
 * fields, or Criteria paths built from them will not type-check.
 */
package com.galroto.ctf.server.user.jpa;

import java.util.Date;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPAUser.class)
public abstract class JPAUser_ {

	public static volatile SingularAttribute<JPAUser, Boolean> eulaAccepted;
	public static volatile SingularAttribute<JPAUser, String> companyName;
	public static volatile SingularAttribute<JPAUser, String> locale;
	public static volatile SingularAttribute<JPAUser, Boolean> superUser;
	/**
	 * Declared as a ListAttribute of String, so a join or path through it yields plain String
	 * values, not entities.
	 */
	public static volatile ListAttribute<JPAUser, String> userLicenseList;
	public static volatile SingularAttribute<JPAUser, String> password;
	public static volatile SingularAttribute<JPAUser, Date> dateLastModified;
	public static volatile SingularAttribute<JPAUser, Date> dateCreated;
	public static volatile SingularAttribute<JPAUser, Boolean> restrictedUser;
	public static volatile SingularAttribute<JPAUser, String> lastModifiedById;
	public static volatile SingularAttribute<JPAUser, String> id;
	public static volatile SingularAttribute<JPAUser, String> email;
	public static volatile SingularAttribute<JPAUser, String> createdById;
	/**
	 * An Integer surrogate key exists beside the String id, so queries must pick the attribute
	 * that matches the column they mean.
	 */
	public static volatile SingularAttribute<JPAUser, Integer> surrogateId;
	public static volatile SingularAttribute<JPAUser, Boolean> specialUser;
	/**
	 * A SetAttribute of JPAUserLicense, so a Criteria join through it reaches license entities;
	 * unlike userLicenseList, it has no order and holds no duplicates.
	 */
	public static volatile SetAttribute<JPAUser, JPAUserLicense> userLicenses;
	public static volatile SingularAttribute<JPAUser, String> alternateEmail1;
	public static volatile SingularAttribute<JPAUser, String> fullName;
	public static volatile SingularAttribute<JPAUser, String> timeZone;
	public static volatile SingularAttribute<JPAUser, Integer> version;
	public static volatile SingularAttribute<JPAUser, String> profileFileId;
	public static volatile SingularAttribute<JPAUser, String> alternateEmail3;
	public static volatile SingularAttribute<JPAUser, String> alternateEmail2;
	public static volatile SingularAttribute<JPAUser, String> detail;
	public static volatile SingularAttribute<JPAUser, Date> lastPasswordChange;
	public static volatile SingularAttribute<JPAUser, String> activationCode;
	public static volatile SingularAttribute<JPAUser, String> username;
	public static volatile SingularAttribute<JPAUser, String> status;
	public static volatile SingularAttribute<JPAUser, String> emailVerificationCode;

}
