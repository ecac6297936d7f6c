/*
 * Static JPA metamodel for the PlanningFolder entity, giving criteria queries typed handles to the
 * single-valued attributes declared here; the provider assigns them at startup, and each name must
 * match the entity attribute.
 */
package com.galroto.ctf.planning.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PlanningFolder.class)
public abstract class PlanningFolder_ {

    public static volatile SingularAttribute<PlanningFolder, Integer> pointsCapacity;
    public static volatile SingularAttribute<PlanningFolder, Date> endDate;
    /**
     * Typed by the PlanningFolderType entity, so a criteria query can join or navigate through it,
     * for example to filter folders by PlanningFolderType_.name.
     */
    public static volatile SingularAttribute<PlanningFolder, PlanningFolderType> planningFolderType;
    public static volatile SingularAttribute<PlanningFolder, String> id;
    public static volatile SingularAttribute<PlanningFolder, String> trackerUnitId;
    public static volatile SingularAttribute<PlanningFolder, Date> startDate;
    public static volatile SingularAttribute<PlanningFolder, String> status;
    public static volatile SingularAttribute<PlanningFolder, Integer> capacity;
    public static volatile SingularAttribute<PlanningFolder, String> burndownViewMode;

}
