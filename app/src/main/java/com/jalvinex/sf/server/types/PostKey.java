/*
 * Guid-based item key whose object type is the shared post type from PostType.getType.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a post.
 */
public class PostKey extends ItemKey {

    private static final long serialVersionUID = 1L;

    public PostKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return PostType.getType();
    }
}
