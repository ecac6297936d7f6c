/*
 * Builds one page of a document's reviews as a paged collection. fromReviews slices the review
 * list by offset and count and converts each row with GetDocumentReviewEntity.fromReview. When a
 * link builder is given, it adds self, next and previous links, each built by getLink with offset
 * and count query parameters.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;
import com.jalvinex.sf.server.services.docman.DocumentReviewList;
import com.jalvinex.sf.server.services.docman.DocumentReviewRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.UriBuilder;

@ApiModel(value = "DocumentReviews", description = "Document review collection")
@EntityVersion(1)
public class GetDocumentReviewsEntity extends PagedEntityCollection<GetDocumentReviewEntity> {

    public GetDocumentReviewsEntity(Collection<GetDocumentReviewEntity> items, int offset, int pageSize,
            int total) {
        super(items, offset, pageSize, total);
    }

    /**
     * Returns one page of the reviews of a document. A null list counts as empty, and a negative
     * count means all rows. The offset is clamped to [0, total] and the count is cut to the
     * remaining rows.
     */
    public static GetDocumentReviewsEntity fromReviews(DocumentReviewList<DocumentReviewRow> reviews, int offset,
            int count, UriBuilder linkBuilder, int resourceVersion) {
        List<GetDocumentReviewEntity> entities = new ArrayList<GetDocumentReviewEntity>();
        int total = reviews == null ? 0 : reviews.size();
        if (count < 0) {
            count = total;
        }
        int useOffset = offset < 0 ? 0 : offset >= total ? total : offset;
        // With total 10, offset 8 and count 5, useCount is 10 - 8 = 2.
        int useCount = count > total - useOffset ? total - useOffset : count;
        // A null list gives total 0 and useCount 0, so reviews.get is never reached on null.
        if (useCount > 0) {
            int endIndex = useOffset + useCount;
            for (int i = useOffset; i < endIndex; i++) {
                entities.add(GetDocumentReviewEntity.fromReview(reviews.get(i), resourceVersion));
            }
        }
        GetDocumentReviewsEntity result = new GetDocumentReviewsEntity(entities, useOffset, useCount, total);
        // With a null builder the page carries no links at all.
        if (linkBuilder != null) {
            result.getLinks().addSelf(getLink(linkBuilder, useOffset, useCount));
            // A next link needs a non-empty page and rows left after it.
            if (useCount > 0 && useOffset + useCount < total) {
                result.getLinks().add("next", getLink(linkBuilder, useOffset + useCount, useCount));
            }
            if (useOffset > 0) {
                // Previous steps back by the requested count, so offset 8 and count 5 give offset
                // 3, count 5. Offset 3 would go below 0, so it gives offset 0, count 3. A negative
                // count was already set to total, so previous then starts at 0.
                int prevOffset = useOffset - count;
                int prevCount = count;
                if (prevOffset < 0) {
                    prevOffset = 0;
                    prevCount = useOffset;
                }
                result.getLinks().add("previous", getLink(linkBuilder, prevOffset, prevCount));
            }
        }
        return result;
    }

    private static Link getLink(UriBuilder linkBuilder, int offset, int count) {
        // Cloning keeps the caller's builder unchanged.
        UriBuilder uriBuilder = linkBuilder.clone().queryParam("offset", offset).queryParam("count", count);
        return new Link("~" + uriBuilder.build().toString());
    }
}
