package com.jalvinex.sf.server.services.search;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.ObjectType;

/**
 * Thrown when objects of a type are asked for in a search that cannot search them. The message is
 * the type string.
 */
public class UnsearchableObjectTypeException extends SfApplicationException {

    private static final long serialVersionUID = -1015432273672272383L;

    /**
     * @param objectType the type that cannot be searched
     */
    public UnsearchableObjectTypeException(ObjectType objectType) {
        super(objectType.getTypeString());
    }
}
