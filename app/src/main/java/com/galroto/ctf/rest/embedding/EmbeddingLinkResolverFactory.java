package com.galroto.ctf.rest.embedding;

import java.net.URI;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Factory for creating instances of {@link EmbeddingLinkResolver}s.
 */
public interface EmbeddingLinkResolverFactory {
    /**
     * Called once per GET response whose entity is a container.
     */
    EmbeddingLinkResolver createResolver(URI baseUri, MultivaluedMap<String, String> headers);
}
