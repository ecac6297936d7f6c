/*
 * JPA static metamodel for SearchOrFilter, filled by the persistence provider at startup so
 * Criteria queries can refer to the id, name, type, owner and folder attributes with type safety.
 */
package com.galroto.ctf.search.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SearchOrFilter.class)
public abstract class SearchOrFilter_ {

	public static volatile SingularAttribute<SearchOrFilter, String> name;
	public static volatile SingularAttribute<SearchOrFilter, String> id;
	public static volatile SingularAttribute<SearchOrFilter, String> type;
	public static volatile SingularAttribute<SearchOrFilter, String> userId;
	public static volatile SingularAttribute<SearchOrFilter, String> folderId;

}
