/*
 * Builds one page of the users monitoring a given object as a paged collection entity. fromUserRow
 * clamps offset and count to the list size, converts each UserRow in the window with
 * GetUserMonitorEntity.fromUserData, and adds self, next and previous links. The links share a
 * UriBuilder rooted at ObjectMonitorController's resource path, expanded with the object id.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.foundation.controller.ObjectMonitorController;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;
import com.jalvinex.sf.server.services.user.UserRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.UriBuilder;

@ApiModel(value = "MonitoringUsers", description = "Model for showing list of Users monitoring the current object")
@EntityVersion(1)
public class ListUserMonitorEntity extends PagedEntityCollection<GetUserMonitorEntity> {
    public ListUserMonitorEntity(Collection<GetUserMonitorEntity> items, int offset, int pageSize, int total) {
        super(items, offset, pageSize, total);
    }

    public static ListUserMonitorEntity fromUserRow(List<UserRow> monitoringList, String objectId, int offset, int count,
            int version) {
        Collection<GetUserMonitorEntity> users = new ArrayList<GetUserMonitorEntity>();
        int total = monitoringList.size();
        // A count of zero or less selects the whole list.
        if (count <= 0)
            count = total;
        int useOffset = offset < 0 ? 0 : (offset >= total ? total : offset);
        // Trims count to the rows left: 12 users, offset 10, count 5 gives useCount 2 and no next
        // link.
        int useCount = count > total - useOffset ? total - useOffset : count;
        if (useCount > 0) {

            int startIndex = useOffset;
            int endIndex = useOffset + useCount;
            for (int i = startIndex; i < endIndex; i++) {
                UserRow data = monitoringList.get(i);
                users.add(GetUserMonitorEntity.fromUserData(data, version));
            }
        }
        ListUserMonitorEntity result = new ListUserMonitorEntity(users, useOffset, useCount, total);

        UriBuilder uriBuilder = UriBuilder.fromResource(ObjectMonitorController.class);
        Link selfLink = getLink(uriBuilder, objectId, useOffset, useCount);
        result.getLinks().addSelf(selfLink);

        // Only while rows remain after this page; 12 users, offset 0, count 5 points next at
        // offset 5, count 5.
        boolean hasNextLink = useCount > 0 && useOffset + useCount < total;
        if (hasNextLink) {
            int nextOffset = useOffset + useCount;
            int nextCount = useCount;
            Link nextLink = getLink(uriBuilder, objectId, nextOffset, nextCount);
            result.getLinks().add("next", nextLink);
        }

        boolean hasPrevLink = useOffset > 0;
        if (hasPrevLink) {
            // Going back from offset 3 with count 5 would start at -2, so previous becomes offset
            // 0, count 3.
            int prevOffset = useOffset - count;
            int prevCount = count;
            if (prevOffset < 0) {
                prevOffset = 0;
                prevCount = useOffset;
            }
            Link prevLink = getLink(uriBuilder, objectId, prevOffset, prevCount);
            result.getLinks().add("previous", prevLink);
        }

        return result;
    }

    private static Link getLink(UriBuilder pathBuilder, String objectId, int offset, int count) {
        // The object id fills the resource path template first and only the resulting path is
        // kept, so offset and count are the only query parameters.
        UriBuilder uriBuilder = UriBuilder.fromPath(pathBuilder.build(objectId).getPath()).queryParam("offset", offset)
                .queryParam("count", count);
        return new Link("~" + uriBuilder.build().toString());
    }
}
