/*
 * Static JPA metamodel for TrustedUser, which gives criteria queries typed references to id,
 * forumId and userId in place of string names.
 */
package com.galroto.ctf.discussion.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TrustedUser.class)
public abstract class TrustedUser_ {

	public static volatile SingularAttribute<TrustedUser, String> id;
	public static volatile SingularAttribute<TrustedUser, String> userId;
	public static volatile SingularAttribute<TrustedUser, String> forumId;

}
