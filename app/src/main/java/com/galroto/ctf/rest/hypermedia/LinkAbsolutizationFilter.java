/*
 * Rewrites the links of any AbstractEntity response into absolute URLs against the base URI of the
 * request's resource space before the response is written. The filter hands the entity to a
 * recursive helper that walks collection items, then the entity's own links, then its embedded
 * entities, replacing each link in place; a MalformedURLException anywhere becomes a 500 error.
 */
package com.galroto.ctf.rest.hypermedia;

import com.galroto.rest.RestException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Map;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

/**
 * Converts resource space-relative links to absolute URLs in all responses.
 */
@Priority(4000)
public class LinkAbsolutizationFilter
    implements ContainerResponseFilter
{
    private static void convertLinksToAbsoluteFormat(
        AbstractEntity entity,
        URI baseUri)
        throws MalformedURLException
    {
        if (entity instanceof AbstractEntityCollection<?>)
        {
            AbstractEntityCollection<AbstractEntity> collection =
                (AbstractEntityCollection<AbstractEntity>) entity;

            for (AbstractEntity resource: collection.getItems())
            {
                convertLinksToAbsoluteFormat(resource, baseUri);
            }
        }

        AbstractEntity resource = entity;

        Map<String, Link> links = resource.getLinks();
        for (Map.Entry<String, Link> entry: links.entrySet())
        {
            // Putting under a key that is already present only swaps the value, so the map is not
            // structurally changed while its entry set is being iterated.
            links.put(entry.getKey(), entry.getValue().toAbsoluteLink(baseUri));
        }

        Map<String, AbstractEntity> embeddedResources = resource.getEmbeddedEntities();
        if (embeddedResources != null)
        {
            for (AbstractEntity embedded: embeddedResources.values())
            {
                convertLinksToAbsoluteFormat(
                    embedded, baseUri);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void filter(
        final ContainerRequestContext requestContext,
        final ContainerResponseContext responseContext
    ) throws IOException
    {
        Object entity = responseContext.getEntity();
        if (entity instanceof AbstractEntity)
        {
            try
            {
                convertLinksToAbsoluteFormat(
                    (AbstractEntity) entity,
                    ResourceSpace.get(requestContext).getBaseUri());
            }
            catch (MalformedURLException e)
            {
                throw new RestException(500, "linkConversionFailed");
            }
        }
    }
}
