/*
 * Declares data access for RoleOperation records. Each record grants a role a named operation in a
 * category, on an object type and a resource name/value pair, under an OperationCluster. Lookups
 * go by the full key or by role id, or return a role's operation names and RoleOperationData rows.
 */
package com.galroto.ctf.rbac.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.dataobject.rbac.RoleOperationData;
import com.galroto.ctf.rbac.model.OperationCluster;
import com.galroto.ctf.rbac.model.Role;
import com.galroto.ctf.rbac.model.RoleOperation;
import com.jalvinex.sf.server.types.ObjectType;

import java.util.Collection;
import java.util.List;

public interface RoleOperationRepository extends BaseRepository<RoleOperation> {
    
    RoleOperation create(Role role, String operationName, String operationCategory, ObjectType objectType,
        String resourceName, String resourceValue, OperationCluster operationCluster);

    RoleOperation findByName(String operationName, String operationCategory, String objectId,
        String resourceName, String resourceValue, String roleId, OperationCluster operationCluster);
   
    Collection<RoleOperation> findByRole(String roleId);
    
    List<String> findEventqOperationsByRole(String roleId);

    /**
     * The implementation binds this argument as the roleId query parameter.
     */
    List<RoleOperationData> findAllOperations(String roleOperationId);

    List<RoleOperationData> findOperations(String roleOperationId, String cluster);
}
