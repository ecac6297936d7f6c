/*
 * An error for failed filter creation that carries an error code and, optionally, its cause. Its
 * protected constructors limit creation to subclasses and this package.
 */
package com.jalvinex.sf.client.common.listing;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Signifies an error in filter creation.
 *
 */
public class FilterCreationException extends SfApplicationException {
    private static final long serialVersionUID = -6505254191775427135L;

    protected FilterCreationException(String errorCode) {
        super(errorCode);
    }

    protected FilterCreationException(String errorCode, Exception e) {
        super(errorCode, e);
    }
}
