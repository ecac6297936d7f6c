/*
 * Static metamodel for RoleDefaultUserClass; defaultUserClassId is typed Integer because metamodel
 * attributes use the boxed type of the primitive int field.
 */
package com.galroto.ctf.rbac.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RoleDefaultUserClass.class)
public abstract class RoleDefaultUserClass_ {

    public static volatile SingularAttribute<RoleDefaultUserClass, Role> role;
    public static volatile SingularAttribute<RoleDefaultUserClass, Integer> defaultUserClassId;
    public static volatile SingularAttribute<RoleDefaultUserClass, String> id;
    public static volatile SingularAttribute<RoleDefaultUserClass, String> projectId;
}
