/*
 * JPA static metamodel for Transition, set by the provider at startup. field is typed as the Field
 * entity so queries can join through it, while fromValue and toValue are plain String IDs.
 */
package com.galroto.ctf.field.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Transition.class)
public abstract class Transition_ {

	public static volatile SingularAttribute<Transition, String> fromValue;
	public static volatile SingularAttribute<Transition, String> toValue;
	public static volatile SingularAttribute<Transition, Field> field;
	public static volatile SingularAttribute<Transition, String> id;

}
