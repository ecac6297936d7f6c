package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.rest.docman.controller.WorkflowController;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.UriBuilder;

/**
 * Page of folder workflow transitions, built by slicing an in-memory list and adding self, next
 * and previous links.
 */
@ApiModel(value = "ListFolderWorkflows", description = "Model to describe about list of folder workflows")
@EntityVersion(1)
public class ListWorkflowEntity extends PagedEntityCollection<GetFolderWorkflowEntity> {
    /**
     * Constructor
     * @param membersIn
     *            Members of collection
     * @param offsetIn
     *            query offset
     * @param countIn
     *            number of members in page
     * @param totalIn
     *            Total Size of Collection
     */
    public ListWorkflowEntity(Collection<GetFolderWorkflowEntity> membersIn, int offsetIn,
            int countIn, int totalIn) {
        super(membersIn, offsetIn, countIn, totalIn);
    }

    /**
     * generates a list of Workflow Transitions entity.
     * @param list
     *            list of transitions
     * @param folderId
     *            Id of the DocumentFolder
     * @param fieldId
     *            Field id
     * @param queryOffset
     *            query offset
     * @param queryCount
     *            query count
     * @param version
     *            entity version
     * @return ListWorkflowEntity
     */
    public static ListWorkflowEntity fromTransitionList(final List<TransitionData> list, String folderId,
            String fieldId, int queryOffset, int queryCount, final int version) {
        final Collection<GetFolderWorkflowEntity> transitions = new ArrayList<>();

        final int querySize = list.size();
        // Clamps the requested offset into [0, size], so an offset past the end gives an empty
        // page instead of an exception.
        final int offset = (queryOffset < 0) ? 0 : (queryOffset >= querySize) ? querySize : queryOffset;
        // set the count to the available set size - offset (if it overflows)
        final int count = queryCount <= 0 ? querySize : (offset + queryCount > querySize) ? querySize
                - offset : queryCount;
        if (count >= 0) {
            final int firstIndex = offset;
            // Bounded by the list size because a non-positive queryCount makes count the whole
            // size even when offset > 0; size 10, offset 4, count 0 returns items 4 to 9.
            final int lastIndex = ((offset + count) >= querySize) ? querySize : offset + count;
            for (int index = firstIndex; index < lastIndex; index++) {
                final TransitionData row = list.get(index);
                final GetFolderWorkflowEntity entity = GetFolderWorkflowEntity.fromTransitionRow(row, folderId,
                        false);
                transitions.add(entity);
            }
        }
        // The total is the full list size, not the page size.
        final ListWorkflowEntity listEntity = new ListWorkflowEntity(transitions, offset, count, querySize);
        final UriBuilder builder = UriBuilder.fromResource(WorkflowController.class);
        final Link selfLink = getLink(folderId, offset, count);

        listEntity.getLinks().addSelf(selfLink);

        // Requires count > 0 so an empty page never links to a next page at the same offset.
        final boolean hasNext = count > 0 && ((offset + count) < querySize);
        if (hasNext) {
            final int nextOffset = offset + count;
            final int nextCount = count;
            final Link nextLink = getLink(folderId, nextOffset, nextCount);
            listEntity.getLinks().add("next", nextLink);
        }

        final boolean hasPrevious = offset > 0;
        if (hasPrevious) {
            // Steps back by the requested queryCount, not the clamped count. Size 10, offset 8,
            // count 5 gives a page of 2 whose previous link is offset 3, count 5.
            int nextOffset = offset - queryCount;
            int nextCount = queryCount;
            // Offset 3, count 5 would go negative, so previous becomes offset 0, count 3, ending
            // where this page starts.
            if (nextOffset < 0 || queryCount <= 0) {
                nextOffset = 0;
                nextCount = offset;
            }
            final Link nextLink = getLink(folderId, nextOffset, nextCount);
            listEntity.getLinks().add("previous", nextLink);
        }
        return listEntity;
    }

    /**
     * creates offset link
     * @param pathParamId
     *            path param id
     * @param nextOffset
     *            offset
     * @param nextCount
     *            count
     * @return link
     */
    private static Link getLink(String pathParamId, int nextOffset, int nextCount) {
        final UriBuilder builder = UriBuilder.fromResource(WorkflowController.class)
                .queryParam("offset", nextOffset).queryParam("count", nextCount);
        // The resource path takes pathParamId, and the result is prefixed with "~".
        return new Link("~" + builder.build(pathParamId).toString());
    }

}
