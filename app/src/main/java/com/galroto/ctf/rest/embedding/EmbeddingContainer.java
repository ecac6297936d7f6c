package com.galroto.ctf.rest.embedding;

import java.util.Collection;

/**
 * An object holding links that can be expanded into {@link Embeddable}s.
 */
public interface EmbeddingContainer {
    /**
     * Returns the embedding slots, which lie at a certain link.
     *
     * @param linkId name of the link, for which the embedding slots should be returned.
     * @return the embedding slots at the given link.
     */
    Collection<EmbeddingSlot> getEmbeddingSlot(String linkId) throws EmbeddingException;
}
