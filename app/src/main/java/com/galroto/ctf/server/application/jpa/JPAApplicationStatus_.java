/*
 * Typed JPA static metamodel for JPAApplicationStatus, used in Criteria API queries in place of
 * attribute-name strings. The provider assigns these static fields at startup, and the volatile
 * modifier makes those writes visible to every thread that later builds a query. If an entity
 * property is renamed, the matching field here must be renamed too, or lookups through it fail.
 */
package com.galroto.ctf.server.application.jpa;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPAApplicationStatus.class)
public abstract class JPAApplicationStatus_ {
    public static volatile SingularAttribute<JPAApplicationStatus, Integer> surrogateId;
    public static volatile SingularAttribute<JPAApplicationStatus, Boolean> isDeleted;
    public static volatile SingularAttribute<JPAApplicationStatus, String> id;
    public static volatile SingularAttribute<JPAApplicationStatus, String> title;
    public static volatile SingularAttribute<JPAApplicationStatus, String> description;
    public static volatile SingularAttribute<JPAApplicationStatus, String> projectId;
    public static volatile SingularAttribute<JPAApplicationStatus, Integer> version;
    public static volatile SingularAttribute<JPAApplicationStatus, Date> dateCreated;
    public static volatile SingularAttribute<JPAApplicationStatus, String> createdById;
    public static volatile SingularAttribute<JPAApplicationStatus, String> lastModifiedById;
    public static volatile SingularAttribute<JPAApplicationStatus, Date> dateLastModified;
}
