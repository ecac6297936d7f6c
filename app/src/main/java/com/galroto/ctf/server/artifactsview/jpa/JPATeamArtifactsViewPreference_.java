/*
 * Criteria API metamodel for JPATeamArtifactsViewPreference, assigned by the persistence provider
 * at startup. It lists the entity's nine mapped properties; getJPAId is @Transient and so has
 * none. The boolean properties take the names shared and defaultPreference, derived from their
 * is-getters.
 */
package com.galroto.ctf.server.artifactsview.jpa;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPATeamArtifactsViewPreference.class)
public abstract class JPATeamArtifactsViewPreference_ {
	public static volatile SingularAttribute<JPATeamArtifactsViewPreference, String> name;
	public static volatile SingularAttribute<JPATeamArtifactsViewPreference, String> sortColumns;
	/**
	 * Integer reference to the owning user id that the entity's named queries filter on.
	 */
	public static volatile SingularAttribute<JPATeamArtifactsViewPreference, Integer> userSurrogateId;
	public static volatile SingularAttribute<JPATeamArtifactsViewPreference, String> visibleColumns;
	public static volatile SingularAttribute<JPATeamArtifactsViewPreference, Boolean> shared;
	public static volatile SingularAttribute<JPATeamArtifactsViewPreference, Integer> surrogateId;
	public static volatile SingularAttribute<JPATeamArtifactsViewPreference, Boolean> defaultPreference;
	public static volatile SingularAttribute<JPATeamArtifactsViewPreference, String> sortOrders;
	public static volatile SingularAttribute<JPATeamArtifactsViewPreference, String> projectId;
}
