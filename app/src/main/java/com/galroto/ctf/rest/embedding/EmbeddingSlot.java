package com.galroto.ctf.rest.embedding;

/**
 * Slot for requesting and embedding a linked entity into an {@link EmbeddingContainer}.
 */
public interface EmbeddingSlot {
    /**
     * Returns the link, which is used to retrieve the embeddable.
     *
     * @return ID of the slot.
     */
    String getId();

    /**
     * Embeds an {@link Embeddable} into this slot.
     *
     * @param embeddable the content of the embedding slot.
     */
    void embed(Embeddable embeddable);
}
