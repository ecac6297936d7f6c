package com.galroto.ctf.rest.embedding;

import java.util.Collection;

/**
 * This class is used to expand links within an {@link EmbeddingContainer}.
 */
public class Embedder {

    private final EmbeddingContainer container;
    private final EmbeddingLinkResolver resolver;
    private final int maxDepth;


    public Embedder(EmbeddingContainer container, EmbeddingLinkResolver resolver, int maxDepth) {
        this.container = container;
        this.resolver = resolver;
        this.maxDepth = maxDepth;
    }


    /**
     * Recursive walk in which depth is the index into linkPath of the link expanded at this level.
     */
    private void embed(EmbeddingContainer container, String[] linkPath, int depth) throws EmbeddingException {
        // Stops at the end of the path or at maxDepth. With maxDepth 2, the path a.b.c expands
        // only a and b. A maxDepth of 0 expands nothing.
        if (depth >= linkPath.length || depth == maxDepth) {
            return;
        }

        String linkId = linkPath[depth];
        Collection<EmbeddingSlot> slots = container.getEmbeddingSlot(linkId);

        // Each slot is filled before its contents are descended into.
        for (EmbeddingSlot slot : slots) {
            Embeddable contained = resolver.resolve(slot);
            slot.embed(contained);
            // Only embeddables that are themselves containers continue the path; any other kind
            // ends that branch.
            if (contained instanceof EmbeddingContainer) {
                embed((EmbeddingContainer) contained, linkPath, depth + 1);
            }
        }
    }


    /**
     * Tries to expand a path of links.
     *
     * @param linkPath the path of links defining, which links should be expanded.
     * @throws EmbeddingException if an error occurs, when trying to expand the links.
     */
    public void embed(String[] linkPath) throws EmbeddingException {
        // Starts from the root container at depth 0.
        this.embed(this.container, linkPath, 0);
    }
}
