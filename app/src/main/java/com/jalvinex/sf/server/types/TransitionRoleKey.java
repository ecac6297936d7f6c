package com.jalvinex.sf.server.types;

/**
 * Key of a transition role.
 */
public class TransitionRoleKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public TransitionRoleKey(String guid) {
        super(guid);
    }
}
