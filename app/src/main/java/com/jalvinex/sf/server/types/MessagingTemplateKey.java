/*
 * Keys of messaging templates, each answering getObjectType with the MessagingTemplateType
 * singleton rather than a name lookup.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a messaging template.
 */
public class MessagingTemplateKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public MessagingTemplateKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return MessagingTemplateType.getType();
    }
}
