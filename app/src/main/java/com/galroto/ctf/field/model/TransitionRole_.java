/*
 * JPA static metamodel for TransitionRole, filled by the provider at startup. Its three String
 * attributes let Criteria queries filter links by role or transition ID.
 */
package com.galroto.ctf.field.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TransitionRole.class)
public abstract class TransitionRole_ {

	public static volatile SingularAttribute<TransitionRole, String> roleId;
	public static volatile SingularAttribute<TransitionRole, String> id;
	public static volatile SingularAttribute<TransitionRole, String> transition;

}
