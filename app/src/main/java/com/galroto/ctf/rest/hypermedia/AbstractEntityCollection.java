/*
 * Wraps a collection of entities as one resource whose JSON carries the items and a paged flag
 * beside the inherited _links and _embedded. Membership, iteration and size calls go straight to
 * the wrapped collection, and an embedding request for a link id fans out to every item, so a link
 * such as "owner" yields one slot per item rather than one on the collection.
 */
package com.galroto.ctf.rest.hypermedia;

import com.galroto.ctf.rest.embedding.EmbeddingException;
import com.galroto.ctf.rest.embedding.EmbeddingSlot;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class AbstractEntityCollection<TItem extends AbstractEntity>
extends AbstractEntity
{
    private final Collection<TItem> items;

    private final boolean paged;

    /**
     * Keeps the collection it is given, so later changes to that collection show up in the
     * serialized items.
     */
    public AbstractEntityCollection(Collection<TItem> items, boolean paged)
    {
        this.items = items;
        this.paged = paged;
    }

    @JsonProperty("paged")
    public boolean isPaged()
    {
        return paged;
    }

    @JsonProperty("items")
    public Collection<TItem> getItems()
    {
        return items;
    }

    @JsonIgnore
    public boolean contains(TItem arg0)
    {
        return items.contains(arg0);
    }

    @JsonIgnore
    public boolean containsAll(Collection<?> arg0)
    {
        return items.containsAll(arg0);
    }

    @JsonIgnore
    public Iterator<TItem> iterator()
    {
        return items.iterator();
    }

    @JsonIgnore
    public int size()
    {
        return items.size();
    }

    @Override
    public Collection<EmbeddingSlot> getEmbeddingSlot(String id)
        throws EmbeddingException
    {
        if (id.equals(Link.SELF))
        {
            // resource is contained in _links of an enclosing resource
            return Collections.emptyList();
        }

        // Each item supplies the slot from its own getLinkSlot, so one item lacking the link, or
        // holding a templated, external or non-GET link, makes the whole call throw; empty items
        // give an empty list.
        Collection<EmbeddingSlot> slots = new LinkedList<>();

        // find resource links of wrapped resource
        for (AbstractEntity resource : items)
        {
            slots.add(resource.getLinkSlot(id));
        }

        return slots;
    }
}
