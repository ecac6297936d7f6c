/*
 * Guid-based folder key of a page; getObjectType returns the shared page type.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a page.
 */
public class PageKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public PageKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return PageType.getType();
    }
}
