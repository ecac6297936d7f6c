package com.jalvinex.sf.server.services.search;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.ObjectType;

/**
 * Thrown when a search query or filter cannot be turned into a valid query. The message names the
 * query text and the object type searched.
 */
public class SearchQuerySyntaxException extends SfApplicationException {

    private static final long serialVersionUID = 3498384002151731871L;

    /**
     * @param queryString the query text (or the description of the failing filter)
     * @param objectType the type of the objects searched; may be null
     */
    public SearchQuerySyntaxException(String queryString, ObjectType objectType) {
        super("Invalid search query: " + queryString
            + (objectType == null ? "" : " (object type: " + objectType.getTypeString() + ")"));
    }

    /**
     * For subclasses that report a query problem of their own.
     *
     * @param message the error message
     */
    protected SearchQuerySyntaxException(String message) {
        super(message);
    }
}
