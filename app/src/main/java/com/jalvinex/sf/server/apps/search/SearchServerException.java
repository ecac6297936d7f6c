package com.jalvinex.sf.server.apps.search;

import com.galroto.ctf.base.SfApplicationException;

/**
 * An indicator that something prevented the Search Server indexes from
 * being refreshed.
 */
public class SearchServerException extends SfApplicationException {
    /**
     * Fixed serial id keeps serialized instances readable across builds of this class.
     */
    private static final long serialVersionUID = 675541971149787361L;

    public SearchServerException(Exception e) {
        super("Search indexing error.", e);
    }
}
