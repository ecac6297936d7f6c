package com.jalvinex.sf.server.services.relationship;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.relationships.Relationship;

/**
 * Thrown when a relationship to delete or read does not exist.
 */
public class NoSuchRelationshipException extends SfApplicationException {

    private static final long serialVersionUID = -6542005105155258272L;

    private static final String CODE_NO_SUCH_RELATIONSHIP = "No such relationship: ";

    /**
     * @param type the type of the relationship
     */
    public NoSuchRelationshipException(Relationship type) {
        super(CODE_NO_SUCH_RELATIONSHIP + type);
    }
}
