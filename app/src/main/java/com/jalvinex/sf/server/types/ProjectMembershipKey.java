package com.jalvinex.sf.server.types;

/**
 * Key of a project membership.
 */
public class ProjectMembershipKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public ProjectMembershipKey(String guid) {
        super(guid);
    }
}
