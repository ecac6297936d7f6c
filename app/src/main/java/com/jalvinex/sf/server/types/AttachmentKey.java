/*
 * Wraps the guid of an attachment as a plain object key whose object type is the attachment type.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of an attachment.
 */
public class AttachmentKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public AttachmentKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return AttachmentType.getType();
    }
}
