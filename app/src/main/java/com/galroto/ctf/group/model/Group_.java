/*
 * JPA static metamodel for Group, giving typed references to its persistent attributes for
 * Criteria queries; the persistence provider fills these static fields when it starts.
 */
package com.galroto.ctf.group.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Group.class)
public abstract class Group_ {

	/**
	 * Creation and modification times are java.util.Date attributes, matching the single Date that
	 * GroupRepositoryImpl.create writes to both.
	 */
	public static volatile SingularAttribute<Group, Date> dateCreated;
	public static volatile SingularAttribute<Group, Date> dateLastModified;
	public static volatile SingularAttribute<Group, Boolean> isDeleted;
	public static volatile SingularAttribute<Group, String> lastModifiedById;
	public static volatile SingularAttribute<Group, String> fullName;
	public static volatile SingularAttribute<Group, String> description;
	public static volatile SingularAttribute<Group, String> id;
	public static volatile SingularAttribute<Group, Integer> version;
	public static volatile SingularAttribute<Group, String> createdById;

}
