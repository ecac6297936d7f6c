/*
 * JPA static metamodel for GroupMembership: the persistence provider fills these static attributes
 * so Criteria queries can name its three string fields with type checking.
 */
package com.galroto.ctf.group.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(GroupMembership.class)
public abstract class GroupMembership_ {

	public static volatile SingularAttribute<GroupMembership, String> groupId;
	public static volatile SingularAttribute<GroupMembership, String> id;
	public static volatile SingularAttribute<GroupMembership, String> memberId;

}
