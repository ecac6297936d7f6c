/*
 * Static JPA metamodel for GroupMonitoringSubscription. The provider fills each attribute when the
 * persistence unit starts, and Criteria queries use these attributes to name entity fields with
 * checked types instead of strings. Every field is null before that initialization.
 */
package com.galroto.ctf.monitoring.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(GroupMonitoringSubscription.class)
public abstract class GroupMonitoringSubscription_ {

	/**
	 * Each attribute's name and type must match the entity field it describes. For example,
	 * isDeleted is Boolean here because the entity field is a boxed Boolean.
	 */
	public static volatile SingularAttribute<GroupMonitoringSubscription, String> eventTargetType;
	public static volatile SingularAttribute<GroupMonitoringSubscription, String> groupId;
	public static volatile SingularAttribute<GroupMonitoringSubscription, Integer> version;
	public static volatile SingularAttribute<GroupMonitoringSubscription, Date> dateCreated;
	public static volatile SingularAttribute<GroupMonitoringSubscription, Date> dateLastModified;
	public static volatile SingularAttribute<GroupMonitoringSubscription, Boolean> isDeleted;
	public static volatile SingularAttribute<GroupMonitoringSubscription, Integer> subscriptionType;
	public static volatile SingularAttribute<GroupMonitoringSubscription, String> lastModifiedById;
	public static volatile SingularAttribute<GroupMonitoringSubscription, String> objectKey;
	public static volatile SingularAttribute<GroupMonitoringSubscription, String> eventOperation;
	public static volatile SingularAttribute<GroupMonitoringSubscription, String> id;
	public static volatile SingularAttribute<GroupMonitoringSubscription, String> createdById;
	public static volatile SingularAttribute<GroupMonitoringSubscription, String> status;

}
