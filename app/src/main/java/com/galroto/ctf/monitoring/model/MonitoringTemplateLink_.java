/*
 * Static JPA metamodel for MonitoringTemplateLink. It lists ten attributes with their Java types
 * for use in Criteria queries once the provider has filled them at startup.
 */
package com.galroto.ctf.monitoring.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(MonitoringTemplateLink.class)
public abstract class MonitoringTemplateLink_ {

	public static volatile SingularAttribute<MonitoringTemplateLink, Date> dateCreated;
	public static volatile SingularAttribute<MonitoringTemplateLink, Date> dateLastModified;
	public static volatile SingularAttribute<MonitoringTemplateLink, Boolean> deleted;
	/**
	 * eventCategory and templateId are the two attributes not found in the subscription
	 * metamodels. Like all the others, they are null until the persistence unit initializes.
	 */
	public static volatile SingularAttribute<MonitoringTemplateLink, String> eventCategory;
	public static volatile SingularAttribute<MonitoringTemplateLink, String> createdBy;
	public static volatile SingularAttribute<MonitoringTemplateLink, String> lastModifiedBy;
	public static volatile SingularAttribute<MonitoringTemplateLink, String> eventOperation;
	public static volatile SingularAttribute<MonitoringTemplateLink, String> id;
	public static volatile SingularAttribute<MonitoringTemplateLink, String> templateId;
	public static volatile SingularAttribute<MonitoringTemplateLink, Integer> version;

}
