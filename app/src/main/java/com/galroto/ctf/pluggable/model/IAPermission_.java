package com.galroto.ctf.pluggable.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for IAPermission. Attributes use the entity field names (integratedAppId,
 * isSiteAdminPermission), not accessor names such as getPlugId.
 */
@StaticMetamodel(IAPermission.class)
public abstract class IAPermission_ {

	public static volatile SingularAttribute<IAPermission, String> integratedAppId;
	public static volatile SingularAttribute<IAPermission, String> isDefaultAccessPermission;
	public static volatile SingularAttribute<IAPermission, String> isSiteAdminPermission;
	public static volatile SingularAttribute<IAPermission, String> permission;
	public static volatile SingularAttribute<IAPermission, String> id;

}
