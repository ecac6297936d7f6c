/*
 * Builds one page of a user's monitoring subscriptions as a paged collection entity.
 * fromMonitoringRow clamps offset and count to the list size, converts each row in the window with
 * GetMonitorEntity.fromUserData, and adds self, next and previous links to the per-user listing
 * endpoint. It also adds action links: a POST link for monitoring a list of objects and, when the
 * page has rows, monitor, unmonitor and isMonitoring links for one object.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.foundation.controller.MonitorController;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;
import com.jalvinex.sf.server.services.monitoring.MonitoringSubscriptionList;
import com.jalvinex.sf.server.services.monitoring.MonitoringSubscriptionRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.core.UriBuilder;

@ApiModel(value = "MonitoredObjects", description = "Model for showing list of monitoring items for user")
@EntityVersion(1)
public class ListMonitorEntity extends PagedEntityCollection<GetMonitorEntity> {
    public ListMonitorEntity(Collection<GetMonitorEntity> items, int offset, int pageSize, int total) {
        super(items, offset, pageSize, total);
    }

    public static ListMonitorEntity fromMonitoringRow(MonitoringSubscriptionList<MonitoringSubscriptionRow> monitoringList,
            String username, int offset, int count, int version) {

        Collection<GetMonitorEntity> users = new ArrayList<GetMonitorEntity>();
        int total = monitoringList.size();
        // Zero or negative count means the whole list, so count is positive afterwards unless the
        // list is empty.
        if (count <= 0)
            count = total;
        // Offset clamped into 0..total; an offset past the end yields an empty page.
        int useOffset = offset < 0 ? 0 : (offset >= total ? total : offset);
        int useCount = count > total - useOffset ? total - useOffset : count;
        String objectKey = null;
        if (useCount > 0) {
            int i = useOffset;
            int j = useOffset + useCount;
            for (; i < j; i++) {
                MonitoringSubscriptionRow monitoringRow = monitoringList.get(i);
                users.add(GetMonitorEntity.fromUserData(monitoringRow, version));
                // Overwritten on each row, so after the loop it holds the guid of the last object
                // on the page.
                objectKey = monitoringRow.getObjectKey().getGuid();
            }
        }
        ListMonitorEntity result = new ListMonitorEntity(users, useOffset, useCount, total);
        Link selfLink = getLink(username, useOffset, useCount);
        result.getLinks().addSelf(selfLink);
        result.getLinks().add("monitorList",
                Link.toMethod(MonitorController.class, "monitorOrUnmonitorObjectsByUsername", username).getHref(), "POST");
        // Skipped for an empty page, since no object key was found.
        if (objectKey != null) {
            result.getLinks()
                    .add("monitor", Link.toMethod(MonitorController.class, "monitorObjectByUsername", username, objectKey)
                            .getHref(), "POST");
            result.getLinks().add("unmonitor",
                    Link.toMethod(MonitorController.class, "unmonitorObjectByUsername", username, objectKey).getHref(),
                    "DELETE");
            // isMonitoring shares the unmonitor href and differs only in using GET.
            result.getLinks().add("isMonitoring", result.getLinks().get("unmonitor").getHref(), "GET");
        }
        boolean hasNextLink = useCount > 0 && useOffset + useCount < total;
        if (hasNextLink) {
            int nextOffset = useOffset + useCount;
            int nextCount = useCount;
            Link nextLink = getLink(username, nextOffset, nextCount);
            result.getLinks().add("next", nextLink);
        }

        boolean hasPrevLink = useOffset > 0;
        if (hasPrevLink) {
            // Steps back by the defaulted count: 30 rows, offset 4, count 10 gives -6, so previous
            // becomes offset 0, count 4.
            int prevOffset = useOffset - count;
            int prevCount = count;
            if (prevOffset < 0) {
                prevOffset = 0;
                prevCount = useOffset;
            }

            Link prevLink = getLink(username, prevOffset, prevCount);
            result.getLinks().add("previous", prevLink);
        }

        return result;
    }

    private static Link getLink(String username, int offset, int count) {
        // The controller method's path template is filled with the username by build, after the
        // offset and count queries are added.
        UriBuilder uriBuilder = UriBuilder.fromResource(MonitorController.class)
                .path(MonitorController.class, "listMonitorSubscriptionByUsername").queryParam("offset", offset)
                .queryParam("count", count);
        return new Link("~" + uriBuilder.build(username).toString());
    }
}
