/*
 * Metamodel for IntegratedAppCategory: the provider assigns its id and category handles at startup
 * so Criteria queries can reference them with type checking.
 */
package com.galroto.ctf.pluggable.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(IntegratedAppCategory.class)
public abstract class IntegratedAppCategory_ {

	public static volatile SingularAttribute<IntegratedAppCategory, String> id;
	public static volatile SingularAttribute<IntegratedAppCategory, String> category;
}
