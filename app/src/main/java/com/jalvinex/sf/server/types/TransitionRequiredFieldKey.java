package com.jalvinex.sf.server.types;

/**
 * Key of a transition required field.
 */
public class TransitionRequiredFieldKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public TransitionRequiredFieldKey(String guid) {
        super(guid);
    }
}
