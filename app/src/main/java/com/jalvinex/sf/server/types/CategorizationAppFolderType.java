package com.jalvinex.sf.server.types;

/**
 * Type of the categorization application folders.
 */
public class CategorizationAppFolderType extends FolderType {

    private static final long serialVersionUID = 1L;

    private static final CategorizationAppFolderType smType = new CategorizationAppFolderType();

    private CategorizationAppFolderType() {
        super(CategorizationApplication.getName(), "CategorizationAppFolder", null,
                "com.jalvinex.sf.server.fields.sfmain.FolderFields");
    }

    /**
     * @return the type of the categorization application folders
     */
    public static CategorizationAppFolderType getType() {
        return smType;
    }
}
