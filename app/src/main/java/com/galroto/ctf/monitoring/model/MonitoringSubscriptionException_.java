/*
 * Static JPA metamodel for MonitoringSubscriptionException. The provider fills its six string
 * attributes at startup, and Criteria queries use them to name entity fields with checked types.
 */
package com.galroto.ctf.monitoring.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(MonitoringSubscriptionException.class)
public abstract class MonitoringSubscriptionException_ {

	public static volatile SingularAttribute<MonitoringSubscriptionException, String> objectKey;
	public static volatile SingularAttribute<MonitoringSubscriptionException, String> groupId;
	public static volatile SingularAttribute<MonitoringSubscriptionException, String> eventOperation;
	public static volatile SingularAttribute<MonitoringSubscriptionException, String> id;
	public static volatile SingularAttribute<MonitoringSubscriptionException, String> userId;
	/**
	 * folderId mirrors the entity field that the folder-id delete queries filter on.
	 */
	public static volatile SingularAttribute<MonitoringSubscriptionException, String> folderId;

}
