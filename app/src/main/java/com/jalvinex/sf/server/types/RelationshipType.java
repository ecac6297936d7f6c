package com.jalvinex.sf.server.types;

/**
 * Type of relationships between objects.
 */
public class RelationshipType extends ObjectType {

    private static final long serialVersionUID = 1L;

    private static final RelationshipType smType = new RelationshipType();

    private RelationshipType() {
        super(SFMAIN_APPLICATION_NAME, "Relationship", "reln",
                "com.jalvinex.sf.server.fields.sfmain.RelationshipFields");
    }

    /**
     * @return the type of relationships between objects
     */
    public static RelationshipType getType() {
        return smType;
    }
}
