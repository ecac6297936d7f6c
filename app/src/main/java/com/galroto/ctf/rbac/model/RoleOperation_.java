/*
 * Static metamodel for RoleOperation, used in Criteria queries; role and operationCluster are
 * typed as the related entities because they are many-to-one links, while the other six attributes
 * are String columns.
 */
package com.galroto.ctf.rbac.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel (RoleOperation.class)
public abstract class RoleOperation_ {

    public static volatile SingularAttribute<RoleOperation, Role> role;
    public static volatile SingularAttribute<RoleOperation, String> objectTypeId;
    public static volatile SingularAttribute<RoleOperation, String> operationName;
    public static volatile SingularAttribute<RoleOperation, String> resourceName;
    public static volatile SingularAttribute<RoleOperation, String> id;
    public static volatile SingularAttribute<RoleOperation, OperationCluster> operationCluster;
    public static volatile SingularAttribute<RoleOperation, String> operationCategory;
    public static volatile SingularAttribute<RoleOperation, String> resourceValue;
}
