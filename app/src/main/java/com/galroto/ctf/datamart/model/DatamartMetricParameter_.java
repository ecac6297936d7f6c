/*
 * Static metamodel for DatamartMetricParameter. Its three string attributes are populated by the
 * JPA provider for use in type-checked criteria queries.
 */
package com.galroto.ctf.datamart.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DatamartMetricParameter.class)
public abstract class DatamartMetricParameter_ {
	public static volatile SingularAttribute<DatamartMetricParameter, String> metricId;
	public static volatile SingularAttribute<DatamartMetricParameter, String> name;
	public static volatile SingularAttribute<DatamartMetricParameter, String> id;
}
