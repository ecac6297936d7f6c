package com.jalvinex.sf.server.types;

/**
 * Key of a field default user.
 */
public class FieldDefaultUserKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public FieldDefaultUserKey(String guid) {
        super(guid);
    }
}
