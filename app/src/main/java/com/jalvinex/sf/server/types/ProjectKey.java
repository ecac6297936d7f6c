package com.jalvinex.sf.server.types;

/**
 * Key of a project.
 */
public class ProjectKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public ProjectKey(String guid) {
        super(guid);
    }

    /**
     * @param key a key holding the guid of a project
     */
    public ProjectKey(SfKey key) {
        this(key.getGuid());
    }

    public ObjectType getObjectType() {
        return ProjectType.getType();
    }
}
