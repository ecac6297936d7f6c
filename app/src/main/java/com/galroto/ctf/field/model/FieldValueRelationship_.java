/*
 * JPA static metamodel for FieldValueRelationship. The persistence provider fills these static
 * attributes at startup so that Criteria queries can refer to its three String columns with type
 * checking.
 */
package com.galroto.ctf.field.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FieldValueRelationship.class)
public abstract class FieldValueRelationship_ {

	public static volatile SingularAttribute<FieldValueRelationship, String> childFieldValue;
	public static volatile SingularAttribute<FieldValueRelationship, String> id;
	public static volatile SingularAttribute<FieldValueRelationship, String> parentFieldValue;

}
