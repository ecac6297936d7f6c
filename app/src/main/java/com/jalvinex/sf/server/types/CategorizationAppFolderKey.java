/*
 * Wraps the guid of a categorization application folder as a folder key, whose object type is the
 * single instance of the categorization application folder type.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a categorization application folder.
 */
public class CategorizationAppFolderKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public CategorizationAppFolderKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return CategorizationAppFolderType.getType();
    }
}
