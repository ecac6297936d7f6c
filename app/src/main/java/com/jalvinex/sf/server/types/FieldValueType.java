package com.jalvinex.sf.server.types;

/**
 * Type of field values.
 */
public class FieldValueType extends ObjectType {

    private static final long serialVersionUID = 1L;

    private static final FieldValueType smType = new FieldValueType();

    private FieldValueType() {
        super(SFMAIN_APPLICATION_NAME, "FieldValue", "fldv",
                "com.jalvinex.sf.server.fields.sfmain.FieldValueFields");
    }

    /**
     * @return the type of field values
     */
    public static FieldValueType getType() {
        return smType;
    }
}
