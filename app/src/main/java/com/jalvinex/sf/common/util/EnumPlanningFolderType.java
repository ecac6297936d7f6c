package com.jalvinex.sf.common.util;

import java.io.Serializable;

/**
 * The type of a planning folder, named as in the stored planning folder types: a plain folder
 * ("Standard"), a release or an iteration.
 */
public final class EnumPlanningFolderType implements Serializable {

    private static final long serialVersionUID = 1L;

    /** A plain planning folder. */
    public static final EnumPlanningFolderType FOLDER = new EnumPlanningFolderType("Standard");

    private static final EnumPlanningFolderType RELEASE = new EnumPlanningFolderType("Release");

    private static final EnumPlanningFolderType ITERATION = new EnumPlanningFolderType("Iteration");

    private static final EnumPlanningFolderType[] TYPES = { FOLDER, RELEASE, ITERATION };

    /** The type name. */
    private final String mValue;

    private EnumPlanningFolderType(String value) {
        mValue = value;
    }

    /**
     * @param value a planning folder type name, compared without regard to case
     * @return the type of that name
     * @throws IllegalArgumentException if no type has that name
     */
    public static EnumPlanningFolderType getInstance(String value) {
        for (EnumPlanningFolderType type : TYPES) {
            if (type.mValue.equalsIgnoreCase(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown planning folder type: " + value);
    }

    /**
     * @return the type name
     */
    public String getValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof EnumPlanningFolderType) && mValue.equals(((EnumPlanningFolderType) other).mValue);
    }

    @Override
    public int hashCode() {
        return mValue.hashCode();
    }

    @Override
    public String toString() {
        return mValue;
    }
}
