package com.jalvinex.sf.server.types;

/**
 * Key of a user.
 */
public class UserKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public UserKey(String guid) {
        super(guid);
    }

    /**
     * @param key a key holding the guid of a user
     */
    public UserKey(SfKey key) {
        this(key.getGuid());
    }

    public ObjectType getObjectType() {
        return UserType.getType();
    }
}
