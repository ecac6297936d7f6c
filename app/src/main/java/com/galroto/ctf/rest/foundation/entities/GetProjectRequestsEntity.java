package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.foundation.controller.ProjectRequestController;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;
import com.jalvinex.sf.server.services.core.ProjectRequestList;
import com.jalvinex.sf.server.services.core.ProjectRequestRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.core.UriBuilder;

/**
 * Paged collection of project requests. Each {@link GetProjectRequestEntity}
 * is contained in the result together with count and paging links.
 */
@ApiModel(value = "Project Requests", description = "Project request collection")
@EntityVersion(1)
public class GetProjectRequestsEntity extends
        PagedEntityCollection<GetProjectRequestEntity> {

    public GetProjectRequestsEntity(
            Collection<GetProjectRequestEntity> items, int offset,
            int pageSize, int total) {
        super(items, offset, pageSize, total);
    }

    /**
     * Transforms project request list into {@link GetProjectRequestsEntity}
     *
     * @param list
     *            The project requests
     * @param offset
     *            The requested offset, clamped to the list bounds
     * @param count
     *            The requested page size, negative for all
     * @param version
     *            The resource version
     * @return the paged entity with self, count, next and previous links
     */
    public static GetProjectRequestsEntity fromProjectRequestList(
            ProjectRequestList list, int offset, int count, int version) {
        Collection<GetProjectRequestEntity> requests = new ArrayList<GetProjectRequestEntity>();
        int useOffset, useCount;
        int total = list.size();
        // A negative count means the whole list: count becomes total, so the page runs from the
        // clamped offset to the end.
        if (count < 0) {
            count = total;
        }
        // The offset is clamped to the range 0 to total, so an offset past the end gives an empty
        // page instead of an index error.
        useOffset = offset < 0 ? 0 : ((offset >= total) ? total : offset);
        // The page shrinks to what remains. For example, total 25, offset 20 and count 10 give
        // useCount 5.
        useCount = (count > total - useOffset) ? total - useOffset : count;
        if (useCount > 0) {
            int startIndex = useOffset;
            int endIndex = useOffset + useCount;
            for (int i = startIndex; i < endIndex; i++) {
                ProjectRequestRow reqRow = list.get(i);
                GetProjectRequestEntity entity = GetProjectRequestEntity
                        .fromProjectRequestRow(reqRow, version);
                requests.add(entity);
            }
        }
        GetProjectRequestsEntity result = new GetProjectRequestsEntity(
                requests, useOffset, useCount, total);
        Link selfLink = Link.to(ProjectRequestController.class);
        result.getLinks().addSelf(selfLink);
        result.getLinks()
                .add("count",
                        Link.toMethod(ProjectRequestController.class,
                                "getProjectRequestCount").getHref(), "GET");
        UriBuilder uriBuilder = UriBuilder
                .fromResource(ProjectRequestController.class);
        // A next link needs a non-empty page and items left after it. The useCount guard stops a
        // zero count from linking to the same offset again. For example, total 25, offset 10 and
        // count 10 give next offset 20, count 10.
        boolean hasNextLink = useCount > 0 && useOffset + useCount < total;
        if (hasNextLink) {
            int nextOffset = useOffset + useCount;
            int nextCount = useCount;
            Link nextLink = getLink(uriBuilder, nextOffset, nextCount);
            result.getLinks().add("next", nextLink);
        }
        boolean hasPrevLink = useOffset > 0;
        if (hasPrevLink) {
            // The previous page uses the requested count, not the possibly shortened useCount.
            // When that would start before zero, it covers only the items before this page. For
            // example, offset 3 and count 10 give previous offset 0, count 3.
            int prevOffset = useOffset - count;
            int prevCount = count;
            if (prevOffset < 0) {

                prevOffset = 0;
                prevCount = useOffset;

            }
            Link prevLink = getLink(uriBuilder, prevOffset, prevCount);
            result.getLinks().add("previous", prevLink);
        }
        return result;
    }

    /**
     * Utility method to build a paging link.
     *
     * @param pathBuilder
     *            The URI builder from which the path to reuse is taken
     * @param offset
     *            The offset
     * @param count
     *            The count
     * @return a link with the path of the pathBuilder and the offset and
     *         count query parameters.
     */
    private static Link getLink(UriBuilder pathBuilder, int offset, int count) {
        // Only the resource path is kept, so the link's query holds just offset and count.
        UriBuilder uriBuilder = UriBuilder.fromPath(pathBuilder.build().getPath())
                .queryParam("offset", offset)
                .queryParam("count", count);
        return new Link("~" + uriBuilder.build().toString());
    }
}
