/*
 * Pages a tracker's list of transition data into workflow entities that carry no links of their
 * own. The collection gets self, next and previous links to the WorkflowController resource. The
 * offset is clamped into the list, and a count of 0 or less takes the whole list. The clamped
 * offset and count feed both the slice and the links.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;
import com.galroto.ctf.rest.tracker.controller.WorkflowController;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.UriBuilder;

@ApiModel(value = "ListTrackerWorkflows", description = "Model to describe about list of tracker workflows")
@EntityVersion(1)
public class ListWorkflowEntity extends PagedEntityCollection<GetTrackerWorkflowEntity> {

    public ListWorkflowEntity(Collection<GetTrackerWorkflowEntity> items, int offset, int pageSize, int total) {
        super(items, offset, pageSize, total);
    }

    public static ListWorkflowEntity fromTransitionList(List<TransitionData> list, String trackerId, String fieldId,
            int offset, int count, int version) {
        Collection<GetTrackerWorkflowEntity> transitions = new ArrayList<GetTrackerWorkflowEntity>();
        int total = list.size();
        int useOffset = offset < 0 ? 0 : (offset >= total ? total : offset);
        int useCount;
        // A count of 0 or less is not trimmed against the offset the way a positive count is, so
        // useCount becomes total.
        if (count <= 0) {
            useCount = total;
        }
        else {
            useCount = count > total - useOffset ? (total - useOffset) : count;
        }
        if (useCount >= 0) {
            int startIndex = useOffset;
            // Caps the end at total, so the loop stays within the list when useCount is total and
            // the offset is above 0. Total 8, offset 3 and count 0 convert rows 3 to 7.
            int endIndex = useOffset + useCount >= total ? total : useOffset + useCount;
            for (int i = startIndex; i < endIndex; i++) {
                TransitionData row = list.get(i);
                // Passing false leaves each item without its own links; only the collection
                // carries links.
                GetTrackerWorkflowEntity entity = GetTrackerWorkflowEntity.fromTransitionRow(row, trackerId, false);
                transitions.add(entity);
            }
        }
        ListWorkflowEntity listEntity = new ListWorkflowEntity(transitions, useOffset, useCount, total);
        UriBuilder.fromResource(WorkflowController.class);
        Link selfLink = getLink(trackerId, useOffset, useCount);
        listEntity.getLinks().addSelf(selfLink);
        // Total 8, offset 0 and count 3 give a next link at offset 3, count 3.
        boolean hasNextLink = useCount > 0 && useOffset + useCount < total;
        if (hasNextLink) {
            int nextOffset = useOffset + useCount;
            int nextCount = useCount;
            Link nextLink = getLink(trackerId, nextOffset, nextCount);
            listEntity.getLinks().add("next", nextLink);
        }
        boolean hasPrevLink = useOffset > 0;
        if (hasPrevLink) {
            // Steps back by the requested count, or by useCount when count is 0 or less. If that
            // passes 0 it is cut to start at 0, with count equal to useOffset.
            int prevCount = count > 0 ? count : useCount;
            int prevOffset = useOffset - prevCount;
            if (prevOffset < 0) {
                prevOffset = 0;
                prevCount = useOffset;
            }
            Link prevLink = getLink(trackerId, prevOffset, prevCount);
            listEntity.getLinks().add("previous", prevLink);
        }

        return listEntity;
    }

    /**
     * Query parameters are added before the resource template is expanded with trackerId. The
     * tilde prefix matches the other link builders in these entities.
     */
    private static Link getLink(String trackerId, int offset, int count) {
        UriBuilder uriBuilder = UriBuilder.fromResource(WorkflowController.class).queryParam("offset", offset)
                .queryParam("count", count);
        return new Link("~" + uriBuilder.build(trackerId).toString());

    }
}
