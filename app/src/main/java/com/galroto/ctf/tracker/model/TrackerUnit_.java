/*
 * Static JPA metamodel for TrackerUnit, giving type-checked handles to its attributes for Criteria
 * queries; the persistence provider assigns each volatile field at startup, and until then each is
 * null. The declared types fix what Criteria expressions see: deleted is Boolean, multiplier,
 * version and displayPosition are Integer, and both dates are java.util.Date.
 */
package com.galroto.ctf.tracker.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TrackerUnit.class)
public abstract class TrackerUnit_ {

    public static volatile SingularAttribute<TrackerUnit, String> baseUnit;
    public static volatile SingularAttribute<TrackerUnit, Date> dateCreated;
    public static volatile SingularAttribute<TrackerUnit, Date> dateLastModified;
    public static volatile SingularAttribute<TrackerUnit, Boolean> deleted;
    public static volatile SingularAttribute<TrackerUnit, String> createdBy;
    public static volatile SingularAttribute<TrackerUnit, Integer> multiplier;
    public static volatile SingularAttribute<TrackerUnit, String> lastModifiedBy;
    public static volatile SingularAttribute<TrackerUnit, String> name;
    public static volatile SingularAttribute<TrackerUnit, String> id;
    public static volatile SingularAttribute<TrackerUnit, Integer> version;
    public static volatile SingularAttribute<TrackerUnit, String> projectId;
    public static volatile SingularAttribute<TrackerUnit, Integer> displayPosition;

}
