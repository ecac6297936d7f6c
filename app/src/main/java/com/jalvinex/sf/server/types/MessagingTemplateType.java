/*
 * Holds the single registered type of messaging templates, with type string
 * "sfmain.MessagingTemplate" and ids prefixed "tmpl".
 */
package com.jalvinex.sf.server.types;

/**
 * Type of messaging templates.
 */
public class MessagingTemplateType extends ObjectType {

    private static final long serialVersionUID = 1L;

    private static final MessagingTemplateType smType = new MessagingTemplateType();

    private MessagingTemplateType() {
        // No fields class is given, so getFieldsClassName returns null for this type.
        super(SFMAIN_APPLICATION_NAME, "MessagingTemplate", "tmpl",
                null);
    }

    /**
     * @return the type of messaging templates
     */
    public static MessagingTemplateType getType() {
        return smType;
    }
}
