/*
 * Keys of link pluggable component folders, each answering getObjectType with the
 * LinkPluggableComponentFolderType singleton rather than a lookup by class name.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a link pluggable component folder.
 */
public class LinkPluggableComponentFolderKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public LinkPluggableComponentFolderKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return LinkPluggableComponentFolderType.getType();
    }
}
