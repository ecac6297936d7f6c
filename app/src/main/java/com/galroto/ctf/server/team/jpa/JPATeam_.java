/*
 * Static metamodel for the team entity, filled by the JPA provider at startup and used to refer to
 * team attributes in Criteria queries.
 */
package com.galroto.ctf.server.team.jpa;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static meta model of a JPATeam class
 *
 */
@StaticMetamodel(JPATeam.class)
public abstract class JPATeam_ {
    public static volatile SingularAttribute<JPATeam, Integer> teamOwnerSurrogateId;
    /**
     * Keys such as id, parentTeamId, createdById, lastModifiedById and projectId are typed as
     * String, while surrogateId and teamOwnerSurrogateId are Integer, so each Criteria comparison
     * needs a value of the matching type.
     */
    public static volatile SingularAttribute<JPATeam, String> parentTeamId;
    public static volatile SingularAttribute<JPATeam, String> createdById;
    /**
     * Surrogate id
     */
    public static volatile SingularAttribute<JPATeam, Integer> surrogateId;
    public static volatile SingularAttribute<JPATeam, String> id;
    public static volatile SingularAttribute<JPATeam, Integer> version;
    public static volatile SingularAttribute<JPATeam, String> title;
    public static volatile SingularAttribute<JPATeam, String> description;
    public static volatile SingularAttribute<JPATeam, String> profileFileId;
    public static volatile SingularAttribute<JPATeam, Date> dateCreated;
    public static volatile SingularAttribute<JPATeam, Date> dateLastModified;
    public static volatile SingularAttribute<JPATeam, Boolean> isDeleted;
    public static volatile SingularAttribute<JPATeam, String> lastModifiedById;
    public static volatile SingularAttribute<JPATeam, String> projectId;
}
