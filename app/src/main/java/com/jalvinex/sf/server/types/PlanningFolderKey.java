package com.jalvinex.sf.server.types;

/**
 * Key of a planning folder.
 */
public class PlanningFolderKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public PlanningFolderKey(String guid) {
        super(guid);
    }

    /**
     * @param key a key holding the guid of a planning folder
     */
    public PlanningFolderKey(SfKey key) {
        this(key.getGuid());
    }

    public ObjectType getObjectType() {
        return PlanningFolderType.getType();
    }
}
