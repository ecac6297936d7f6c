/*
 * Keys of news application folders, resolving getObjectType directly to the NewsAppFolderType
 * singleton.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a news application folder.
 */
public class NewsAppFolderKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public NewsAppFolderKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return NewsAppFolderType.getType();
    }
}
