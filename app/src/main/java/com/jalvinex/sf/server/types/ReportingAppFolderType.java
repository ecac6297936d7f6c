package com.jalvinex.sf.server.types;

/**
 * Type of the reporting application folders.
 */
public class ReportingAppFolderType extends FolderType {

    private static final long serialVersionUID = 1L;

    private static final ReportingAppFolderType smType = new ReportingAppFolderType();

    private ReportingAppFolderType() {
        super("Reporting", "ReportingAppFolder", null,
                "com.jalvinex.sf.server.fields.sfmain.FolderFields");
    }

    /**
     * @return the type of the reporting application folders
     */
    public static ReportingAppFolderType getType() {
        return smType;
    }
}
