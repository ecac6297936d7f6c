/*
 * Declares the JPA static metamodel for TaskAlertPreference, with one typed attribute per
 * persistent field. The persistence provider fills these attributes at startup for type-checked
 * Criteria API queries.
 */
package com.galroto.ctf.task.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TaskAlertPreference.class)
public abstract class TaskAlertPreference_ {
    public static volatile SingularAttribute<TaskAlertPreference, Boolean> sendToRole;
    public static volatile SingularAttribute<TaskAlertPreference, Boolean> sendAlerts;
    public static volatile SingularAttribute<TaskAlertPreference, String> roleId;
    public static volatile SingularAttribute<TaskAlertPreference, String> userIds;
    public static volatile SingularAttribute<TaskAlertPreference, String> project;
    public static volatile SingularAttribute<TaskAlertPreference, Boolean> sendToUsers;
    public static volatile SingularAttribute<TaskAlertPreference, String> id;
    public static volatile SingularAttribute<TaskAlertPreference, Boolean> sendToCreator;
    /**
     * The primitive int and boolean fields appear as Integer and Boolean here because metamodel
     * attributes take object types.
     */
    public static volatile SingularAttribute<TaskAlertPreference, Integer> daysOverdue;

}
