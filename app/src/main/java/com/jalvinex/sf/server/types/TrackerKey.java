package com.jalvinex.sf.server.types;

/**
 * Key of a tracker.
 */
public class TrackerKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public TrackerKey(String guid) {
        super(guid);
    }

    /**
     * @param key a key holding the guid of a tracker
     */
    public TrackerKey(SfKey key) {
        this(key.getGuid());
    }

    public ObjectType getObjectType() {
        return TrackerType.getType();
    }
}
