package com.jalvinex.sf.server.types;

/**
 * Key of an artifact.
 */
public class ArtifactKey extends ItemKey {

    private static final long serialVersionUID = 1L;

    public ArtifactKey(String guid) {
        super(guid);
    }

    /**
     * @param key a key holding the guid of an artifact
     */
    public ArtifactKey(SfKey key) {
        this(key.getGuid());
    }

    public ObjectType getObjectType() {
        return ArtifactType.getType();
    }
}
