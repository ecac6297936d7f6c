/*
 * Holds the one shared type object for fields, created once when the class loads and returned by
 * getType.
 */
package com.jalvinex.sf.server.types;

/**
 * Type of fields.
 */
public class FieldType extends ObjectType {

    private static final long serialVersionUID = 1L;

    private static final FieldType smType = new FieldType();

    private FieldType() {
        // Registered under the main application name, with its fields class named by a full class
        // name string.
        super(SFMAIN_APPLICATION_NAME, "Field", "fild",
                "com.jalvinex.sf.server.fields.sfmain.FieldFields");
    }

    /**
     * @return the type of fields
     */
    public static FieldType getType() {
        return smType;
    }
}
