/*
 * Static metamodel for DatamartMetric, listing its attributes with their Java types as typed
 * constants for criteria queries. The JPA provider populates them, and they stay null until the
 * persistence unit is initialized.
 */
package com.galroto.ctf.datamart.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DatamartMetric.class)
public abstract class DatamartMetric_ {
	public static volatile SingularAttribute<DatamartMetric, String> reportId;
	public static volatile SingularAttribute<DatamartMetric, String> lastModifiedBy;
	public static volatile SingularAttribute<DatamartMetric, String> query;
	public static volatile SingularAttribute<DatamartMetric, String> datamartVersion;
	public static volatile SingularAttribute<DatamartMetric, String> description;
	public static volatile SingularAttribute<DatamartMetric, String> permission;
	public static volatile SingularAttribute<DatamartMetric, String> label;
	public static volatile SingularAttribute<DatamartMetric, Integer> version;
	/**
	 * The enabled and deleted flags are Boolean and the two date attributes use java.util.Date, so
	 * criteria comparisons on them take values of those types.
	 */
	public static volatile SingularAttribute<DatamartMetric, Boolean> enabled;
	public static volatile SingularAttribute<DatamartMetric, Date> dateCreated;
	public static volatile SingularAttribute<DatamartMetric, Date> dateLastModified;
	public static volatile SingularAttribute<DatamartMetric, Boolean> deleted;
	public static volatile SingularAttribute<DatamartMetric, String> createdBy;
	public static volatile SingularAttribute<DatamartMetric, String> id;
	public static volatile SingularAttribute<DatamartMetric, String> family;
}
