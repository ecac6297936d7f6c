package com.jalvinex.sf.common.filter;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a list has no filterable for the requested field name, or a filter value cannot be
 * used for it.
 */
public class NoSuchFilterException extends SfApplicationException {

    private static final long serialVersionUID = 1L;

    /**
     * @param name the field name (or value) that cannot be filtered on
     */
    public NoSuchFilterException(String name) {
        super(name);
    }
}
