package com.galroto.ctf.rest.hypermedia;

import com.galroto.ctf.rest.embedding.Embeddable;
import com.galroto.ctf.rest.embedding.EmbeddingContainer;
import com.galroto.ctf.rest.embedding.EmbeddingException;
import com.galroto.ctf.rest.embedding.EmbeddingSlot;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for all hypertext REST resources.
 */
public abstract class AbstractEntity
    extends TypedEntity
    implements EmbeddingContainer, Embeddable
{
    /**
     * Never null: the constructors replace a null argument with an empty map, so getLinkSlot and
     * LinkAbsolutizationFilter can use it without a check.
     */
    protected LinkMap links;
    /**
     * Stays null until the first embed call, so resources with nothing embedded leave "_embedded"
     * out of the JSON (NON_NULL).
     */
    protected Map<String, AbstractEntity> embedded;

    /**
     * Constructs a new {@code AbstractEntity} object with given link map.
     *
     * @param links map with resource links
     */
    public AbstractEntity(LinkMap links)
    {
        this.links = (links != null) ? links : new LinkMap();
    }

    /**
     * Constructs a new empty {@code AbstractEntity} object.
     */
    public AbstractEntity()
    {
        this(new LinkMap());
    }

    /**
     * Embeds a given resource under a given link id.
     *
     * @param linkName link id
     * @param resource resource to be embedded
     */
    protected void embed(String linkName, AbstractEntity resource)
    {
        if (embedded == null)
        {
            embedded = new HashMap<>();
        }

        // A second embed under the same link name replaces the earlier resource.
        embedded.put(linkName, resource);
    }

    /**
     * The map of links.
     *
     * @return map of links
     */
    @JsonProperty("_links")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    public LinkMap getLinks()
    {
        return links;
    }

    /**
     * The map of embedded objects.
     *
     * @return map of embedded objects or {@code null} if nothing is embedded
     */
    @JsonProperty("_embedded")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public Map<String, AbstractEntity> getEmbeddedEntities()
    {
        return embedded;
    }

    /**
     * Retrieves a LinkSlot instance for a given link. The link has to point
     * to another resource from the same resource space.
     *
     * @param id link id
     * @return LinkSlot instance
     */
    protected LinkSlot getLinkSlot(String id)
        throws EmbeddingException
    {
        // Only a link that starts with "~/", is not templated and has no method or GET can be
        // embedded; each other case fails with its own error key.
        Link link = links.get(id);
        if (link == null)
        {
            throw new EmbeddingException("embedding.unknownLink", "unknown link");
        }
        else if (Boolean.TRUE.equals(link.isTemplated()))
        {
            throw new EmbeddingException(
                "embedding.linkTemplated", "templated links cannot be embedded");
        }
        else if (!link.isResourceSpaceRelative())
        {
            throw new EmbeddingException(
                "embedding.externalLink", "link points outside resource space");
        }

        String method = link.getMethod();
        // A null method passes, because a link without a method is taken as GET.
        if (method != null && !method.equals("GET"))
        {
            throw new EmbeddingException(
                "embedding.unsupportedMethod",
                "link cannot be embedded as the method is unsupported");
        }

        return new LinkSlot(this, id, link);
    }

    /**
     * Returns this resource in the form of a given resource version, filling in default links
     * where a subclass defines them. Subclasses override this for the versions they support; the
     * base class cannot interpret any version.
     *
     * @param version resource version
     * @return the resource in the form of the given version
     * @throws IllegalArgumentException if the version is not supported
     */
    public AbstractEntity closeAsVersion(int version)
    {
        // default, cannot interpret version
        throw new IllegalArgumentException();
    }

    @Override
    public Collection<EmbeddingSlot> getEmbeddingSlot(String id)
        throws EmbeddingException
    {
        // id must not be null. Asking to embed "self" yields no slots rather than an error.
        if (id.equals(Link.SELF))
        {
            // resource is contained in _links of an enclosing resource
            return Collections.emptyList();
        }

        return Arrays.<EmbeddingSlot>asList(getLinkSlot(id));
    }
}
