/*
 * Converts a role list into an unpaged collection, turning each row into a role entity at the
 * requested resource version.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;

@ApiModel("Collection of role objects")
@EntityVersion(1)
public class GetRolesEntity extends UnpagedEntityCollection<GetRoleEntity> {

    public GetRolesEntity(Collection<GetRoleEntity> items) {
        super(items);
    }

    public static GetRolesEntity fromRoleList(RoleList roleList, int resourceVersion) {
        Collection<GetRoleEntity> entities = new ArrayList<GetRoleEntity>();
        // The list yields plain objects, so each is cast to RoleRow. fromRoleRow throws for any
        // version other than 1, which aborts the whole conversion.
        for (Object roleObj : roleList) {
            RoleRow rr = (RoleRow) roleObj;
            GetRoleEntity entity = GetRoleEntity.fromRoleRow(rr, resourceVersion);
            entities.add(entity);

        }
        return new GetRolesEntity(entities);
    }


}
