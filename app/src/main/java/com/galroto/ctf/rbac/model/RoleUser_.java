/*
 * JPA static metamodel for RoleUser, filled by the provider so criteria queries can refer to the
 * role relation and the id, userId and projectId columns.
 */
package com.galroto.ctf.rbac.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RoleUser.class)
public abstract class RoleUser_ { 

	public static volatile SingularAttribute<RoleUser, Role> role;
	public static volatile SingularAttribute<RoleUser, String> id;
	public static volatile SingularAttribute<RoleUser, String> userId;
	public static volatile SingularAttribute<RoleUser, String> projectId;

}
