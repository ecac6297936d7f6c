/*
 * Keys of news posts, whose getObjectType returns the NewsPostType singleton directly.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a news post.
 */
public class NewsPostKey extends ItemKey {

    private static final long serialVersionUID = 1L;

    public NewsPostKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return NewsPostType.getType();
    }
}
