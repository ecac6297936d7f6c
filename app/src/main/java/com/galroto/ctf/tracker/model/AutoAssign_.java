/*
 * Static JPA metamodel for AutoAssign, with one typed attribute per persistent field for Criteria
 * queries; the persistence provider assigns these fields when it starts, and until then they are
 * null.
 */
package com.galroto.ctf.tracker.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AutoAssign.class)
public abstract class AutoAssign_ {

    public static volatile SingularAttribute<AutoAssign, String> valueId;
    public static volatile SingularAttribute<AutoAssign, Tracker> tracker;
    public static volatile SingularAttribute<AutoAssign, String> id;
    public static volatile SingularAttribute<AutoAssign, String> autoAssignField;
    public static volatile SingularAttribute<AutoAssign, String> autoAssignUserId;

}
