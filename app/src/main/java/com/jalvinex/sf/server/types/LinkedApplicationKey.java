package com.jalvinex.sf.server.types;

/**
 * Key of a linked application.
 */
public class LinkedApplicationKey extends ItemKey {

    private static final long serialVersionUID = 1L;

    public LinkedApplicationKey(String guid) {
        super(guid);
    }

    /**
     * @param key a key holding the guid of a linked application
     */
    public LinkedApplicationKey(SfKey key) {
        this(key.getGuid());
    }

    public ObjectType getObjectType() {
        return LinkedApplicationType.getType();
    }
}
