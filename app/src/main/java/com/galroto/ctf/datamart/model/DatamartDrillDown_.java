/*
 * Static metamodel for DatamartDrillDown. The JPA provider populates its three string attributes
 * so that criteria queries are type-checked.
 */
package com.galroto.ctf.datamart.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DatamartDrillDown.class)
public abstract class DatamartDrillDown_ {
	public static volatile SingularAttribute<DatamartDrillDown, String> fromMetricId;
	public static volatile SingularAttribute<DatamartDrillDown, String> toReportId;
	public static volatile SingularAttribute<DatamartDrillDown, String> id;
}
