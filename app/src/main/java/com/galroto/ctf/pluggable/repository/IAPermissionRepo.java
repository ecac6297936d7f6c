package com.galroto.ctf.pluggable.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.pluggable.model.IAPermission;

import java.util.Collection;

/**
 * Deals with Vendor specific ICR permissions
 *
 */

public interface IAPermissionRepo extends BaseRepository<IAPermission> {

        /**
         * Creates an instance of this object
         * @param key - Id of the pluggable component
         * @param permName - Permission Name
         * @param defaultPerm - Default value of the permission
         * @param userAssertion - The assertion mentioned to the user
         * @return - Returns an instance of {@link IAPermission}
         */
        IAPermission create(String key, String permName, String defaultPerm, String userAssertion);


        /**
         * Fetches the permissions for the given pluggable component
         *
         * @param id - Prim id for pluggable
         * @return - Returns a collection of {@link IAPermission}
         */
        Collection<IAPermission> findByPluggableComponentId(String id);

        /**
         * Fetches the admin permissions for the given pluggable component
         *
         * @param id - Prim id for pluggable
         * @return - Returns a collection of {@link IAPermission}
         */
        Collection<IAPermission> findAdminPermissionByPluggableComponentId(String id);
        /**
         * Fetches the permission of the given pluggable component by its name
         *
         * @param id - Prim id for pluggable
         * @param permname - The permission Name
         * @return - Returns a  {@link IAPermission}
         */
        IAPermission findByPluggableIdAndPermission(String id, String permname);

        /**
         * Fetches the permission of the given pluggable component by its default value
         *
         * @param id
         * @param defaultPerm
         * @return - Returns a {@link IAPermission}
         */
        IAPermission findByPlugIdAndDefaultPerm(String id, String defaultPerm);

        /**
         * This also takes an id and returns a collection, like findByPluggableComponentId and
         * findAdminPermissionByPluggableComponentId. Which rows it includes is left to the
         * implementation. Note that create here takes the component id as a plain String, not a
         * typed key.
         */
        Collection<IAPermission> findAllPermissions(String id);
        
        /**
         * Deletes a given object
         * @param object
         */
        @Override
        void remove(IAPermission object);

}
