/*
 * Names a forum topic by its guid; its type, TopicType, gives posts as its items.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a topic.
 */
public class TopicKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public TopicKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return TopicType.getType();
    }
}
