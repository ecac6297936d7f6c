/*
 * Static JPA metamodel for Forum. The persistence provider fills each static attribute at startup,
 * which lets criteria queries name Forum's fields with checked types instead of strings.
 */
package com.galroto.ctf.discussion.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Forum.class)
public abstract class Forum_ {

	/**
	 * The int and boolean fields appear as Integer and Boolean because SingularAttribute takes
	 * reference types. volatile makes the provider's one-time assignment visible to every thread.
	 */
	public static volatile SingularAttribute<Forum, Integer> emailPosting;
	public static volatile SingularAttribute<Forum, String> footer;
	public static volatile SingularAttribute<Forum, String> prefix;
	public static volatile SingularAttribute<Forum, String> forumType;
	public static volatile SingularAttribute<Forum, Boolean> listEnabled;
	/**
	 * Named after the field lastPostDate, not the accessor getLastPostedDate.
	 */
	public static volatile SingularAttribute<Forum, Date> lastPostDate;
	public static volatile SingularAttribute<Forum, String> lastPostUser;
	
	public static volatile SingularAttribute<Forum, Integer> webPosting;
	public static volatile SingularAttribute<Forum, String> captcha;
	public static volatile SingularAttribute<Forum, Integer> emailMonitoring;
	public static volatile SingularAttribute<Forum, String> replyTo;
	public static volatile SingularAttribute<Forum, Boolean> privateForum;
	public static volatile SingularAttribute<Forum, Integer> topicCount;
	public static volatile SingularAttribute<Forum, Integer> postCount;
	public static volatile SingularAttribute<Forum, String> id;
	public static volatile SingularAttribute<Forum, String> listName;
	public static volatile SingularAttribute<Forum, Integer> messageSize;

}
