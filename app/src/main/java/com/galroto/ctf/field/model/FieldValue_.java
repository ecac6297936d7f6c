/*
 * JPA static metamodel for FieldValue. The persistence provider fills these attributes when the
 * persistence unit starts, giving Criteria queries typed handles to each attribute.
 */
package com.galroto.ctf.field.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FieldValue.class)
public abstract class FieldValue_ {

	public static volatile SingularAttribute<FieldValue, Boolean> deleted;
	/**
	 * This attribute is typed as the Field entity, so a Criteria path through it can join to Field
	 * and reach the attributes in Field_.
	 */
	public static volatile SingularAttribute<FieldValue, Field> field;
	public static volatile SingularAttribute<FieldValue, Integer> displayOrder;
	public static volatile SingularAttribute<FieldValue, String> id;
	public static volatile SingularAttribute<FieldValue, String> valueClass;
	public static volatile SingularAttribute<FieldValue, String> value;
	public static volatile SingularAttribute<FieldValue, Boolean> isDefaultValue;

}
