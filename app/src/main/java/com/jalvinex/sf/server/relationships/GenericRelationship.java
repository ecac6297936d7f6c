package com.jalvinex.sf.server.relationships;

/**
 * Relationship type of the associations that users make between any two objects.
 * The relationship type is named "Generic".
 */
public class GenericRelationship extends Relationship {

    private static final long serialVersionUID = -1577159124116530497L;

    /** The name of the relationship type. */
    private static final String NAME = "Generic";

    private static final GenericRelationship smRelationship = new GenericRelationship(NAME);

    /**
     * @param name the name of the relationship type
     */
    public GenericRelationship(String name) {
        super(name);
    }

    /**
     * @return the relationship type
     */
    public static GenericRelationship getRelationship() {
        return smRelationship;
    }
}
