/*
 * Guid-based key of a project group; getObjectType returns the single shared ProjectGroupType
 * instance.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a project group.
 */
public class ProjectGroupKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public ProjectGroupKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return ProjectGroupType.getType();
    }
}
