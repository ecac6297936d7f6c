/*
 * JPA static metamodel for OperationCluster, giving typed attribute handles for Criteria queries;
 * the persistence provider fills these static fields when it starts, so they hold null before
 * then.
 */
package com.galroto.ctf.rbac.model;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(OperationCluster.class)
public abstract class OperationCluster_ {

    public static volatile CollectionAttribute<OperationCluster, RoleOperation> roleOperation;
    public static volatile SingularAttribute<OperationCluster, Role> role;
    public static volatile SingularAttribute<OperationCluster, String> clusterName;
    public static volatile SingularAttribute<OperationCluster, String> resourceName;
    public static volatile SingularAttribute<OperationCluster, String> id;
    public static volatile SingularAttribute<OperationCluster, String> resourceValue;
}
