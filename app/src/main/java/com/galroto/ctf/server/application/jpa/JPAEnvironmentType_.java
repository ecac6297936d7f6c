/*
 * Typed attribute references for the JPAEnvironmentType entity, filled in by the persistence
 * provider at startup and used by Criteria API queries. The entity puts @Id on its getter, so
 * access is by property and each field name here follows a getter; for example, getIsDeleted gives
 * isDeleted. All thirteen mapped properties appear.
 */
package com.galroto.ctf.server.application.jpa;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPAEnvironmentType.class)
public abstract class JPAEnvironmentType_ {
	public static volatile SingularAttribute<JPAEnvironmentType, String> envrTypeName;
	public static volatile SingularAttribute<JPAEnvironmentType, String> iconFileId;
	public static volatile SingularAttribute<JPAEnvironmentType, String> lastModifiedById;
	public static volatile SingularAttribute<JPAEnvironmentType, Integer> surrogateId;
	public static volatile SingularAttribute<JPAEnvironmentType, Integer> displayOrder;
	/**
	 * Refers to the derived string that the entity's setSurrogateId writes, such as envrType5 for
	 * surrogate id 5.
	 */
	public static volatile SingularAttribute<JPAEnvironmentType, String> envrTypeId;
	public static volatile SingularAttribute<JPAEnvironmentType, String> projectId;
	public static volatile SingularAttribute<JPAEnvironmentType, Boolean> isDeleted;
	public static volatile SingularAttribute<JPAEnvironmentType, Integer> version;
	public static volatile SingularAttribute<JPAEnvironmentType, Date> dateCreated;
	public static volatile SingularAttribute<JPAEnvironmentType, String> createdById;
	public static volatile SingularAttribute<JPAEnvironmentType, Date> dateLastModified;
	public static volatile SingularAttribute<JPAEnvironmentType, String> envrTypeClass;
}
