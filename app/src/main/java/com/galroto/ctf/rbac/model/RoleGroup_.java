/*
 * Static metamodel for RoleGroup; all four attributes are String, matching the id-only columns.
 */
package com.galroto.ctf.rbac.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RoleGroup.class)
public abstract class RoleGroup_ {

    public static volatile SingularAttribute<RoleGroup, String> roleId;
    public static volatile SingularAttribute<RoleGroup, String> groupId;
    public static volatile SingularAttribute<RoleGroup, String> id;
    public static volatile SingularAttribute<RoleGroup, String> projectId;

}
