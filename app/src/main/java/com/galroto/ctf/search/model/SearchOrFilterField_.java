/*
 * JPA static metamodel for SearchOrFilterField. The persistence provider fills these attributes
 * when the persistence unit starts, which lets Criteria queries name each mapped column with type
 * safety.
 */
package com.galroto.ctf.search.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SearchOrFilterField.class)
public abstract class SearchOrFilterField_ {

	/**
	 * These fields stay null until the provider populates them, so Criteria code that uses them
	 * must run after startup.
	 */
	public static volatile SingularAttribute<SearchOrFilterField, Date> dateValue;
	public static volatile SingularAttribute<SearchOrFilterField, String> stringValue;
	public static volatile SingularAttribute<SearchOrFilterField, String> name;
	public static volatile SingularAttribute<SearchOrFilterField, String> searchOrFilterId;
	public static volatile SingularAttribute<SearchOrFilterField, Boolean> booleanValue;
	public static volatile SingularAttribute<SearchOrFilterField, String> id;

}
