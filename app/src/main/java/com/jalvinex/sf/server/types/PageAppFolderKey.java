/*
 * Guid-based folder key whose object type is always the shared page application folder type.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a page application folder.
 */
public class PageAppFolderKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public PageAppFolderKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return PageAppFolderType.getType();
    }
}
