package com.jalvinex.sf.server.types;

/**
 * Key of a repository.
 */
public class RepositoryKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public RepositoryKey(String guid) {
        super(guid);
    }

    /**
     * @param key a key holding the guid of a repository
     */
    public RepositoryKey(SfKey key) {
        this(key.getGuid());
    }

    public ObjectType getObjectType() {
        return RepositoryType.getType();
    }
}
