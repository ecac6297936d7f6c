/*
 * Builds one page of project group entities from a sortable list, which is fetched whole and
 * sliced in memory. The requested offset and count are clamped to the list size before any rows
 * are converted. The page then gets self, create, next and previous links, and each paging link
 * repeats the list's sortby value with its own offset and count.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.foundation.SortableProjectGroupList;
import com.galroto.ctf.rest.foundation.controller.ProjectGroupController;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;
import com.jalvinex.sf.server.services.core.DetailedProjectList;
import com.jalvinex.sf.server.services.core.DetailedProjectRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.core.UriBuilder;

@ApiModel(value = "Project Groups", description = "Project group collection")
@EntityVersion(value = 1)
public class GetProjectGroupsEntity extends PagedEntityCollection<GetProjectGroupEntity> {

    public GetProjectGroupsEntity(Collection<GetProjectGroupEntity> projectGroups, int offset, int pageSize, int total) {
        super(projectGroups, offset, pageSize, total);
    }

    public static GetProjectGroupsEntity fromProjectGroupList(SortableProjectGroupList list, int offset, int count,
            int version) {
        Collection<GetProjectGroupEntity> projectGroups = new ArrayList<>();

        DetailedProjectList rmiList = list.getProjectGroupList(null);
        int total = rmiList.size();
        // A negative count means "all rows", so the page covers everything from the offset onward.
        if (count < 0) {
            count = total;
        }
        // The offset is clamped into 0..total. For example, with total 10, offset -3 becomes 0 and
        // offset 12 becomes 10, which then yields an empty page.
        int useOffset = offset < 0 ? 0 : offset >= total ? total : offset;
        // The count is trimmed to the rows left after the offset. With total 10, offset 8 and
        // count 5, useCount is 2 and rows 8 and 9 are converted.
        int useCount = count > total - useOffset ? total - useOffset : count;
        if (useCount > 0) {
            int startIndex = useOffset;
            int endIndex = useOffset + useCount;
            for (int i = startIndex; i < endIndex; i++) {
                DetailedProjectRow prjRow = (DetailedProjectRow) rmiList.get(i);
                GetProjectGroupEntity entity = GetProjectGroupEntity.fromProjectRow(prjRow, version);
                projectGroups.add(entity);
            }
        }

        GetProjectGroupsEntity result =
                new GetProjectGroupsEntity(projectGroups, useOffset, useCount, total);
        UriBuilder uriBuilder = UriBuilder.fromResource(ProjectGroupController.class);
        Link selfLink = getLink(uriBuilder, list, useOffset, useCount);
        result.getLinks().addSelf(selfLink);
        Link postLink = Link.to(ProjectGroupController.class);
        result.getLinks().add("create", postLink.getHref(), HttpMethod.POST);
        // A next link exists only for a non-empty page with rows beyond it. It keeps the same page
        // size, so total 10, offset 0 and count 4 gives a next link with offset 4 and count 4.
        boolean hasNextLink = useCount > 0 && (useOffset + useCount < total);
        if (hasNextLink) {
            int nextOffset = useOffset + useCount;
            int nextCount = useCount;
            Link nextLink = getLink(uriBuilder, list, nextOffset, nextCount);
            result.getLinks().add("next", nextLink);
        }

        boolean hasPrevLink = useOffset > 0;
        if (hasPrevLink) {
            // The step back uses the requested count, not the trimmed useCount. For offset 3 and
            // count 5, the offset would be -2, so the link falls back to offset 0 with count 3.
            // For offset 10 and count 5, it is offset 5 with count 5.
            int prevOffset = useOffset - count;
            int prevCount = count;

            if (prevOffset < 0) {
                prevOffset = 0;
                prevCount = useOffset;
            }

            Link prevLink = getLink(uriBuilder, list, prevOffset, prevCount);
            result.getLinks().add("previous", prevLink);
        }
        return result;
    }

    private static Link getLink(UriBuilder pathBuilder, SortableProjectGroupList prjList, int offset, int count) {
        // The builder is rebuilt from the resource path alone, so each link has exactly the
        // sortby, offset and count query parameters added here.
        UriBuilder uriBuilder = UriBuilder.fromPath(pathBuilder.build().getPath())
                .queryParam("sortby", prjList.getSortBy())
                .queryParam("offset", offset)
                .queryParam("count", count);
        return new Link("~" + uriBuilder.build().toString());
    }
}
