package com.jalvinex.sf.server.types;

/**
 * Key of a transition hidden field.
 */
public class TransitionHiddenFieldKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public TransitionHiddenFieldKey(String guid) {
        super(guid);
    }
}
