package com.jalvinex.sf.server.services.tracker;

/**
 * The field of an artifact that decides whom a new artifact is assigned to when it is created
 * without an assignee: its category, its release, or none (no automatic assignment). A tracker
 * keeps the field as a one letter code ({@link #getValueAsString()}).
 */
public enum AutoAssignField {

    /** No automatic assignment. */
    NONE('N', null),

    /** Assignment by the value of the category field. */
    CATEGORY('C', "category"),

    /** Assignment by the release the artifact is reported in. */
    RELEASE('R', null);

    private final char mCode;

    private final String mFieldName;

    private AutoAssignField(char code, String fieldName) {
        mCode = code;
        mFieldName = fieldName;
    }

    /**
     * @param code the code a tracker keeps
     * @return the field of the code
     * @throws IllegalArgumentException if no field has the code
     */
    public static AutoAssignField getAutoAssignField(char code) {
        for (AutoAssignField field : values()) {
            if (field.mCode == code) {
                return field;
            }
        }
        throw new IllegalArgumentException("Unknown auto assign field: " + code);
    }

    /**
     * @return the one letter code a tracker keeps for the field
     */
    public String getValueAsString() {
        return String.valueOf(mCode);
    }

    /**
     * @return the name of the tracker field whose values are assigned to users, or null if the
     *         assignments are not by the values of a field
     */
    public String getFieldName() {
        return mFieldName;
    }
}
