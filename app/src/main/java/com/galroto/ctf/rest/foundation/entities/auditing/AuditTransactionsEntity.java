/*
 * Builds one page of audit transactions from a full in-memory collection. The requested offset and
 * count are clamped to the collection size, and the page gets self, next and previous links whose
 * offset and count query parameters describe the neighbouring pages.
 */
package com.galroto.ctf.rest.foundation.entities.auditing;

import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.UriBuilder;

public class AuditTransactionsEntity extends PagedEntityCollection<AuditTransactionEntity> {

    public AuditTransactionsEntity(Collection<AuditTransactionEntity> items, int offset, int pageSize,
            int total) {
        super(items, offset, pageSize, total);
    }

    public static AuditTransactionsEntity fromAuditTransactionList(UriBuilder uriBuilder, String objectId,
            Collection<AuditTransactionEntity> transactions, int offset, int count, int resourceVersion) {
        List<AuditTransactionEntity> all = new ArrayList<>(transactions);
        Collection<AuditTransactionEntity> relevant = new ArrayList<>();

        int total = all.size();
        // The offset is clamped to 0..total, and a negative count means all items. Example: with
        // total 10, offset 4 and count 3 give useOffset 4 and useCount 3, returning items 4 to 6;
        // offset 8 and count 5 give useCount 2.
        int useOffset = (offset < 0) ? 0 : ((offset >= total) ? total : offset);
        if (count < 0) {
            count = total;
        }
        int useCount = (count > total - useOffset) ? total - useOffset : count;
        if (useCount > 0) {
            int startIndex = useOffset;
            int endIndex = useOffset + useCount;

            for (int i = startIndex; i < endIndex; i++) {
                AuditTransactionEntity entity = all.get(i);
                relevant.add(entity);
            }
        }

        AuditTransactionsEntity result = new AuditTransactionsEntity(relevant, useOffset, useCount, total);

        Link selfLink = getLink(uriBuilder, objectId, useOffset, useCount);
        result.getLinks().addSelf(selfLink);

        // The next page starts where this one ends and keeps the same size: with total 10, offset
        // 4 and count 3 it is offset 7, count 3.
        boolean hasNextLink = useCount > 0 && useOffset + useCount < total;
        if (hasNextLink) {
            int nextOffset = useOffset + useCount;
            int nextCount = useCount;
            Link nextLink = getLink(uriBuilder, objectId, nextOffset, nextCount);
            result.getLinks().add("next", nextLink);
        }

        boolean hasPrevLink = useOffset > 0;
        if (hasPrevLink) {
            // Steps back by the requested count, not the clamped one, and stops at zero. Offset 4
            // with count 3 gives previous offset 1, count 3; offset 2 with count 3 gives offset 0,
            // count 2.
            int prevOffset = useOffset - count;
            int prevCount = count;
            if (prevOffset < 0) {
                prevOffset = 0;
                prevCount = useOffset;
            }
            Link prevLink = getLink(uriBuilder, objectId, prevOffset, prevCount);
            result.getLinks().add("previous", prevLink);
        }

        return result;
    }

    private static Link getLink(UriBuilder pathBuilder, String objectId, int offset, int count) {
        // Expands the path template with objectId, keeps only its path, adds offset and count as
        // query parameters and puts a tilde in front of the result.
        UriBuilder uriBuilder = UriBuilder.fromPath(pathBuilder.build(objectId).getPath())
                .queryParam("offset", offset)
                .queryParam("count", count);
        return new Link('~' + uriBuilder.build().toString());
    }
}
