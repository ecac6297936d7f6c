package com.jalvinex.sf.server.services.search;

/**
 * Thrown when a search would match too many objects to be listed. It is a kind of
 * {@link SearchQuerySyntaxException}: callers that only handle bad queries handle it as well.
 */
public class OverlyVagueSearchQueryException extends SearchQuerySyntaxException {

    private static final long serialVersionUID = 2310325450171415696L;

    /**
     * @param message the error message
     */
    public OverlyVagueSearchQueryException(String message) {
        super(message);
    }
}
