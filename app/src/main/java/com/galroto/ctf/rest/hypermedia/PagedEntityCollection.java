/*
 * Adds paging metadata (offset, page size, total) to an entity collection that is always marked
 * paged, and attaches next and prev links only when a neighbouring page exists.
 */
package com.galroto.ctf.rest.hypermedia;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Collection;

@JsonTypeName("collection")
public class PagedEntityCollection <TItem extends AbstractEntity>
extends AbstractEntityCollection<TItem> {
    private final int offset;
    private final int pageSize;
    private final int total;

    public PagedEntityCollection(Collection<TItem> items, int offset,
                           int pageSize, int total)
    {
        super(items, true);
        this.offset = offset;
        this.pageSize = pageSize;
        this.total = total;
    }

    @JsonProperty("offset")
    public int getOffset()
    {
        return offset;
    }

    @JsonProperty("pageSize")
    public int getPageSize()
    {
        return pageSize;
    }

    @JsonProperty("total")
    public int getTotal()
    {
        return total;
    }

    public void setNextLink(Link link)
    {
        // Example: offset 20, pageSize 10, total 30 gives 30 < 30, which is false, so no next link
        // is added; a total of 31 would add it.
        if (offset + pageSize < total)
        {
            links.add("next", link);
        }
    }

    public void setPrevLink(Link link)
    {
        // Any offset past the first item counts as having a previous page; offset 0 adds nothing.
        if (offset > 0)
        {
            links.add("prev", link);
        }
    }

    public void setAdjustPageSizeLink(Link link)
    {
        links.add("adjustPageSize", link);
    }
}
