/*
 * Static JPA metamodel for JPATaskboardPreference, filled by the provider at startup. The two
 * collections are typed as SetAttribute and ListAttribute to match the Set and List getters, so
 * Criteria joins on them keep the element types JPATaskboardBacklogPreference and
 * JPATaskboardStatusPreference.
 */
package com.galroto.ctf.server.taskboard.jpa;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPATaskboardPreference.class)
public abstract class JPATaskboardPreference_ {

	public static volatile SingularAttribute<JPATaskboardPreference, Integer> surrogateId;
	public static volatile SingularAttribute<JPATaskboardPreference, String> taskTrackerId;
	public static volatile SingularAttribute<JPATaskboardPreference, String> taskEffortField;
	public static volatile SingularAttribute<JPATaskboardPreference, String> projectId;
	public static volatile SetAttribute<JPATaskboardPreference, JPATaskboardBacklogPreference> taskboardBacklogPreferences;
	public static volatile ListAttribute<JPATaskboardPreference, JPATaskboardStatusPreference> taskboardStatusPreferences;
}
