package com.jalvinex.sf.server.types;

/**
 * Key of a folder preference.
 */
public class FolderPreferenceKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public FolderPreferenceKey(String guid) {
        super(guid);
    }
}
