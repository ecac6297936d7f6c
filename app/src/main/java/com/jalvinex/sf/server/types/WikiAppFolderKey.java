/*
 * Identifies a wiki application folder by guid; its object type is always the shared
 * WikiAppFolderType instance.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a wiki application folder.
 */
public class WikiAppFolderKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public WikiAppFolderKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return WikiAppFolderType.getType();
    }
}
