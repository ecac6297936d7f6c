package com.jalvinex.sf.server.types;

/**
 * Key of a role.
 */
public class RoleKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public RoleKey(String guid) {
        super(guid);
    }

    /**
     * @param key a key holding the guid of a role
     */
    public RoleKey(SfKey key) {
        this(key.getGuid());
    }

    public ObjectType getObjectType() {
        return RoleType.getType();
    }
}
