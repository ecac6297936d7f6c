/*
 * Declares the JPA static metamodel for Relationship, with one attribute for each persistent
 * field. The persistence provider fills these attributes when it starts, so criteria queries can
 * refer to fields with type checking instead of plain strings.
 */
package com.galroto.ctf.relationship.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(value=Relationship.class)
public abstract class Relationship_ {

	public static volatile SingularAttribute<Relationship, String> targetId;
	public static volatile SingularAttribute<Relationship, String> targetTitle;
	public static volatile SingularAttribute<Relationship, String> backDescription;
	public static volatile SingularAttribute<Relationship, String> targetTypeId;
	/**
	 * Declared as Integer and Boolean, the boxed forms of the entity's int version and boolean
	 * deleted fields.
	 */
	public static volatile SingularAttribute<Relationship, Integer> version;
	public static volatile SingularAttribute<Relationship, String> originTitle;
	public static volatile SingularAttribute<Relationship, String> originId;
	public static volatile SingularAttribute<Relationship, String> relationshipTypeName;
	public static volatile SingularAttribute<Relationship, Date> dateCreated;
	public static volatile SingularAttribute<Relationship, Date> dateLastModified;
	public static volatile SingularAttribute<Relationship, Boolean> deleted;
	/**
	 * Attribute names follow the entity's field names, which is why lastModifiedById and
	 * createdById appear here even though the entity's accessors are named LastModifiedBy and
	 * CreatedBy.
	 */
	public static volatile SingularAttribute<Relationship, String> lastModifiedById;
	public static volatile SingularAttribute<Relationship, String> forwardDescription;
	public static volatile SingularAttribute<Relationship, String> originTypeId;
	public static volatile SingularAttribute<Relationship, String> id;
	public static volatile SingularAttribute<Relationship, String> createdById;

}
