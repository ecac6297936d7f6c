package com.jalvinex.sf.server.services.field;

/**
 * How a field is shown and what values it takes. The value of a display type is its name, as
 * stored for a field (e.g. "DROPDOWN").
 */
public enum FieldDisplayType {

    /** A text field. */
    TEXT,

    /** A field whose one value is chosen from a list of values. */
    DROPDOWN,

    /** A field whose values are chosen from a list of values. */
    MULTISELECT,

    /** A date field. */
    DATE,

    /** A field whose values are users. */
    USER,

    /** A field whose value is a folder. */
    FOLDER;

    /**
     * @return the value of the display type, its name as stored for a field
     */
    public String getValue() {
        return name();
    }

    /**
     * @param value the value of a display type, e.g. "DROPDOWN"
     * @return the display type of that value, or null if there is none
     */
    public static FieldDisplayType getFieldDisplayType(String value) {
        for (FieldDisplayType type : values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
