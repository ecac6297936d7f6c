/*
 * JPA static metamodel for Field. The persistence provider assigns each static attribute when the
 * persistence unit starts, and Criteria queries use these attributes instead of attribute names
 * written as strings. The fields stay null until the provider has initialised, so code that runs
 * before that point must not read them.
 */
package com.galroto.ctf.field.model;

import com.galroto.ctf.core.model.Folder;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Field.class)
public abstract class Field_ {

	public static volatile SingularAttribute<Field, Boolean> isRequired;
	public static volatile SingularAttribute<Field, String> helpText;
	public static volatile SingularAttribute<Field, String> lastModifiedBy;
	public static volatile SingularAttribute<Field, String> pattern;
	public static volatile SingularAttribute<Field, String> memberName;
	public static volatile SingularAttribute<Field, Integer> displayLines;
	public static volatile SingularAttribute<Field, Integer> displaySize;
	/**
	 * parentField is a plain String attribute rather than an association, so Criteria queries
	 * compare it by value instead of joining to another Field.
	 */
	public static volatile SingularAttribute<Field, String> parentField;
	public static volatile SingularAttribute<Field, Integer> version;
	public static volatile SingularAttribute<Field, String> displayType;
	public static volatile SingularAttribute<Field, Date> dateCreated;
	public static volatile SingularAttribute<Field, Date> dateLastModified;
	/**
	 * folder is typed as the Folder entity from the core model, so a Criteria path can join from a
	 * field to its folder.
	 */
	public static volatile SingularAttribute<Field, Folder> folder;
	public static volatile SingularAttribute<Field, Boolean> deleted;
	public static volatile SingularAttribute<Field, String> createdBy;
	public static volatile SingularAttribute<Field, String> defaultTextValue;
	public static volatile SingularAttribute<Field, String> valueType;
	public static volatile SingularAttribute<Field, String> name;
	public static volatile SingularAttribute<Field, String> userFilter;
	public static volatile SingularAttribute<Field, String> id;
	public static volatile SingularAttribute<Field, Boolean> isDisabled;
	public static volatile SingularAttribute<Field, Boolean> isHiddenOnCreate;

}
