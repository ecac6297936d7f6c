package com.jalvinex.sf.server.services.search;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a saved search or filter of the same name already exists where a new one is to be
 * stored: for the same user and folder (private), or in the same folder (public). It carries the id
 * of the existing one, so that the caller can offer to overwrite it.
 */
public class SearchOrFilterAlreadyExistsException extends SfApplicationException {

    private static final long serialVersionUID = 3700841152292460722L;

    private final String mSearchOrFilterId;

    /**
     * A private search or filter of the user exists.
     *
     * @param userId the id of the user
     * @param folderId the id of the folder
     * @param name the name
     * @param searchOrFilterId the id of the existing search or filter
     */
    public SearchOrFilterAlreadyExistsException(String userId, String folderId, String name, String searchOrFilterId) {
        super(name + " (user: " + userId + ", folder: " + folderId + ")");
        mSearchOrFilterId = searchOrFilterId;
    }

    /**
     * A public search of the folder exists.
     *
     * @param folderId the id of the folder
     * @param name the name
     * @param searchOrFilterId the id of the existing search or filter
     */
    public SearchOrFilterAlreadyExistsException(String folderId, String name, String searchOrFilterId) {
        super(name + " (folder: " + folderId + ")");
        mSearchOrFilterId = searchOrFilterId;
    }

    /**
     * @return the id of the existing search or filter
     */
    public String getSearchOrFilterId() {
        return mSearchOrFilterId;
    }
}
