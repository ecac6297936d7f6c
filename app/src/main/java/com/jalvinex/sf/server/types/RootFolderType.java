package com.jalvinex.sf.server.types;

/**
 * Type of the root folders of projects.
 */
public class RootFolderType extends FolderType {

    private static final long serialVersionUID = 1L;

    private static final RootFolderType smType = new RootFolderType();

    private RootFolderType() {
        super(SFMAIN_APPLICATION_NAME, "RootFolder", null,
                "com.jalvinex.sf.server.fields.sfmain.FolderFields");
    }

    /**
     * @return the type of the root folders of projects
     */
    public static RootFolderType getType() {
        return smType;
    }
}
