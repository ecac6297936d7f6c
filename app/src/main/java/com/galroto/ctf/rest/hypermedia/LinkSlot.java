package com.galroto.ctf.rest.hypermedia;

import com.galroto.ctf.rest.embedding.Embeddable;
import com.galroto.ctf.rest.embedding.EmbeddingSlot;

/**
 * Ties an embedding target to the link it came from. embed stores the object in the owning
 * resource's "_embedded" under the link name.
 */
class LinkSlot
    implements EmbeddingSlot
{
    private final String name;
    private final Link link;
    private final AbstractEntity resource;

    /**
     * Creates a new {@code LinkSlot} instance.
     *
     * @param resource parent resource
     * @param linkName link name
     * @param link link in resource
     */
    public LinkSlot(AbstractEntity resource, String linkName, Link link)
    {
        this.resource = resource;
        this.name = linkName;
        this.link = link;
    }

    @Override
    public String getId()
    {
        return name;
    }

    @Override
    public void embed(Embeddable object)
    {
        // The object must be an AbstractEntity, or this cast throws ClassCastException.
        resource.embed(name, (AbstractEntity) object);
    }

    public Link getLink()
    {
        return link;
    }
}
