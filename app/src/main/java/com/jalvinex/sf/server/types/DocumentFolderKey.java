package com.jalvinex.sf.server.types;

/**
 * Key of a document folder.
 */
public class DocumentFolderKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public DocumentFolderKey(String guid) {
        super(guid);
    }

    /**
     * @param key a key holding the guid of a document folder
     */
    public DocumentFolderKey(SfKey key) {
        this(key.getGuid());
    }

    public ObjectType getObjectType() {
        return DocumentFolderType.getType();
    }
}
