/*
 * Declares data access for OperationCluster records. Clusters are created tied to a role and a
 * resource name/value pair, and found by cluster name, by the full role, name and resource
 * combination, or by role and resource value.
 */
package com.galroto.ctf.rbac.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.rbac.model.OperationCluster;
import com.galroto.ctf.rbac.model.Role;
import com.galroto.ctf.rbac.model.RoleOperation;

import java.util.Collection;

public interface OperationClusterRepository extends BaseRepository <OperationCluster> {
    
    OperationCluster create(String clusterName, Role role, String resourceName, String resourceValue);
       
    Collection<OperationCluster> findDefaultByName(String clusterName);
    
    OperationCluster findByCluster(Role role, String clusterName, String resourceName, String resourceValue);
    
    Collection<OperationCluster> findByRoleAndResourceValue(Role role, String resourceValue);
    
    Collection<RoleOperation> getRoleOperation();
}
