/*
 * Wraps the guid of an SCM application folder in a folder key whose getObjectType returns the
 * shared ScmAppFolderType instance.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of an SCM application folder.
 */
public class ScmAppFolderKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public ScmAppFolderKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return ScmAppFolderType.getType();
    }
}
