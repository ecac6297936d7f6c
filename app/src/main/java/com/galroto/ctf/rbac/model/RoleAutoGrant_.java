/*
 * Static metamodel for RoleAutoGrant, exposing roleId, id and projectId as String attribute
 * handles for Criteria queries.
 */
package com.galroto.ctf.rbac.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RoleAutoGrant.class)
public abstract class RoleAutoGrant_ {

    public static volatile SingularAttribute<RoleAutoGrant, String> roleId;
    public static volatile SingularAttribute<RoleAutoGrant, String> id;
    public static volatile SingularAttribute<RoleAutoGrant, String> projectId;
}
