package com.jalvinex.sf.server.types;

/**
 * Key of a folder layout.
 */
public class FolderLayoutKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public FolderLayoutKey(String guid) {
        super(guid);
    }
}
