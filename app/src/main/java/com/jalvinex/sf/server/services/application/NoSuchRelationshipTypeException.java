package com.jalvinex.sf.server.services.application;

import com.galroto.ctf.base.SfSystemException;

/**
 * Thrown when the application registry holds no relationship type of the given name. The message is the
 * name. Unchecked: the registry is asked for the relationship types its own descriptors name.
 */
public class NoSuchRelationshipTypeException extends SfSystemException {

    private static final long serialVersionUID = -4338075678403605832L;

    /**
     * @param relationshipTypeName the name of the relationship type
     */
    public NoSuchRelationshipTypeException(String relationshipTypeName) {
        super(relationshipTypeName);
    }
}
