/*
 * Persists and queries permissions that a pluggable component declares. create stores the
 * component id, the permission name, the value it is mapped to and a tool-admin flag held as a
 * string, then persists the row. The finders run named queries keyed by the component id. They
 * return lists for all, admin or per-component permissions, and a single row when matched by
 * permission name or by mapped default permission.
 */
package com.galroto.ctf.pluggable.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.pluggable.model.IAPermission;
import com.galroto.ctf.pluggable.repository.IAPermissionRepo;

import java.util.Collection;

import javax.persistence.TypedQuery;

public class IAPermissionRepoImpl extends BaseRepositoryImpl<IAPermission>
        implements IAPermissionRepo {

    public IAPermissionRepoImpl() {
        super(IAPermission.class);
    }

    /**
     * Unlike the other repositories here, this takes the component id as a plain string rather
     * than a key object, and it stores isToolAdmin as given without parsing it.
     */
    public IAPermission create(String plugId, String permission,
            String dapMappedTo, String isToolAdmin) {
        IAPermission iAPermission = new IAPermission();
        iAPermission.setPlugId(plugId);
        iAPermission.setPermission(permission);
        iAPermission.setDapMappedTo(dapMappedTo);
        iAPermission.setIsToolAdmin(isToolAdmin);
        super.create(iAPermission);
        return iAPermission;
    }

    public Collection<IAPermission> findByPluggableComponentId(
            String pluggableComponentId) {
        TypedQuery<IAPermission> query = getEntityManager().createNamedQuery(
                "IAPermission.findByPluggableComponentId", IAPermission.class);
        query.setParameter("integratedAppId", pluggableComponentId);

        return query.getResultList();
    }

    public Collection<IAPermission> findAdminPermissionByPluggableComponentId(
            String pluggableComponentId) {
        TypedQuery<IAPermission> query = getEntityManager().createNamedQuery(
                "IAPermission.findAdminPermissionByPluggableComponentId",
                IAPermission.class);
        query.setParameter("integratedAppId", pluggableComponentId);

        return query.getResultList();
    }

    public IAPermission findByPluggableIdAndPermission(String plugid, String perm) {
        TypedQuery<IAPermission> query = getEntityManager().createNamedQuery(
                "IAPermission.findByPluggableIdAndPermission",
                IAPermission.class);
        // Parameter names differ between queries: these use integratedAppId and permission, while
        // the two finders below use iAppId and dap. Each name must match its named query.
        query.setParameter("integratedAppId", plugid);
        query.setParameter("permission", perm);
        return query.getSingleResult();
    }
    
    public IAPermission findByPlugIdAndDefaultPerm(String plugid, String defaultPerm) {
    	TypedQuery<IAPermission> query = getEntityManager().createNamedQuery(
                "IAPermission.findByPlugIdAndDefaultPerm", IAPermission.class);
        query.setParameter("iAppId", plugid);
        query.setParameter("dap", defaultPerm);
        
        // getSingleResult throws NoResultException when no permission for this component is mapped
        // to defaultPerm, and NonUniqueResultException when several are.
        return query.getSingleResult();
    }

    public Collection<IAPermission> findAllPermissions(String plugId) {
        TypedQuery<IAPermission> query = getEntityManager().createNamedQuery(
                "IAPermission.findAllPermissions", IAPermission.class);
        query.setParameter("iAppId", plugId);

        return query.getResultList();
    }
}
