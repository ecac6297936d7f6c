/*
 * Static JPA metamodel for Task, with one SingularAttribute per persistent field. The persistence
 * provider assigns these attributes so Criteria API queries can name Task fields with checked
 * types.
 */
package com.galroto.ctf.task.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Task.class)
public abstract class Task_ {
	public static volatile SingularAttribute<Task, Date> endDate;
	public static volatile SingularAttribute<Task, Date> estimationStart;
	public static volatile SingularAttribute<Task, String> description;
	public static volatile SingularAttribute<Task, String> planned;
	/**
	 * The int and boolean fields of Task show up boxed as Integer and Boolean, while the dates
	 * keep java.util.Date.
	 */
	public static volatile SingularAttribute<Task, Integer> priority;
	public static volatile SingularAttribute<Task, String> issues;
	public static volatile SingularAttribute<Task, Boolean> includeWeekends;
	public static volatile SingularAttribute<Task, String> accomplished;
	public static volatile SingularAttribute<Task, Integer> estimatedHours;
	public static volatile SingularAttribute<Task, String> id;
	public static volatile SingularAttribute<Task, Date> startDate;
	public static volatile SingularAttribute<Task, Integer> requiredHours;
	public static volatile SingularAttribute<Task, String> status;
}
