/*
 * JPA static metamodel for DatamartDrillDownProperty. The persistence provider fills these static
 * attributes so that criteria queries can name its four string fields with type checking.
 */
package com.galroto.ctf.datamart.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DatamartDrillDownProperty.class)
public abstract class DatamartDrillDownProperty_ {
	public static volatile SingularAttribute<DatamartDrillDownProperty, String> drillDownId;
	public static volatile SingularAttribute<DatamartDrillDownProperty, String> id;
	public static volatile SingularAttribute<DatamartDrillDownProperty, String> value;
	public static volatile SingularAttribute<DatamartDrillDownProperty, String> key;
}
