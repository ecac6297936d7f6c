/*
 * Static JPA metamodel for Tracker: each volatile field is a typed handle to one persistent
 * attribute, assigned by the persistence provider at startup for use in Criteria queries. The
 * entity's primitive boolean flags appear here boxed as Boolean, and id and trackerUnitId are
 * Strings.
 */
package com.galroto.ctf.tracker.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Tracker.class)
public abstract class Tracker_ {

    public static volatile SingularAttribute<Tracker, Boolean> planningToolEnabled;
    public static volatile SingularAttribute<Tracker, Boolean> pointsDisabled;
    public static volatile SingularAttribute<Tracker, String> planningToolField;
    public static volatile SingularAttribute<Tracker, Boolean> estimatedEffortDisabled;
    public static volatile SingularAttribute<Tracker, String> icon;
    public static volatile SingularAttribute<Tracker, Boolean> autosumForeignChildren;
    public static volatile SingularAttribute<Tracker, String> id;
    public static volatile SingularAttribute<Tracker, String> trackerUnitId;
    public static volatile SingularAttribute<Tracker, Boolean> actualEffortDisabled;
    public static volatile SingularAttribute<Tracker, Boolean> remainingEffortDisabled;
    public static volatile SingularAttribute<Tracker, String> autoAssignField;

}
