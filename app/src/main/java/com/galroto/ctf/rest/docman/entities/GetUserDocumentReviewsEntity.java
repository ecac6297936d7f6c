/*
 * Builds a paged collection of user document reviews from either a created-review list or an
 * outstanding-review list. Both fromReviews overloads clamp the requested window to the list,
 * convert only the rows inside it through GetUserDocumentReviewEntity.fromReview and then call
 * addPaginationLinks, which derives self, next and previous links from the clamped offset and
 * count. The overloads differ only in the row type they read.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;
import com.jalvinex.sf.server.services.docman.CreatedReviewList;
import com.jalvinex.sf.server.services.docman.CreatedReviewRow;
import com.jalvinex.sf.server.services.docman.OutstandingReviewList;
import com.jalvinex.sf.server.services.docman.OutstandingReviewRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.UriBuilder;

@ApiModel(value = "UserDocumentReviews", description = "User document review collection")
@EntityVersion(1)
public class GetUserDocumentReviewsEntity extends PagedEntityCollection<GetUserDocumentReviewEntity> {
    
    public GetUserDocumentReviewsEntity(Collection<GetUserDocumentReviewEntity> items, int offset, int pageSize,
            int total) {
        super(items, offset, pageSize, total);
    }
    
    public static GetUserDocumentReviewsEntity fromReviews(CreatedReviewList reviews, int offset, int count,
            UriBuilder linkBuilder, int resourceVersion) {
        List<GetUserDocumentReviewEntity> entities = new ArrayList<GetUserDocumentReviewEntity>();
        // A null list counts as empty, so no row is read, and a negative count asks for the whole
        // list.
        int total = reviews == null ? 0 : reviews.size();
        if (count < 0) {
            count = total;
        }
        // The offset is clamped to 0..total and the count to the rows left after it. Example:
        // total 10, offset 8, count 5 gives useOffset 8 and useCount 2, so rows 8 and 9 are
        // converted; offset -2 starts at 0.
        int useOffset = offset < 0 ? 0 : offset >= total ? total : offset;
        int useCount = count > total - useOffset ? total - useOffset : count;
        if (useCount > 0) {
            int startIndex = useOffset;
            int endIndex = useOffset + useCount;
            for (int i = startIndex; i < endIndex; i++) {
                CreatedReviewRow crr = reviews.get(i);
                GetUserDocumentReviewEntity entity = GetUserDocumentReviewEntity.fromReview(crr, resourceVersion);
                entities.add(entity);
            }
        }
        // The collection records the offset as requested and the count after a negative value is
        // replaced, while the links use the clamped values.
        GetUserDocumentReviewsEntity result = new GetUserDocumentReviewsEntity(entities, offset, count,
                total);
        addPaginationLinks(result, linkBuilder, useOffset, useCount, count, total);
        return result;
    }
    
    /**
     * Same windowing and linking as the created-review overload, reading outstanding rows instead.
     */
    public static GetUserDocumentReviewsEntity fromReviews(OutstandingReviewList reviews, int offset, int count,
            UriBuilder linkBuilder, int resourceVersion) {
        List<GetUserDocumentReviewEntity> entities = new ArrayList<GetUserDocumentReviewEntity>();
        int total = reviews == null ? 0 : reviews.size();
        if (count < 0) {
            count = total;
        }
        int useOffset = offset < 0 ? 0 : offset >= total ? total : offset;
        int useCount = count > total - useOffset ? total - useOffset : count;
        if (useCount > 0) {
            int startIndex = useOffset;
            int endIndex = useOffset + useCount;
            for (int i = startIndex; i < endIndex; i++) {
                OutstandingReviewRow orr = reviews.get(i);
                GetUserDocumentReviewEntity entity = GetUserDocumentReviewEntity.fromReview(orr, resourceVersion);
                entities.add(entity);
            }
        }
        GetUserDocumentReviewsEntity result = new GetUserDocumentReviewsEntity(entities, offset, count,
                total);
        addPaginationLinks(result, linkBuilder, useOffset, useCount, count, total);
        return result;
    }
    
    private static void addPaginationLinks(GetUserDocumentReviewsEntity entity, UriBuilder linkBuilder, int offset,
            int count, int requestedCount, int total) {
        // Without a link builder no links are added at all.
        if (linkBuilder != null) {
            // Create a 'self' link
            Link selfLink = getLink(linkBuilder, offset, count);
            entity.getLinks().addSelf(selfLink);
            
            // If necessary, create a 'next' link
            boolean hasNextLink = count > 0 && offset + count < total;
            if (hasNextLink) {
                int nextOffset = offset + count;
                int nextCount = count;
                Link nextLink = getLink(linkBuilder, nextOffset, nextCount);
                entity.getLinks().add("next", nextLink);
            }
            
            // If necessary, create a 'prev' link
            boolean hasPrevLink = offset > 0;
            if (hasPrevLink) {
                // The previous page steps back by the requested count and asks for the requested
                // count. If that step would go below zero, it starts at 0 and covers just the rows
                // before this page. Example: offset 3 with count 5 gives previous offset 0, count
                // 3.
                int prevOffset = offset - requestedCount;
                int prevCount = requestedCount;
                if (prevOffset < 0) {
                    prevOffset = 0;
                    prevCount = offset;
                }
                Link prevLink = getLink(linkBuilder, prevOffset, prevCount);
                entity.getLinks().add("previous", prevLink);
            }
        }
    }
    
    private static Link getLink(UriBuilder linkBuilder, int offset, int count) {
        // The builder is cloned before adding query parameters because UriBuilder is mutable, so
        // the self, next and previous links don't pile up each other's offset and count.
        UriBuilder uriBuilder = linkBuilder.clone().queryParam("offset", offset).queryParam("count", count);
        return new Link("~" + uriBuilder.build().toString());
    }
}
