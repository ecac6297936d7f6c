/*
 * JPA static metamodel for the AppConfiguration entity. Each static field is a typed reference to
 * one persistent attribute, which the persistence provider assigns at startup, so criteria queries
 * can name columns with compile-time checked types rather than string literals.
 */
package com.galroto.ctf.configuration.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(value = AppConfiguration.class)
public abstract class AppConfiguration_ {

	/**
	 * Volatile so that the provider's assignment during startup is visible to every thread that
	 * later builds queries; the Integer type must match the entity's id field.
	 */
	public static volatile SingularAttribute<AppConfiguration, Integer> surrogateId;
	public static volatile SingularAttribute<AppConfiguration, Date> dateCreated;
	public static volatile SingularAttribute<AppConfiguration, Date> dateLastModified;
	public static volatile SingularAttribute<AppConfiguration, String> application;
	public static volatile SingularAttribute<AppConfiguration, String> createdBy;
	public static volatile SingularAttribute<AppConfiguration, String> lastModifiedBy;
	public static volatile SingularAttribute<AppConfiguration, String> name;
	public static volatile SingularAttribute<AppConfiguration, String> projectId;
	public static volatile SingularAttribute<AppConfiguration, String> value;

}
