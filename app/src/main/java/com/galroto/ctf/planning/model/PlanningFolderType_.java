/*
 * Static JPA metamodel for PlanningFolderType, giving criteria queries typed handles to
 * surrogateId, name and label; the provider fills these fields at startup.
 */
package com.galroto.ctf.planning.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PlanningFolderType.class)
public abstract class PlanningFolderType_ {

    public static volatile SingularAttribute<PlanningFolderType, Integer> surrogateId;
    public static volatile SingularAttribute<PlanningFolderType, String> name;
    public static volatile SingularAttribute<PlanningFolderType, String> label;

}
