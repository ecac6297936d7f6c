/*
 * Static JPA metamodel for TaskAppFolder, giving Criteria API queries typed references to its id
 * and statusRollup attributes.
 */
package com.galroto.ctf.task.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TaskAppFolder.class)
public abstract class TaskAppFolder_ {
	public static volatile SingularAttribute<TaskAppFolder, String> id;
	public static volatile SingularAttribute<TaskAppFolder, String> statusRollup;
}
