/*
 * Canonical JPA metamodel for JPAKanbanboardConfig, filled by the provider at startup and null
 * before that. Names follow the getters, so the collections appear in singular form as
 * kanbanboardBacklogConfig and kanbanboardStatusConfig. The status list is a ListAttribute and the
 * backlog links a SetAttribute, matching the getter types.
 */
package com.galroto.ctf.server.kanbanboard.jpa;

import java.util.Date;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPAKanbanboardConfig.class)
public abstract class JPAKanbanboardConfig_ {
    /**
     * Boolean here because metamodel attributes use the wrapper type of a primitive property.
     */
    public static volatile SingularAttribute<JPAKanbanboardConfig, Boolean> isDefault;
    public static volatile SingularAttribute<JPAKanbanboardConfig, Integer> surrogateId;
    public static volatile SingularAttribute<JPAKanbanboardConfig, Date> dateCreated;
    public static volatile SingularAttribute<JPAKanbanboardConfig, Date> dateLastModified;
    public static volatile SingularAttribute<JPAKanbanboardConfig, String> lastModifiedById;
    public static volatile SingularAttribute<JPAKanbanboardConfig, String> name;
    public static volatile ListAttribute<JPAKanbanboardConfig, JPAKanbanboardStatusConfig> kanbanboardStatusConfig;
    public static volatile SingularAttribute<JPAKanbanboardConfig, String> projectId;
    public static volatile SingularAttribute<JPAKanbanboardConfig, Integer> version;
    public static volatile SetAttribute<JPAKanbanboardConfig, JPAKanbanboardBacklogConfig> kanbanboardBacklogConfig;
    public static volatile SingularAttribute<JPAKanbanboardConfig, String> createdById;
}
