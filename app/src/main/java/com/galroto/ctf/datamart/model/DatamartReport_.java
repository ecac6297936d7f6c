/*
 * Static metamodel for DatamartReport, exposing its attributes as typed constants for criteria
 * queries. The JPA provider populates them, and they remain null until the persistence unit is
 * initialized.
 */
package com.galroto.ctf.datamart.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DatamartReport.class)
public abstract class DatamartReport_ {
	public static volatile SingularAttribute<DatamartReport, Date> dateCreated;
	public static volatile SingularAttribute<DatamartReport, Date> dateLastModified;
	/**
	 * deleted is the flag that the drill-down query findByMetricId tests against FALSE through its
	 * report join.
	 */
	public static volatile SingularAttribute<DatamartReport, Boolean> deleted;
	public static volatile SingularAttribute<DatamartReport, String> timeScale;
	public static volatile SingularAttribute<DatamartReport, String> createdBy;
	public static volatile SingularAttribute<DatamartReport, String> lastModifiedBy;
	public static volatile SingularAttribute<DatamartReport, String> description;
	public static volatile SingularAttribute<DatamartReport, String> id;
	public static volatile SingularAttribute<DatamartReport, String> label;
	public static volatile SingularAttribute<DatamartReport, Integer> version;
	public static volatile SingularAttribute<DatamartReport, String> chartUrl;
	public static volatile SingularAttribute<DatamartReport, String> objectType;
}
