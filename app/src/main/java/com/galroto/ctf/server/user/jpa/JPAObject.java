package com.galroto.ctf.server.user.jpa;

import java.util.Objects;

import javax.persistence.Transient;

/**
 * Abstract JPA Object class
 *
 */
public abstract class JPAObject {
    @Transient
    public abstract String getJPAId();

    /**
     * Intentionally empty: the id always comes from each subclass's getJPAId, so any value passed
     * here is discarded.
     */
    public void setJPAId(final String pId) {
    }

    /**
     * Default Constructor
     */
    public JPAObject() {
        super();
    }

    public static final String COLUMN_ID = "id";
    public static final String DATE_CREATED = "dateCreated";

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object pObj) {
        // Equal only for the same instance, or for the exact same class with equal getJPAId
        // values. Two null ids count as equal.
        boolean equal = false;
        if (pObj == this) {
            equal = true;
        } else if (pObj == null || getClass() != pObj.getClass()) {
            // Objects of different classes are never equal, even a JPA Object and a DTO Object
            // that wrap and represent the same logical Object.
        } else if (pObj instanceof JPAObject) {
            final JPAObject ref = (JPAObject) pObj;
            equal = Objects.equals(getJPAId(), ref.getJPAId());
        }
        return equal;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Built from the same id as equals. Because ids change from "0" to the generated value on
        // persist, the hash changes too, so an object placed in a hash set before persisting may
        // no longer be found.
        return Objects.hashCode(getJPAId());
    }
}
