package com.jalvinex.sf.server.services.relationship;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.relationships.Relationship;

/**
 * Thrown when a relationship cannot be created between the members given.
 */
public class InvalidRelationshipException extends SfApplicationException {

    private static final long serialVersionUID = -8463364684809709374L;

    private static final String CODE_INVALID_RELATIONSHIP = "Invalid relationship: ";

    /**
     * @param type the type of the relationship
     */
    public InvalidRelationshipException(Relationship type) {
        super(CODE_INVALID_RELATIONSHIP + type);
    }

    /**
     * @param message why the relationship is not valid
     * @param type the type of the relationship
     */
    public InvalidRelationshipException(String message, Relationship type) {
        super(message + " (" + type + ")");
    }
}
