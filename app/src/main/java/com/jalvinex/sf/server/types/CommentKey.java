/*
 * Key for a comment, built from a guid, whose object type is the shared CommentType instance.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a comment.
 */
public class CommentKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public CommentKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return CommentType.getType();
    }
}
