/*
 * Static JPA metamodel for Topic. lastPost is typed Post, so criteria queries can join from a
 * topic to that post.
 */
package com.galroto.ctf.discussion.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Topic.class)
public abstract class Topic_ {

	public static volatile SingularAttribute<Topic, Post> lastPost;
	public static volatile SingularAttribute<Topic, String> id;
	public static volatile SingularAttribute<Topic, Integer> viewCount;
	

}
