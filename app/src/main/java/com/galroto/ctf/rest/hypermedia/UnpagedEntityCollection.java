/*
 * Wraps a given collection of entities as a collection entity that Jackson tags with the type name
 * "collection".
 */
package com.galroto.ctf.rest.hypermedia;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Collection;

@JsonTypeName("collection")
public class UnpagedEntityCollection<TItem extends AbstractEntity> extends AbstractEntityCollection<TItem>
{
    public UnpagedEntityCollection(Collection<TItem> items)
    {
        // Always passes false as the second argument to the parent constructor.
        super(items, false);
    }
}
