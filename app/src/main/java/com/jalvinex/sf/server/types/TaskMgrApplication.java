package com.jalvinex.sf.server.types;

/**
 * Names of the task manager application: its name in the application registry,
 * and the name of the application folder it keeps directly under each
 * project's root folder.
 */
public class TaskMgrApplication {

    private static final String NAME = "TaskMgr";

    private static final String FOLDER_NAME = "taskmgr";

    /**
     * @return the name of the application, as registered
     */
    public static String getName() {
        return NAME;
    }

    /**
     * @return the name of the application folder
     */
    public static String getApplicationFolderName() {
        return FOLDER_NAME;
    }

    /**
     * @return the path of the application folder within a project, as a string
     */
    public static String getApplicationFolderPathAsString() {
        return FOLDER_NAME;
    }

    /**
     * @param projectPath the path of a project
     * @return the path of the application folder of that project
     */
    public static FolderPath getApplicationFolder(ProjectPath projectPath) {
        return new FolderPath(projectPath, FOLDER_NAME);
    }
}
