/*
 * Identifies a transition by guid; it overrides nothing from ObjectKey.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a transition.
 */
public class TransitionKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public TransitionKey(String guid) {
        super(guid);
    }
}
