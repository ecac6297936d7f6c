/*
 * Canonical JPA metamodel for JPAKanbanboardStatusConfig, assigned by the provider when the
 * persistence unit starts and null before. The primitive int and boolean properties appear with
 * wrapper types. The mapping set is named kanbanboardStatusMapping after its getter.
 */
package com.galroto.ctf.server.kanbanboard.jpa;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPAKanbanboardStatusConfig.class)
public abstract class JPAKanbanboardStatusConfig_ {
    public static volatile SingularAttribute<JPAKanbanboardStatusConfig, Integer> countWipMax;
    public static volatile SingularAttribute<JPAKanbanboardStatusConfig, Integer> surrogateId;
    public static volatile SingularAttribute<JPAKanbanboardStatusConfig, Boolean> isCountWip;
    public static volatile SingularAttribute<JPAKanbanboardStatusConfig, Integer> countWipMin;
    public static volatile SingularAttribute<JPAKanbanboardStatusConfig, String> name;
    public static volatile SingularAttribute<JPAKanbanboardStatusConfig, String> description;
    public static volatile SetAttribute<JPAKanbanboardStatusConfig, JPAKanbanboardStatusMapping> kanbanboardStatusMapping;
    /**
     * Lets a Criteria query join from a column to its owning board.
     */
    public static volatile SingularAttribute<JPAKanbanboardStatusConfig, JPAKanbanboardConfig> kanbanboardConfig;
}
