/*
 * Canonical JPA metamodel for JPAKanbanboardStatusMapping: the provider sets these static
 * attributes at startup for type-safe Criteria queries and leaves them null until then.
 */
package com.galroto.ctf.server.kanbanboard.jpa;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPAKanbanboardStatusMapping.class)
public abstract class JPAKanbanboardStatusMapping_ {
    public static volatile SingularAttribute<JPAKanbanboardStatusMapping, Integer> surrogateId;
    public static volatile SingularAttribute<JPAKanbanboardStatusMapping, String> trackerStatusId;
    public static volatile SingularAttribute<JPAKanbanboardStatusMapping, JPAKanbanboardStatusConfig> kanbanboardStatusConfig;
}
