package com.jalvinex.sf.server.types;

/**
 * Type of the release management application folders.
 */
public class ReleaseMgmtAppFolderType extends FolderType {

    private static final long serialVersionUID = 1L;

    private static final ReleaseMgmtAppFolderType smType = new ReleaseMgmtAppFolderType();

    private ReleaseMgmtAppFolderType() {
        super(ReleaseManagementApplication.getName(), "ReleaseMgmtAppFolder", null,
                "com.jalvinex.sf.server.fields.sfmain.FolderFields");
    }

    /**
     * @return the type of the release management application folders
     */
    public static ReleaseMgmtAppFolderType getType() {
        return smType;
    }
}
