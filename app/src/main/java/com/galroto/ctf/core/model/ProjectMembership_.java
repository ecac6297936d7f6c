/*
 * JPA static metamodel for ProjectMembership. member and project are String attributes, so
 * Criteria queries match memberships by id values without any joins.
 */
package com.galroto.ctf.core.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ProjectMembership.class)
public abstract class ProjectMembership_ {

	public static volatile SingularAttribute<ProjectMembership, String> member;
	public static volatile SingularAttribute<ProjectMembership, String> project;
	public static volatile SingularAttribute<ProjectMembership, String> id;

}
