/*
 * Wraps the guid of a category as a folder key whose object type is the category type.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a category.
 */
public class CategoryKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public CategoryKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return CategoryType.getType();
    }
}
