/*
 * JPA static metamodel for Role, populated by the persistence provider so criteria queries can
 * name Role's attributes without string literals. Collection attributes describe multi-valued
 * members of Role; singular ones cover its scalar columns and the roleDefaultUserClasses relation.
 */
package com.galroto.ctf.rbac.model;

import java.util.Date;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Role.class)
public abstract class Role_ { 

	/**
	 * CollectionAttribute marks a multi-valued member, which criteria code reaches through a join
	 * rather than as a plain attribute path.
	 */
	public static volatile CollectionAttribute<Role, OperationCluster> operationClusters;
	/**
	 * Declared as a SingularAttribute despite its plural name, so criteria code must treat it as
	 * one RoleDefaultUserClass value, not as a collection.
	 */
	public static volatile SingularAttribute<Role, RoleDefaultUserClass> roleDefaultUserClasses;
	public static volatile SingularAttribute<Role, String> description;
	public static volatile CollectionAttribute<Role, RoleUser> roleUsers;
	public static volatile SingularAttribute<Role, String> title;
	public static volatile SingularAttribute<Role, String> type;
	public static volatile SingularAttribute<Role, Integer> version;
	public static volatile SingularAttribute<Role, Date> dateCreated;
	public static volatile SingularAttribute<Role, Date> dateLastModified;
	public static volatile CollectionAttribute<Role, RoleOperation> roleOperations;
	public static volatile SingularAttribute<Role, Boolean> isDeleted;
	public static volatile SingularAttribute<Role, String> lastModifiedById;
	public static volatile SingularAttribute<Role, String> createdInProject;
	public static volatile SingularAttribute<Role, Boolean> blockRecurse;
	public static volatile SingularAttribute<Role, String> id;
	public static volatile SingularAttribute<Role, Boolean> requestable;
	public static volatile SingularAttribute<Role, String> quickRoleUserId;
	public static volatile SingularAttribute<Role, String> createdById;
	public static volatile SingularAttribute<Role, String> status;

}
