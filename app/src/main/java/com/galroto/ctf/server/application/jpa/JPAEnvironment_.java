/*
 * Static metamodel for the JPAEnvironment entity, giving Criteria API queries typed references
 * that the persistence provider assigns when the persistence unit starts.
 */
package com.galroto.ctf.server.application.jpa;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPAEnvironment.class)
public abstract class JPAEnvironment_ {
	/**
	 * Names the same attribute that JPAEnvironmentType's isEnvironmentTypeHasRelation query counts
	 * on, tying an environment to its type's envrTypeId. Renaming it on the entity breaks that
	 * query as well as this reference.
	 */
	public static volatile SingularAttribute<JPAEnvironment, String> envrTypeId;
	public static volatile SingularAttribute<JPAEnvironment, String> lastModifiedById;
	public static volatile SingularAttribute<JPAEnvironment, Integer> surrogateId;
	public static volatile SingularAttribute<JPAEnvironment, Integer> displayOrder;
	public static volatile SingularAttribute<JPAEnvironment, String> environmentId;
	public static volatile SingularAttribute<JPAEnvironment, String> projectId;
	public static volatile SingularAttribute<JPAEnvironment, Boolean> isDeleted;
	public static volatile SingularAttribute<JPAEnvironment, String> description;
	public static volatile SingularAttribute<JPAEnvironment, Integer> version;
	public static volatile SingularAttribute<JPAEnvironment, Date> dateCreated;
	public static volatile SingularAttribute<JPAEnvironment, String> title;
	public static volatile SingularAttribute<JPAEnvironment, String> createdById;
	public static volatile SingularAttribute<JPAEnvironment, Date> dateLastModified;
}
