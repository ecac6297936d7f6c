/*
 * JPA static metamodel for the ProjectMembershipRequest entity. The persistence provider assigns
 * each static attribute when the persistence unit starts, and Criteria queries use these
 * attributes to name entity fields with compile-time checked types.
 */
package com.galroto.ctf.core.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ProjectMembershipRequest.class)
public abstract class ProjectMembershipRequest_ {

	public static volatile SingularAttribute<ProjectMembershipRequest, String> requestComment;
	public static volatile SingularAttribute<ProjectMembershipRequest, Date> dateCreated;
	public static volatile SingularAttribute<ProjectMembershipRequest, Date> dateLastModified;
	public static volatile SingularAttribute<ProjectMembershipRequest, Boolean> deleted;
	public static volatile SingularAttribute<ProjectMembershipRequest, String> createdBy;
	public static volatile SingularAttribute<ProjectMembershipRequest, String> lastModifiedBy;
	/**
	 * project is typed as String, so a Criteria path on it compares an id value rather than
	 * joining a Project entity.
	 */
	public static volatile SingularAttribute<ProjectMembershipRequest, String> project;
	public static volatile SingularAttribute<ProjectMembershipRequest, String> id;
	public static volatile SingularAttribute<ProjectMembershipRequest, String> responseComment;
	public static volatile SingularAttribute<ProjectMembershipRequest, String> type;
	public static volatile SingularAttribute<ProjectMembershipRequest, Integer> version;
	/**
	 * status is a plain String, not an enum type, so Criteria predicates on it compare text
	 * values.
	 */
	public static volatile SingularAttribute<ProjectMembershipRequest, String> status;

}
