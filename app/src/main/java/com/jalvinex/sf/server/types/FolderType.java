package com.jalvinex.sf.server.types;

/**
 * Type of objects that are folders, such as trackers, document folders, forums or the application
 * folders of a project. FolderType.getType() is the type of plain folders, "sfmain.Folder".
 */
public class FolderType extends ObjectType {

    private static final long serialVersionUID = 1L;

    private static final FolderType smType = new FolderType(SFMAIN_APPLICATION_NAME, "Folder", null,
            "com.jalvinex.sf.server.fields.sfmain.FolderFields");

    /**
     * @param applicationName the name of the application defining the type
     * @param objectTypeName the name of the type
     * @param prefix the prefix of the ids of objects of this type, or null
     * @param fieldsClassName the name of the fields class describing the type's table, or null
     */
    protected FolderType(String applicationName, String objectTypeName, String prefix, String fieldsClassName) {
        super(applicationName, objectTypeName, prefix, fieldsClassName);
    }

    /**
     * @return the type of plain folders
     */
    public static FolderType getType() {
        return smType;
    }

    /**
     * @return the type of the items folders of this type hold, or null if they hold no items
     */
    public ObjectType getContainedType() {
        return null;
    }
}
