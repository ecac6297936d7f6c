package com.jalvinex.sf.server.types;

/**
 * Type of the linked application folders.
 */
public class LinkedApplicationAppFolderType extends FolderType {

    private static final long serialVersionUID = 1L;

    private static final LinkedApplicationAppFolderType smType = new LinkedApplicationAppFolderType();

    private LinkedApplicationAppFolderType() {
        super(LinkedApplicationApplication.getName(), "LinkedApplicationAppFolder", null,
                "com.jalvinex.sf.server.fields.sfmain.FolderFields");
    }

    /**
     * @return the type of the linked application folders
     */
    public static LinkedApplicationAppFolderType getType() {
        return smType;
    }

    /**
     * @return the type of the items of folders of this type, linked applications
     */
    public ObjectType getContainedType() {
        return LinkedApplicationType.getType();
    }
}
