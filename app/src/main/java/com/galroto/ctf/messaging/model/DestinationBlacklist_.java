/*
 * JPA static metamodel for DestinationBlacklist: each static attribute names one persistent field
 * with its Java type, for type-checked Criteria queries. The provider fills these fields when the
 * persistence unit starts, so they are null before then.
 */
package com.galroto.ctf.messaging.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DestinationBlacklist.class)
public abstract class DestinationBlacklist_ {
    public static volatile SingularAttribute<DestinationBlacklist, String> transportName;
    public static volatile SingularAttribute<DestinationBlacklist, Date> dateCreated;
    public static volatile SingularAttribute<DestinationBlacklist, Date> dateLastModified;
    /**
     * Typed as boxed Boolean and named after the field isDeleted, not after the getDeleted
     * accessor.
     */
    public static volatile SingularAttribute<DestinationBlacklist, Boolean> isDeleted;
    public static volatile SingularAttribute<DestinationBlacklist, String> lastModifiedById;
    public static volatile SingularAttribute<DestinationBlacklist, String> destination;
    public static volatile SingularAttribute<DestinationBlacklist, String> id;
    /**
     * Integer is the boxed form of the entity's int version.
     */
    public static volatile SingularAttribute<DestinationBlacklist, Integer> version;
    public static volatile SingularAttribute<DestinationBlacklist, String> createdById;
}
