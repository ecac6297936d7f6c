/*
 * Wraps user rows in an unpaged collection of GetUserEntity items. fromUserList converts each
 * UserRow, and setLinks lets a caller attach links afterwards because the factory adds none.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;

@ApiModel(value = "Collection of users")
@EntityVersion(1)
public class UnpagedUsersEntity extends UnpagedEntityCollection<GetUserEntity> {

    public UnpagedUsersEntity(Collection<GetUserEntity> items) {
        super(items);
    }

    public void setLinks(LinkMap links) {
        this.links = links;
    }

    /**
     * Each row is cast to UserRow and converted at resourceVersion, with false passed as the
     * second argument. The entities keep the list's order, and a non-UserRow element raises
     * ClassCastException.
     */
    public static UnpagedUsersEntity fromUserList(UserList userList, int resourceVersion) {
        Collection<GetUserEntity> entities = new ArrayList<>();
        for (Object userObj : userList) {
            UserRow userRow = (UserRow) userObj;
            GetUserEntity entity = GetUserEntity.fromUserRow(userRow, false, resourceVersion);
            entities.add(entity);
        }
        return new UnpagedUsersEntity(entities);
    }
}
