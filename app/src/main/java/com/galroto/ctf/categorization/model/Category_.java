/*
 * JPA static metamodel for Category, filled in by the persistence provider so that criteria
 * queries can refer to id.
 */
package com.galroto.ctf.categorization.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Category.class)
public abstract class Category_ {

	public static volatile SingularAttribute<Category, String> id;

}
