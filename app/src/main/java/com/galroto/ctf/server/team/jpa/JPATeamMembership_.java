/*
 * Static metamodel for the team membership entity. The JPA provider fills each field with an
 * attribute descriptor when the persistence unit starts, and Criteria queries use these
 * descriptors to name properties, checked against their Java types, in place of string names.
 */
package com.galroto.ctf.server.team.jpa;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static meta model of a JPATeamMembership class
 *
 */
@StaticMetamodel(JPATeamMembership.class)
public abstract class JPATeamMembership_ {
    public static volatile SingularAttribute<JPATeamMembership, Integer> createdBySurrogateId;
    public static volatile SingularAttribute<JPATeamMembership, Integer> surrogateId;
    public static volatile SingularAttribute<JPATeamMembership, Date> dateCreated;
    public static volatile SingularAttribute<JPATeamMembership, Date> dateLastModified;
    /**
     * Named after the getIsDeleted property, so the attribute is isDeleted and not deleted; each
     * wrapper type here matches the return type of its getter.
     */
    public static volatile SingularAttribute<JPATeamMembership, Boolean> isDeleted;
    public static volatile SingularAttribute<JPATeamMembership, Integer> lastModifiedBySurrogateId;
    public static volatile SingularAttribute<JPATeamMembership, Integer> userSurrogateId;
    public static volatile SingularAttribute<JPATeamMembership, Integer> teamSurrogateId;
    public static volatile SingularAttribute<JPATeamMembership, Integer> version;
}
