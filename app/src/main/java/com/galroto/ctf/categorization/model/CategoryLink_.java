/*
 * JPA static metamodel for CategoryLink, filled in by the persistence provider so that criteria
 * queries can refer to id and objId.
 */
package com.galroto.ctf.categorization.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CategoryLink.class)
public abstract class CategoryLink_ {

	public static volatile SingularAttribute<CategoryLink, String> objId;
	public static volatile SingularAttribute<CategoryLink, String> id;

}
