package com.jalvinex.sf.server.types;

/**
 * Key of an artifact multi-select.
 */
public class ArtifactMultiselectKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public ArtifactMultiselectKey(String guid) {
        super(guid);
    }
}
