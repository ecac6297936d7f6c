package com.jalvinex.sf.server.types;

/**
 * Key of a folder: a project's root or application folder, or a container such as a tracker.
 */
public abstract class FolderKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    protected FolderKey(String guid) {
        super(guid);
    }
}
