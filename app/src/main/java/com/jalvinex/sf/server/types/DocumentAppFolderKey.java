/*
 * Key for a document application folder: a FolderKey built from a guid, whose getObjectType
 * returns the same DocumentAppFolderType instance on every call.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a document application folder.
 */
public class DocumentAppFolderKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public DocumentAppFolderKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return DocumentAppFolderType.getType();
    }
}
