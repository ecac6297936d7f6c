/*
 * Static JPA metamodel for MonitoringSubscription. The provider fills these attributes when the
 * persistence unit starts, and each is null before that, so Criteria code can use them only after
 * initialization.
 */
package com.galroto.ctf.monitoring.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(MonitoringSubscription.class)
public abstract class MonitoringSubscription_ {

	public static volatile SingularAttribute<MonitoringSubscription, String> eventTargetType;
	/**
	 * Attribute names follow the Java fields, not the columns. That is why createdBy and
	 * lastModifiedBy appear here although the columns are created_by_id and last_modified_by_id.
	 */
	public static volatile SingularAttribute<MonitoringSubscription, String> lastModifiedBy;
	public static volatile SingularAttribute<MonitoringSubscription, String> userId;
	/**
	 * Primitive entity fields appear here in boxed form, as version, deleted and subscriptionType
	 * show with Integer and Boolean.
	 */
	public static volatile SingularAttribute<MonitoringSubscription, Integer> version;
	public static volatile SingularAttribute<MonitoringSubscription, Date> dateCreated;
	public static volatile SingularAttribute<MonitoringSubscription, Date> dateLastModified;
	public static volatile SingularAttribute<MonitoringSubscription, Boolean> deleted;
	public static volatile SingularAttribute<MonitoringSubscription, String> createdBy;
	public static volatile SingularAttribute<MonitoringSubscription, Integer> subscriptionType;
	public static volatile SingularAttribute<MonitoringSubscription, String> objectKey;
	public static volatile SingularAttribute<MonitoringSubscription, String> eventOperation;
	public static volatile SingularAttribute<MonitoringSubscription, String> id;
	public static volatile SingularAttribute<MonitoringSubscription, String> status;

}
