package com.jalvinex.sf.server.types;

/**
 * Key of an external system.
 */
public class ExternalSystemKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public ExternalSystemKey(String guid) {
        super(guid);
    }

    /**
     * @param key a key holding the guid of an external system
     */
    public ExternalSystemKey(SfKey key) {
        this(key.getGuid());
    }

    public ObjectType getObjectType() {
        return ExternalSystemType.getType();
    }
}
