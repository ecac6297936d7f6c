/*
 * Static JPA metamodel for GuestMonitoringSubscription. The provider fills these attributes at
 * startup so that Criteria queries can name entity fields through typed constants rather than
 * strings.
 */
package com.galroto.ctf.monitoring.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(GuestMonitoringSubscription.class)
public abstract class GuestMonitoringSubscription_ {

	public static volatile SingularAttribute<GuestMonitoringSubscription, Date> dateCreated;
	public static volatile SingularAttribute<GuestMonitoringSubscription, String> eventTargetType;
	public static volatile SingularAttribute<GuestMonitoringSubscription, Integer> subscriptionType;
	public static volatile SingularAttribute<GuestMonitoringSubscription, String> objectKey;
	public static volatile SingularAttribute<GuestMonitoringSubscription, String> eventOperation;
	public static volatile SingularAttribute<GuestMonitoringSubscription, String> id;
	public static volatile SingularAttribute<GuestMonitoringSubscription, String> createdById;
	/**
	 * email is the attribute with no counterpart in the group metamodel. Like the others, it stays
	 * null until the persistence unit is initialized.
	 */
	public static volatile SingularAttribute<GuestMonitoringSubscription, String> email;
	public static volatile SingularAttribute<GuestMonitoringSubscription, String> status;

}
