/*
 * Ties a forum's guid to the shared ForumType instance, which getObjectType reports.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a forum.
 */
public class ForumKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public ForumKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return ForumType.getType();
    }
}
