package com.jalvinex.sf.server.services.page;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.PageKey;

/**
 * Thrown on an attempt to delete the home page of a project. The message is the id of the page.
 */
public class CannotDeleteHomePageException extends SfApplicationException {

    private static final long serialVersionUID = 2467307315398795812L;

    /**
     * @param pageKey the home page
     */
    public CannotDeleteHomePageException(PageKey pageKey) {
        super(pageKey.getGuid());
    }
}
