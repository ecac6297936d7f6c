package com.jalvinex.sf.server.types;

/**
 * Key of a project.
 */
public class ProjectKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public ProjectKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return ProjectType.getType();
    }
}
