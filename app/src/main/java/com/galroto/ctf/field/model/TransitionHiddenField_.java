/*
 * JPA static metamodel for TransitionHiddenField, filled by the persistence provider at startup.
 * All three attributes are Strings, so Criteria queries match transitions and fields by ID value.
 */
package com.galroto.ctf.field.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TransitionHiddenField.class)
public abstract class TransitionHiddenField_ {

	public static volatile SingularAttribute<TransitionHiddenField, String> id;
	public static volatile SingularAttribute<TransitionHiddenField, String> transition;
	public static volatile SingularAttribute<TransitionHiddenField, String> hiddenField;

}
