/*
 * Defines the attachment type of the main application as one instance, built when the class loads
 * and returned by getType.
 */
package com.jalvinex.sf.server.types;

/**
 * Type of attachments.
 */
public class AttachmentType extends ObjectType {

    private static final long serialVersionUID = 1L;

    private static final AttachmentType smType = new AttachmentType();

    /**
     * Private, so smType stays the only instance of this type.
     */
    private AttachmentType() {
        super(SFMAIN_APPLICATION_NAME, "Attachment", "atch",
                "com.jalvinex.sf.server.fields.sfmain.AttachmentFields");
    }

    /**
     * @return the type of attachments
     */
    public static AttachmentType getType() {
        return smType;
    }
}
