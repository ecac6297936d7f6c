/*
 * Static JPA metamodel for ItemRank, filled in by the persistence provider so Criteria queries can
 * name its columns with type checks; rank is declared as Long, the boxed form of the entity's long
 * field.
 */
package com.galroto.ctf.core.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA type metamodel base class for {@link com.galroto.ctf.core.model.ItemRank}.
 */
@StaticMetamodel(ItemRank.class)
public abstract class ItemRank_ {

	public static volatile SingularAttribute<ItemRank, String> itemId;
	public static volatile SingularAttribute<ItemRank, String> planningFolderId;
	public static volatile SingularAttribute<ItemRank, String> assignedPlanningFolderId;
	public static volatile SingularAttribute<ItemRank, Long> rank;
	public static volatile SingularAttribute<ItemRank, String> id;
	public static volatile SingularAttribute<ItemRank, String> projectId;
}
