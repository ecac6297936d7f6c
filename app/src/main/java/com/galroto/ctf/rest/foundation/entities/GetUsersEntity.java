/*
 * Builds one page of a user list as a paged collection entity with hypermedia links. fromUserList
 * clamps offset and count to the list size, converts each row in that window with
 * GetUserEntity.fromUserRow, then adds self, next and previous links whose queries carry sort key,
 * offset and count. All three links share a UriBuilder rooted at UserController's resource path
 * and the same query parameter map.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.foundation.SortableUserList;
import com.galroto.ctf.rest.foundation.controller.UserController;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

/**
 * Paged response entity for getting information about multiple users.
 */
@ApiModel(value = "Users", description = "User collection")
@EntityVersion(1)
public class GetUsersEntity extends PagedEntityCollection<GetUserEntity> {

    public GetUsersEntity(Collection<GetUserEntity> users, int offset, int pageSize, int total) {
        super(users, offset, pageSize, total);
    }

    public static GetUsersEntity fromUserList(SortableUserList sortableUserList, int offset, int count, int version) {
        return fromUserList(sortableUserList, true, offset, count, null, version);
    }

    public static GetUsersEntity fromUserList(SortableUserList sortableUserList, boolean displayFullDetails,
            int offset, int count, Map<String, Object> queryParams, int version) {
        Collection<GetUserEntity> users = new ArrayList<GetUserEntity>();
        UserList userList = sortableUserList.getUserList(null);
        int total = userList.size();
        // Clamps offset into 0..total: with 25 users, -3 becomes 0 and 30 becomes 25, giving an
        // empty page.
        int useOffset = offset < 0 ? 0 : (offset >= total ? total : offset);

        // Only a negative count means all rows; 0 stays 0 and yields an empty page with no next
        // link.
        if (count < 0)
            count = total;

        // Trims count to the rows left: 25 users, offset 20, count 10 gives useCount 5.
        int useCount = count > total - useOffset ? total - useOffset : count;
        if (useCount > 0) {

            int startIndex = useOffset;
            int endIndex = useOffset + useCount;
            for (int i = startIndex; i < endIndex; i++) {
                UserRow userRow = (UserRow) userList.get(i);
                GetUserEntity entity = GetUserEntity.fromUserRow(userRow, displayFullDetails, version);
                users.add(entity);
            }
        }
        GetUsersEntity result = new GetUsersEntity(users, useOffset, useCount, total);

        UriBuilder uriBuilder = UriBuilder.fromResource(UserController.class);
        Link selfLink = getLink(uriBuilder, sortableUserList.getSortby(), useOffset, useCount, queryParams);
        result.getLinks().addSelf(selfLink);

        boolean hasNextLink = useCount > 0 && useOffset + useCount < total;
        if (hasNextLink) {
            int nextOffset = useOffset + useCount;
            int nextCount = useCount;
            Link nextLink = getLink(uriBuilder, sortableUserList.getSortby(), nextOffset, nextCount, queryParams);
            result.getLinks().add("next", nextLink);
        }

        boolean hasPrevLink = useOffset > 0;
        if (hasPrevLink) {
            // The previous page steps back by the requested count, not the trimmed one; offset 5
            // with count 10 would start at -5, so it becomes offset 0, count 5, ending where this
            // page begins.
            int prevCount = count;
            int prevOffset = useOffset - prevCount;
            if (prevOffset < 0) {
                prevOffset = 0;
                prevCount = useOffset;
            }
            Link prevLink = getLink(uriBuilder, sortableUserList.getSortby(), prevOffset, prevCount, queryParams);
            result.getLinks().add("previous", prevLink);
        }
        return result;
    }

    private static Link getLink(UriBuilder pathBuilder, String sortBy, int offset, int count,
            Map<String, Object> queryParams) {
        // Writes sortby, offset and count into the supplied map itself, creating a LinkedHashMap
        // only when none is given, so each call overwrites what the previous call stored.
        Map<String, Object> params = queryParams == null ? new LinkedHashMap<String, Object>() : queryParams;
        params.put("sortby", sortBy);
        params.put("offset", offset);
        params.put("count", count);
        return getLink(pathBuilder, params);
    }

    private static Link getLink(UriBuilder pathBuilder, Map<String, Object> parameters) {
        // Starts from the bare resource path, then appends each parameter in map iteration order.
        UriBuilder uriBuilder = UriBuilder.fromPath(pathBuilder.build().getPath());

        if (parameters != null && !parameters.isEmpty()) {
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                uriBuilder = uriBuilder.queryParam(entry.getKey(), entry.getValue());
            }
        }
        return new Link("~" + uriBuilder.build().toString());
    }

}
