/*
 * Static JPA metamodel for Item, used by Criteria queries to reference its fields with type
 * checks. folder is the only attribute typed as an entity, so it is the one path a query can join
 * through. planningFolder and team are plain String ids compared by value. version and deleted use
 * the boxed Integer and Boolean forms of the entity's primitive fields.
 */
package com.galroto.ctf.core.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA type metamodel base class for {@link com.galroto.ctf.core.model.Item}
 */
@StaticMetamodel(Item.class)
public abstract class Item_ {

	public static volatile SingularAttribute<Item, String> planningFolder;
	public static volatile SingularAttribute<Item, String> typeInternal;
	public static volatile SingularAttribute<Item, String> lastModifiedBy;
	public static volatile SingularAttribute<Item, String> team;
	public static volatile SingularAttribute<Item, String> title;
	public static volatile SingularAttribute<Item, Integer> version;
	public static volatile SingularAttribute<Item, Date> dateCreated;
	public static volatile SingularAttribute<Item, Date> dateLastModified;
	public static volatile SingularAttribute<Item, Boolean> deleted;
	public static volatile SingularAttribute<Item, Folder> folder;
	public static volatile SingularAttribute<Item, String> createdBy;
	public static volatile SingularAttribute<Item, String> name;
	public static volatile SingularAttribute<Item, String> id;

}
