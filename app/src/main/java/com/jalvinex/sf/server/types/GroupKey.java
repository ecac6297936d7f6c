package com.jalvinex.sf.server.types;

/**
 * Key of a group.
 */
public class GroupKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public GroupKey(String guid) {
        super(guid);
    }

    /**
     * @param key a key holding the guid of a group
     */
    public GroupKey(SfKey key) {
        this(key.getGuid());
    }

    public ObjectType getObjectType() {
        return GroupType.getType();
    }
}
