/*
 * Declares the JPA static metamodel for PlanningFolderStatsSnapshots: one typed attribute handle
 * for each of the entity's 35 persistent fields. Criteria queries use these handles in place of
 * string attribute names. The persistence provider assigns the static fields when the persistence
 * unit starts, so they are null until then. The class is abstract and is never instantiated; only
 * its static fields matter.
 */
package com.galroto.ctf.planning.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PlanningFolderStatsSnapshots.class)
public abstract class PlanningFolderStatsSnapshots_ {

    /**
     * Primitive int attributes appear as Integer because generic type arguments must be reference
     * types, so root.get(actualPriority0) yields a Path<Integer>; volatile makes the provider's
     * assignment visible to other threads.
     */
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> actualPriority0;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> actualPriority1;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> storyPointsPriority1;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> storyPointsPriority0;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> remainingPriority1;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> storyPointsPriority3;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> remainingPriority0;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> storyPointsPriority2;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> estimatedPriority2;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> estimatedPriority3;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> estimatedPriority0;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, String> id;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> estimatedPriority1;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> remainingPriority3;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> storyPointsPriority5;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> remainingPriority2;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> storyPointsPriority4;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> estimatedPriority4;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> remainingPriority5;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> estimatedPriority5;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> remainingPriority4;
    /**
     * Date is Comparable, so this handle can feed greaterThan or between when selecting snapshots
     * within a date range.
     */
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Date> snapshotDate;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> openPriority0;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> openPriority1;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> openPriority4;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> openPriority5;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> openPriority2;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> openPriority3;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> actualPriority2;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> actualPriority3;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, String> planningFolderId;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> actualPriority4;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> actualPriority5;
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> closed;
    /**
     * Each field name must match the entity's attribute name exactly; their order here carries no
     * meaning.
     */
    public static volatile SingularAttribute<PlanningFolderStatsSnapshots, Integer> open;

}
