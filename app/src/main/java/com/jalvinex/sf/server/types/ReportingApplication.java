package com.jalvinex.sf.server.types;

/**
 * Names of the reporting application: the name of the application folder it keeps directly under each
 * project's root folder.
 */
public class ReportingApplication {

    private static final String FOLDER_NAME = "reporting";

    /**
     * @return the name of the application folder
     */
    public static String getApplicationFolderName() {
        return FOLDER_NAME;
    }
}
