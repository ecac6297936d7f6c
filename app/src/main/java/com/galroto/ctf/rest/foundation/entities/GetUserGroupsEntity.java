/*
 * Builds one page of user groups from a sortable group list, with paging links. fromGroupList
 * clamps the requested offset and count to the list size and converts each row in that range with
 * GetUserGroupEntity.fromGroupRow. It then adds self, create, next and previous links, whose query
 * strings carry the list's sortby value together with the offset and count of that page.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.foundation.SortableUserGroupList;
import com.galroto.ctf.rest.foundation.controller.UserGroupController;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.core.UriBuilder;

@ApiModel(value = "User groups", description = "User group collection")
@EntityVersion(1)
public class GetUserGroupsEntity extends PagedEntityCollection<GetUserGroupEntity>
{
    public GetUserGroupsEntity(Collection<GetUserGroupEntity> items, int offset, int pageSize, int total)
    {
        super(items, offset, pageSize, total);
    }

    public static GetUserGroupsEntity fromGroupList(SortableUserGroupList list, int offset, int count, int version)
    {
        Collection<GetUserGroupEntity> entities = new ArrayList<>();
        GroupList rmiList = list.getList(null);

        int total = rmiList.size();
        // A negative count means the whole list.
        if (count < 0)
        {
            count = total;
        }
        // Clamps the offset into the range 0 to total: with total 10, offset -3 becomes 0 and
        // offset 12 becomes 10.
        int useOffset = offset < 0 ? 0 : offset >= total ? total : offset;
        // Limits the page to the rows that remain: with total 10, useOffset 7 and count 5,
        // useCount is 3. An offset at the end gives useCount 0 and an empty page.
        int useCount = count > total - useOffset ? total - useOffset : count;

        if (useCount > 0)
        {
            int startIndex = useOffset;
            int endIndex = useOffset + useCount;
            for (int i = startIndex; i < endIndex; i++)
            {
                // Each element must be a GroupRow, or the cast throws ClassCastException.
                GroupRow gRow = (GroupRow) rmiList.get(i);
                GetUserGroupEntity entity = GetUserGroupEntity.fromGroupRow(gRow, version);
                entities.add(entity);
            }
        }

        // Construct the output object, then add paging links etc
        GetUserGroupsEntity result = new GetUserGroupsEntity(entities, useOffset, useCount, total);
        UriBuilder uriBuilder = UriBuilder.fromResource(UserGroupController.class);
        Link selfLink = getLink(uriBuilder, list, useOffset, useCount);

        result.getLinks().addSelf(selfLink);

        Link postLink = Link.to(UserGroupController.class);
        result.getLinks().add("create", postLink.getHref(), "POST");

        // A next link appears only for a non-empty page with rows after it: with total 10,
        // useOffset 0 and useCount 4, it points to offset 4 with count 4.
        boolean hasNextLink = useCount > 0 && useOffset + useCount < total;
        if (hasNextLink)
        {
            int nextOffset = useOffset + useCount;
            int nextCount = useCount;
            Link nextLink = getLink(uriBuilder, list, nextOffset, nextCount);
            result.getLinks().add("next", nextLink);
        }
        boolean hasPrevLink = useOffset > 0;
        if (hasPrevLink)
        {
            // Steps back by the requested count rather than the clamped one, and shrinks the page
            // near the start: useOffset 10 with count 4 gives offset 6 and count 4, while
            // useOffset 3 with count 5 gives offset 0 and count 3.
            int prevOffset = useOffset - count;
            int prevCount = count;
            if (prevOffset < 0)
            {
                prevOffset = 0;
                prevCount = useOffset;
            }
            Link prevLink = getLink(uriBuilder, list, prevOffset, prevCount);
            result.getLinks().add("previous", prevLink);
        }
        return result;
    }

    private static Link getLink(UriBuilder pathBuilder, SortableUserGroupList list, int offset, int count)
    {
        // Keeps only the path of the controller's resource URI and appends sortby, offset and
        // count as query parameters.
        UriBuilder uriBuilder = UriBuilder.fromPath(pathBuilder.build().getPath()).queryParam("sortby", list.getSortby()).queryParam("offset", offset).queryParam("count", count);
        // The link target is the built relative URI prefixed with "~".
        return new Link("~" + uriBuilder.build().toString());
    }
}
