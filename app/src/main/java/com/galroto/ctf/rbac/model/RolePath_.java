/*
 * JPA static metamodel for RolePath. The persistence provider fills each static attribute at
 * startup, so criteria queries can name RolePath's five string fields in a type-safe way.
 */
package com.galroto.ctf.rbac.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RolePath.class)
public abstract class RolePath_ { 

	public static volatile SingularAttribute<RolePath, String> roleId;
	public static volatile SingularAttribute<RolePath, String> repositoryId;
	public static volatile SingularAttribute<RolePath, String> id;
	public static volatile SingularAttribute<RolePath, String> type;
	public static volatile SingularAttribute<RolePath, String> value;

}
