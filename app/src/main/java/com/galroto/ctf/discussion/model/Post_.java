/*
 * Static JPA metamodel for Post, filled by the provider at startup. replyToPost is typed Post, so
 * a criteria query can join a post to the post it replies to; the other attributes are strings.
 */
package com.galroto.ctf.discussion.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Post.class)
public abstract class Post_ {

	public static volatile SingularAttribute<Post, String> posterType;
	public static volatile SingularAttribute<Post, Post> replyToPost;
	public static volatile SingularAttribute<Post, String> messageId;
	public static volatile SingularAttribute<Post, String> id;
	public static volatile SingularAttribute<Post, String> replyPath;
	public static volatile SingularAttribute<Post, String> content;
	public static volatile SingularAttribute<Post, String> posterId;
	public static volatile SingularAttribute<Post, String> status;

}
