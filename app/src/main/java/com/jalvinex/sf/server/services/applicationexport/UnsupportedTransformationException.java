package com.jalvinex.sf.server.services.applicationexport;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when an export result is asked for a representation it cannot be translated to. The
 * message is the name of that representation.
 */
public class UnsupportedTransformationException extends SfApplicationException {

    private static final long serialVersionUID = 227284372213628685L;

    /**
     * @param transformation the name of the representation asked for (e.g. "xml")
     */
    public UnsupportedTransformationException(String transformation) {
        super(transformation);
    }
}
