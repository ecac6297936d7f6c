package com.jalvinex.sf.server.types;

/**
 * Type of objects that are items: the contents of folders, such as artifacts, documents, tasks or
 * posts.
 */
public class ItemType extends ObjectType {

    private static final long serialVersionUID = 1L;

    /**
     * @param applicationName the name of the application defining the type
     * @param objectTypeName the name of the type
     * @param prefix the prefix of the ids of objects of this type, or null
     * @param fieldsClassName the name of the fields class describing the type's table, or null
     */
    protected ItemType(String applicationName, String objectTypeName, String prefix, String fieldsClassName) {
        super(applicationName, objectTypeName, prefix, fieldsClassName);
    }
}
