package com.galroto.ctf.common.server.types;

/**
 * The type of a planning folder, named as in the stored planning folder types: a plain folder
 * ("Standard"), a release or an iteration.
 */
public enum EnumPlanningFolderType {

    /** A plain planning folder. */
    Standard,
    /** A release. */
    Release,
    /** An iteration. */
    Iteration;

    /**
     * @param name a planning folder type name, compared without regard to case
     * @return the type of that name
     * @throws IllegalArgumentException if no type has that name
     */
    public static EnumPlanningFolderType getInstance(String name) {
        for (EnumPlanningFolderType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown planning folder type: " + name);
    }

    /**
     * @return the type name, e.g. "Release"
     */
    public String getName() {
        return name();
    }
}
