/*
 * Pages a list of tracker data records into detailed tracker entities for one project. It adds an
 * icon link to each entity that has an icon, then returns the page with its paging numbers and
 * self, next and previous links. Offset and count are clamped to the list before slicing. Every
 * link is the project trackers path plus offset and count query parameters.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.dataobject.tracker.TrackerData;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;
import com.galroto.ctf.rest.tracker.controller.ProjectTrackerController;
import com.jalvinex.sf.common.util.NetworkUtil;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.UriBuilder;

@ApiModel(value = "listTrackers", description = "Model to describe about list of trackers")
@EntityVersion(1)
public class ListTrackerEntity extends PagedEntityCollection<DetailedTrackerEntity> {

    public ListTrackerEntity(Collection<DetailedTrackerEntity> items, int offset, int pageSize, int total) {
        super(items, offset, pageSize, total);
    }

    public static ListTrackerEntity fromTrackerList(List<TrackerData> list, String projectId, int offset, int count,
            int version) {
        Collection<DetailedTrackerEntity> trackers = new ArrayList<DetailedTrackerEntity>();
        int total = list.size();
        // A negative count means all rows: total 6 and count -1 give count 6.
        if (count < 0) {
            count = total;
        }
        int useOffset = offset < 0 ? 0 : (offset >= total ? total : offset);

        // Total 6, offset 4 and count 5 give useCount 2, so rows 4 and 5 are converted.
        int useCount = count > total - useOffset ? (total - useOffset) : count;
        if (useCount > 0) {
            int startIndex = useOffset;
            int endIndex = useOffset + useCount;
            // The root URL is fetched on the first entity with a non-empty icon and reused for the
            // rest of the page. A page with no icons never asks for it.
            String serverUrl = null;
            for (int i = startIndex; i < endIndex; i++) {
                TrackerData data = list.get(i);
                DetailedTrackerEntity entity = DetailedTrackerEntity.fromTrackerData(data, version);
                if (!StringUtil.isEmpty(entity.getIcon())) {
                    if (serverUrl == null) {
                        serverUrl = NetworkUtil.getAppServerRootUrl();
                    }
                    GetTrackerEntity.addIconLink(entity.getLinks(), serverUrl, entity.getIcon());
                }
                trackers.add(entity);
            }
        }
        ListTrackerEntity result = new ListTrackerEntity(trackers, useOffset, useCount, total);
        // One builder for the resource template is shared by all three links, and getLink expands
        // it with projectId each time.
        UriBuilder uriBuilder = UriBuilder.fromResource(ProjectTrackerController.class);
        Link selfLink = getLink(uriBuilder, projectId, useOffset, useCount);
        result.getLinks().addSelf(selfLink);

        // With total 6, offset 0 and count 2, the next link points at offset 2, count 2. There is
        // no next link once the page reaches the last row.
        boolean hasNextLink = useCount > 0 && useOffset + useCount < total;
        if (hasNextLink) {
            int nextOffset = useOffset + useCount;
            int nextCount = useCount;
            Link nextLink = getLink(uriBuilder, projectId, nextOffset, nextCount);
            result.getLinks().add("next", nextLink);
        }

        boolean hasPrevLink = useOffset > 0;
        if (hasPrevLink) {
            // Steps back by the possibly rewritten count. Offset 4 with count 5 would start below
            // zero, so the previous link becomes offset 0, count 4.
            int prevOffset = useOffset - count;
            int prevCount = count;
            if (prevOffset < 0) {
                prevOffset = 0;
                prevCount = useOffset;
            }

            Link prevLink = getLink(uriBuilder, projectId, prevOffset, prevCount);
            result.getLinks().add("previous", prevLink);
        }

        return result;

    }

    /**
     * Expands the resource template with projectId and keeps only the path. It then appends offset
     * and count and prefixes the result with a tilde.
     */
    private static Link getLink(UriBuilder pathBuilder, String projectId, int offset, int count) {
        UriBuilder uriBuilder = UriBuilder.fromPath(pathBuilder.build(projectId).getPath()).queryParam("offset", offset)
                .queryParam("count", count);
        return new Link("~" + uriBuilder.build().toString());

    }
}
