package com.galroto.ctf.rest.embedding;

/**
 * A resolver can be used to retrieve a linked embeddable.
 */
public interface EmbeddingLinkResolver {
    /**
     * May throw EmbeddingException, which surfaces as HTTP 400, when the slot cannot be resolved.
     */
    Embeddable resolve(EmbeddingSlot slot) throws EmbeddingException;
}
