package com.jalvinex.sf.server.types;

/**
 * Key of a custom event handler.
 */
public class CustomEventHandlerKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public CustomEventHandlerKey(String guid) {
        super(guid);
    }
}
