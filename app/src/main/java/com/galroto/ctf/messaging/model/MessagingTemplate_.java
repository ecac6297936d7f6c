/*
 * JPA static metamodel for MessagingTemplate, one typed attribute per persistent field, filled by
 * the provider at startup for Criteria queries. Its fields match those
 * MessagingTemplateRepositoryImpl sets in create: name and locale, used together by
 * findByNameAndLocale, template text, the canBeHidden flag and the audit columns.
 */
package com.galroto.ctf.messaging.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(MessagingTemplate.class)
public abstract class MessagingTemplate_ {
	public static volatile SingularAttribute<MessagingTemplate, String> description;
	public static volatile SingularAttribute<MessagingTemplate, String> locale;
	public static volatile SingularAttribute<MessagingTemplate, Integer> version;
	public static volatile SingularAttribute<MessagingTemplate, Date> dateCreated;
	public static volatile SingularAttribute<MessagingTemplate, Date> dateLastModified;
	public static volatile SingularAttribute<MessagingTemplate, String> bodyTemplate;
	/**
	 * Boxed Boolean; create sets the entity's deleted flag to false.
	 */
	public static volatile SingularAttribute<MessagingTemplate, Boolean> isDeleted;
	public static volatile SingularAttribute<MessagingTemplate, String> lastModifiedById;
	public static volatile SingularAttribute<MessagingTemplate, String> name;
	public static volatile SingularAttribute<MessagingTemplate, String> id;
	public static volatile SingularAttribute<MessagingTemplate, String> createdById;
	/**
	 * Filled from the canBeHidden argument of the repository's create.
	 */
	public static volatile SingularAttribute<MessagingTemplate, Boolean> canBeHidden;
	public static volatile SingularAttribute<MessagingTemplate, String> titleTemplate;
}
