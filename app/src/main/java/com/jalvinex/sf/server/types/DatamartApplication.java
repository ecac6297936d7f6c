package com.jalvinex.sf.server.types;

/**
 * Names of the datamart (reports) application: the name of the application folder it keeps directly under each
 * project's root folder.
 */
public class DatamartApplication {

    private static final String FOLDER_NAME = "datamart";

    /**
     * @return the name of the application folder
     */
    public static String getApplicationFolderName() {
        return FOLDER_NAME;
    }
}
