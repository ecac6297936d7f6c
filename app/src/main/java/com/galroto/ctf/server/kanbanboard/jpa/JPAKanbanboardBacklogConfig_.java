/*
 * Canonical JPA metamodel for JPAKanbanboardBacklogConfig: the provider assigns these static
 * attributes at startup for type-safe Criteria queries, and until then they are null.
 */
package com.galroto.ctf.server.kanbanboard.jpa;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPAKanbanboardBacklogConfig.class)
public abstract class JPAKanbanboardBacklogConfig_ {
    public static volatile SingularAttribute<JPAKanbanboardBacklogConfig, String> backlogTrackerId;
    public static volatile SingularAttribute<JPAKanbanboardBacklogConfig, Integer> surrogateId;
    public static volatile SingularAttribute<JPAKanbanboardBacklogConfig, JPAKanbanboardConfig> kanbanboardConfig;
}
