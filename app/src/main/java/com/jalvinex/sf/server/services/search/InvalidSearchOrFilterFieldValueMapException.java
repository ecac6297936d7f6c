package com.jalvinex.sf.server.services.search;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.SearchOrFilterFieldMap;

/**
 * Thrown when a saved search or filter is to be stored without any field values. The message is
 * the name of the search or filter.
 */
public class InvalidSearchOrFilterFieldValueMapException extends SfApplicationException {

    private static final long serialVersionUID = -181104984464543618L;

    /**
     * @param fieldMap the field values given (null or empty)
     * @param name the name of the saved search or filter
     */
    public InvalidSearchOrFilterFieldValueMapException(SearchOrFilterFieldMap fieldMap, String name) {
        super(name);
    }
}
