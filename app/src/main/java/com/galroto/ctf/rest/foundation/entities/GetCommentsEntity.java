/*
 * Builds one page of a comment list as a paged collection with hypermedia links. fromCommentList
 * clamps the requested offset and count to the list size and converts each CommentRow in that
 * window through GetCommentEntity.fromCommentData. It then adds a self link plus optional next and
 * previous links, each built by getLink from the CommentController resource path with sortby,
 * offset and count query parameters.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.foundation.SortableCommentList;
import com.galroto.ctf.rest.foundation.controller.CommentController;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;
import com.jalvinex.sf.server.services.comment.CommentList;
import com.jalvinex.sf.server.services.comment.CommentRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.core.UriBuilder;

/**
 * List of comments.
 */
@ApiModel(value = "Comments", description = "Collection of comments")
@EntityVersion(1)
public class GetCommentsEntity extends PagedEntityCollection<GetCommentEntity> {
    public GetCommentsEntity(
            Collection<GetCommentEntity> items,
            int offset,
            int pageSize,
            int total) {
        super(items, offset, pageSize, total);
    }
    
    public static GetCommentsEntity fromCommentList(
            String objectId,
            SortableCommentList sortableList,
            int offset, int count, int version) {
        Collection<GetCommentEntity> comments = new ArrayList<GetCommentEntity>();
        CommentList list = sortableList.getCommentList(null);
        // Need to check offsets first
        int total = list.size();
        // Offset is clamped into 0..total. For example, -5 becomes 0, and 40 on a 25-item list
        // becomes 25, which then yields an empty page.
        int useOffset = offset < 0 ? 0 : ((offset >= total) ? total : offset);
        // A negative count asks for everything from the offset to the end of the list.
        if (count < 0) {
            count = total;
        }
        // Example: total 25, offset 20 and count 10 give useCount 5, covering indexes 20 to 24.
        int useCount = (useOffset + count ) > total ? total - useOffset : count;
        if (useCount > 0) {
            int startIndex = useOffset;
            int endIndex = useOffset + useCount;
            for (int i = startIndex; i < endIndex; i++) {
                CommentRow row = (CommentRow) list.get(i);
                GetCommentEntity entity = GetCommentEntity.fromCommentData(row, version);
                comments.add(entity);
            }
        }
        GetCommentsEntity result = new GetCommentsEntity(comments, useOffset, useCount, total); 

        // Add the links
        UriBuilder uriBuilder = UriBuilder.fromResource(CommentController.class); 
        // Self
        Link selfLink = getLink(uriBuilder, objectId, sortableList.getSortby(), useOffset, useCount);
        result.getLinks().addSelf(selfLink);
        // next - if there are more comments to fetch
        boolean hasNextLink = useCount > 0 && (useOffset + useCount  < total);
        if (hasNextLink) {
            int nextOffset = useOffset + useCount;
            int nextCount = useCount;
            Link nextLink = getLink(uriBuilder, objectId, sortableList.getSortby(), nextOffset, nextCount);
            result.getLinks().add("next", nextLink);
        }
        // previous - if there are previous comments (offset > 0)
        boolean hasPrevLink = useOffset > 0;
        if (hasPrevLink) {
            // The previous window uses the requested count, not the clamped one. Offset 3 with
            // count 10 would start at -7, so it is pinned to 0 with count 3, covering just the
            // items before this page.
            int prevCount = count;
            int prevOffset = useOffset - prevCount;
            if (prevOffset < 0) {
                prevOffset = 0;
                prevCount = useOffset;
            }
            Link prevLink = getLink(uriBuilder, objectId, sortableList.getSortby(), prevOffset, prevCount);
            result.getLinks().add("previous", prevLink);
        }
        return result;
    }

    private static Link getLink(
            UriBuilder pathBuilder,
            String objectId,
            String sortBy,
            int offset, int count) {
        // The resource template is expanded with objectId, then rebuilt from that path alone so
        // only the three query parameters are appended.
        UriBuilder uriBuilderPrev = UriBuilder.fromPath(pathBuilder.build(objectId).getPath())
            .queryParam("sortby", sortBy)
            .queryParam("offset", offset)
            .queryParam("count", count);
        return new Link("~" + uriBuilderPrev.build().toString());
    }
}
