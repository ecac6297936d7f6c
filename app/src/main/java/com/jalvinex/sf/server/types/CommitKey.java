/*
 * Key for a commit, an ItemKey built from a guid, whose object type is the shared CommitType
 * instance.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a commit.
 */
public class CommitKey extends ItemKey {

    private static final long serialVersionUID = 1L;

    public CommitKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return CommitType.getType();
    }
}
