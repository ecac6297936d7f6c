/*
 * Static JPA metamodel for Moderator, which lets criteria queries filter on forumId and userId
 * with typed attributes.
 */
package com.galroto.ctf.discussion.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Moderator.class)
public abstract class Moderator_ {

	public static volatile SingularAttribute<Moderator, String> id;
	public static volatile SingularAttribute<Moderator, String> userId;
	public static volatile SingularAttribute<Moderator, String> forumId;

}
