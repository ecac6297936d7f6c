/*
 * Builds one page of a wiki page list as a paged collection. It clamps the requested offset and
 * count to the list size and turns each selected row into a single-page entity. When a URI builder
 * is given, it also adds self, next and previous links that carry offset and count query
 * parameters.
 */
package com.galroto.ctf.rest.wiki.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;
import com.jalvinex.sf.server.services.wiki.WikiPageList;
import com.jalvinex.sf.server.services.wiki.WikiPageRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.core.UriBuilder;

@ApiModel(value = "WikiPages",
        description = "Wiki page collection"
)
@EntityVersion(1)
public class GetWikiPagesEntity extends PagedEntityCollection<GetWikiPageEntity> {
    
    public GetWikiPagesEntity(Collection<GetWikiPageEntity> items, int offset, int pageSize, int total) {
        super(items, offset, pageSize, total);
    }

    public static GetWikiPagesEntity fromWikiPageList(WikiPageList wpList, int offset, int count, UriBuilder linkBuilder, int resourceVersion) {
        Collection<GetWikiPageEntity> pages = new ArrayList<>();
        int total = wpList.size();
        // A negative count means every page from the offset to the end of the list.
        if (count < 0) {
            count = total;
        }
        // The offset is clamped into 0..total and the count into what remains. With total 10,
        // offset 8 and count 5, this gives useOffset 8 and useCount 2.
        int useOffset = (offset < 0) ? 0 : ((offset >= total) ? total : offset);
        int useCount = (count > total - useOffset) ? total - useOffset : count;
        if (useCount > 0) {
            final int startIndex = useOffset;
            final int endIndex = useOffset + useCount;
            for (int i = startIndex; i < endIndex; i++) {
                WikiPageRow wpr = (WikiPageRow) wpList.get(i);
                GetWikiPageEntity entity = GetWikiPageEntity.fromWikiPageRow(wpr, resourceVersion);
                pages.add(entity);
            }
        }
        GetWikiPagesEntity result = new GetWikiPagesEntity(pages, useOffset, useCount, total);
        if (linkBuilder != null) {
            Link selfLink = getLink(linkBuilder, useOffset, useCount);
            result.getLinks().addSelf(selfLink);
            // A next link exists only while rows remain after this page, and it asks for the same
            // count. For example, offset 2, count 5 and total 10 give a next offset of 7 with
            // count 5.
            boolean hasNextLink = useCount > 0 && useOffset + useCount < total;
            if (hasNextLink) {
                int nextOffset = useOffset + useCount;
                int nextCount = useCount;
                Link nextLink = getLink(linkBuilder, nextOffset, nextCount);
                result.getLinks().add("next", nextLink);
            }
            boolean hasPrevLink = useOffset > 0;
            if (hasPrevLink) {
                // The previous page steps back by the requested count and is shortened at the
                // start of the list. For example, offset 2 with count 5 gives -3, which becomes
                // offset 0 with count 2.
                int prevOffset = useOffset - count;
                int prevCount = count;
                if (prevOffset < 0) {
                    prevOffset = 0;
                    prevCount = useOffset;
                }
                Link prevLink = getLink(linkBuilder, prevOffset, prevCount);
                result.getLinks().add("previous", prevLink);
            }
        }
        return result;
    }

    private static Link getLink(UriBuilder linkBuilder, int offset, int count) {
        // The builder is cloned so the caller's builder is not changed by the added query
        // parameters and can be reused for each link. The built URI is prefixed with "~".
        UriBuilder uriBuilder = linkBuilder.clone().queryParam("offset", offset).queryParam("count", count);
        return new Link("~" + uriBuilder.build().toString());
    }

}
