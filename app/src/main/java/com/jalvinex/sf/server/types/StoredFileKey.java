package com.jalvinex.sf.server.types;

/**
 * Key of a stored file.
 */
public class StoredFileKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public StoredFileKey(String guid) {
        super(guid);
    }
}
