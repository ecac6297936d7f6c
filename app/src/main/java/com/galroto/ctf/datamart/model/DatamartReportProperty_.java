/*
 * Static metamodel for DatamartReportProperty. The JPA provider fills its four string attributes
 * so that criteria queries can name them with type checking.
 */
package com.galroto.ctf.datamart.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DatamartReportProperty.class)
public abstract class DatamartReportProperty_ {
	public static volatile SingularAttribute<DatamartReportProperty, String> reportId;
	public static volatile SingularAttribute<DatamartReportProperty, String> id;
	public static volatile SingularAttribute<DatamartReportProperty, String> value;
	public static volatile SingularAttribute<DatamartReportProperty, String> key;
}
