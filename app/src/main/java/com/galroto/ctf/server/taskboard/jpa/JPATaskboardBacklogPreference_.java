/*
 * Static JPA metamodel for JPATaskboardBacklogPreference. The provider fills these static
 * attributes when the persistence unit starts, so they are null before then, and Criteria queries
 * use them to name attributes type-safely.
 */
package com.galroto.ctf.server.taskboard.jpa;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPATaskboardBacklogPreference.class)
public abstract class JPATaskboardBacklogPreference_ {
	public static volatile SingularAttribute<JPATaskboardBacklogPreference, String> backlogTrackerId;
	public static volatile SingularAttribute<JPATaskboardBacklogPreference, Integer> surrogateId;
	public static volatile SingularAttribute<JPATaskboardBacklogPreference, JPATaskboardPreference> taskboardPreference;
	public static volatile SingularAttribute<JPATaskboardBacklogPreference, String> backlogSizeField;
}
