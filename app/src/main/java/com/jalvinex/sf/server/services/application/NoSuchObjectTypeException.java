package com.jalvinex.sf.server.services.application;

import com.galroto.ctf.base.SfSystemException;

/**
 * Thrown when the application registry has no definition of an object type. The message names the
 * type. Unchecked: the registry's look-ups are called where every type is expected to be defined.
 */
public class NoSuchObjectTypeException extends SfSystemException {

    private static final long serialVersionUID = 4428797349603219031L;

    /**
     * @param objectType the name, prefix or type string of the object type
     */
    public NoSuchObjectTypeException(String objectType) {
        super(objectType);
    }
}
