package com.galroto.ctf.rest.embedding;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

/**
 * Filter to expand link in result list. When requesting any resource the $embed parameter
 * can be used to expand links in the result list of this resource.
 * </p>
 * The filter will expand either linked entities or a list of linked entities.
 * All relations that should be expand can be defined using a period separated list in the brackets.
 */
@Priority(Priorities.ENTITY_CODER + 1)
public class EmbeddingFilter implements ContainerResponseFilter {

    private static final String EMBED_PARAMETER = "$embed";

    private final EmbeddingLinkResolverFactory resolverFactory;
    private final int maxEmbeddingDepth;

    public EmbeddingFilter(EmbeddingLinkResolverFactory resolverFactory, int maxEmbeddingDepth) {
        this.resolverFactory = resolverFactory;
        this.maxEmbeddingDepth = maxEmbeddingDepth;
    }

    /* (non-Javadoc)
     * @see javax.ws.rs.container.ContainerResponseFilter#filter(javax.ws.rs.container.ContainerRequestContext, javax.ws.rs.container.ContainerResponseContext)
     */
    public void filter(ContainerRequestContext requestContext,
                       ContainerResponseContext responseContext) throws IOException {
        // May be null for responses without a body.
        Object entity = responseContext.getEntity();

        // Only expand entity response for GET requests

        if ((!requestContext.getMethod().equals("GET")) || (entity == null)) {
            // Non-GET responses and empty bodies leave the response unchanged.
            return;
        }

        // Entities that are not containers pass through, and $embed is ignored for them.
        if (entity instanceof EmbeddingContainer) {
            EmbeddingContainer container = (EmbeddingContainer) entity;
            // A new resolver is built per response from this request's base URI and headers.
            EmbeddingLinkResolver resolver = resolverFactory.createResolver(requestContext.getUriInfo().getBaseUri(), requestContext.getHeaders());
            Embedder embedder = new Embedder(container, resolver, maxEmbeddingDepth);

            // $embed may be repeated in the query string. The result is null when the parameter is
            // absent.
            Collection<String> linkPathsToExpand = requestContext.getUriInfo().getQueryParameters().get(EMBED_PARAMETER);

            if (linkPathsToExpand != null) {
                // Make linkpaths set distinct
                linkPathsToExpand = new HashSet<>(linkPathsToExpand);
                for (String linkPath : linkPathsToExpand) {
                    // split takes a regex, so the period is escaped. For example, "a.b" becomes
                    // ["a", "b"]. Each path is expanded on its own, so a prefix shared by two
                    // paths is resolved again.
                    embedder.embed(linkPath.split("\\."));
                }
            }
        }
    }
}
