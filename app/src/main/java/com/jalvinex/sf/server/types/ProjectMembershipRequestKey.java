/*
 * Key of a project membership request built from a guid; getObjectType reports the one shared
 * ProjectMembershipRequestType instance.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a project membership request.
 */
public class ProjectMembershipRequestKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public ProjectMembershipRequestKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return ProjectMembershipRequestType.getType();
    }
}
