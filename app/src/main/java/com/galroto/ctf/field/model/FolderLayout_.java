/*
 * JPA static metamodel for FolderLayout, filled by the persistence provider at startup. Every
 * attribute holds a single value, and folderId and fieldId are Strings, so Criteria queries filter
 * layouts by matching ID values rather than through joins.
 */
package com.galroto.ctf.field.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FolderLayout.class)
public abstract class FolderLayout_ {

	public static volatile SingularAttribute<FolderLayout, String> fieldName;
	public static volatile SingularAttribute<FolderLayout, String> fieldLabel;
	public static volatile SingularAttribute<FolderLayout, Integer> displayOrder;
	public static volatile SingularAttribute<FolderLayout, String> id;
	public static volatile SingularAttribute<FolderLayout, String> fieldType;
	public static volatile SingularAttribute<FolderLayout, String> folderId;
	public static volatile SingularAttribute<FolderLayout, String> fieldId;

}
