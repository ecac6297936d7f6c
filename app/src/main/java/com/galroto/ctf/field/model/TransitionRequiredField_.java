/*
 * JPA static metamodel for TransitionRequiredField, set by the persistence provider at startup.
 * All three attributes are Strings, so Criteria queries match by ID value rather than through
 * joins.
 */
package com.galroto.ctf.field.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TransitionRequiredField.class)
public abstract class TransitionRequiredField_ {

	public static volatile SingularAttribute<TransitionRequiredField, String> requiredField;
	public static volatile SingularAttribute<TransitionRequiredField, String> id;
	public static volatile SingularAttribute<TransitionRequiredField, String> transition;

}
