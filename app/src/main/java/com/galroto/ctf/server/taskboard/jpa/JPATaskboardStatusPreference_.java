/*
 * Static JPA metamodel for JPATaskboardStatusPreference. The provider sets these attributes when
 * the persistence unit starts, and Criteria queries use them instead of attribute name strings.
 */
package com.galroto.ctf.server.taskboard.jpa;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPATaskboardStatusPreference.class)
public abstract class JPATaskboardStatusPreference_ {
	public static volatile SingularAttribute<JPATaskboardStatusPreference, Integer> surrogateId;
	public static volatile SingularAttribute<JPATaskboardStatusPreference, JPATaskboardPreference> taskboardPreference;
	public static volatile SingularAttribute<JPATaskboardStatusPreference, String> taskStatus;
}
