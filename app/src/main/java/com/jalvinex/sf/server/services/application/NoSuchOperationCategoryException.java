package com.jalvinex.sf.server.services.application;

import com.galroto.ctf.base.SfSystemException;

/**
 * Thrown when an object type defines no operation category of the given name. The message is the
 * category name. Unchecked, like {@link NoSuchOperationException}.
 */
public class NoSuchOperationCategoryException extends SfSystemException {

    private static final long serialVersionUID = -3208085245783381181L;

    /**
     * @param categoryName the name of the operation category
     */
    public NoSuchOperationCategoryException(String categoryName) {
        super(categoryName);
    }
}
