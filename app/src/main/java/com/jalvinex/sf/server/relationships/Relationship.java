package com.jalvinex.sf.server.relationships;

import java.io.Serializable;

/**
 * A type of relationship between two objects (for example an artifact depending on another, or a
 * user reviewing a document). A relationship type is known by its name, which is what is stored
 * with each relationship; two relationship objects of the same name are equal. The types the
 * code works with are the singletons of the subclasses ({@code XRelationship.getRelationship()});
 * {@link RelationshipFactory} finds them by name.
 */
public class Relationship implements Serializable {

    private static final long serialVersionUID = 7312054815873522301L;

    /** The name of the relationship type. */
    private final String mName;

    /**
     * @param name the name of the relationship type
     */
    public Relationship(String name) {
        mName = name;
    }

    /**
     * @return the name of the relationship type
     */
    public String getName() {
        return mName;
    }

    /**
     * Relationships are equal when their names are.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Relationship)) {
            return false;
        }
        String name = ((Relationship) obj).getName();
        return (mName == null) ? name == null : mName.equals(name);
    }

    @Override
    public int hashCode() {
        return (mName == null) ? 0 : mName.hashCode();
    }

    @Override
    public String toString() {
        return mName;
    }
}
