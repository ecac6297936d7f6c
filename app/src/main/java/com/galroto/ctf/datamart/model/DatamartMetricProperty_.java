/*
 * Static metamodel for DatamartMetricProperty. The JPA provider fills its four string attributes
 * so that criteria queries can refer to them with type checking.
 */
package com.galroto.ctf.datamart.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DatamartMetricProperty.class)
public abstract class DatamartMetricProperty_ {
	public static volatile SingularAttribute<DatamartMetricProperty, String> metricId;
	public static volatile SingularAttribute<DatamartMetricProperty, String> id;
	public static volatile SingularAttribute<DatamartMetricProperty, String> value;
	public static volatile SingularAttribute<DatamartMetricProperty, String> key;
}
