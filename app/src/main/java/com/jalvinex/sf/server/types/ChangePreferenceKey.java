package com.jalvinex.sf.server.types;

/**
 * Key of a change preference.
 */
public class ChangePreferenceKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public ChangePreferenceKey(String guid) {
        super(guid);
    }
}
