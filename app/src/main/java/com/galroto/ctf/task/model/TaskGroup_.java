/*
 * Static JPA metamodel for TaskGroup; the persistence provider sets these attributes so Criteria
 * API queries can reference overdueTasks, id, status and statusRollup by type.
 */
package com.galroto.ctf.task.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TaskGroup.class)
public abstract class TaskGroup_ {
	public static volatile SingularAttribute<TaskGroup, Boolean> overdueTasks;
	public static volatile SingularAttribute<TaskGroup, String> id;
	public static volatile SingularAttribute<TaskGroup, String> statusRollup;
	public static volatile SingularAttribute<TaskGroup, String> status;
}
