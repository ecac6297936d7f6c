package com.jalvinex.sf.server.types;

/**
 * Names of projects, the last names of project paths. They follow the rules of folder names.
 */
public final class SfProjectNameHandler {

    private SfProjectNameHandler() {
    }

    /**
     * @param projectName a project name
     * @return true if it is a valid project name
     */
    public static boolean validate(String projectName) {
        return SfNameHandler.validate(projectName);
    }

    /**
     * @param title a project title
     * @return the project name made from it, or null if nothing of the title can be used
     */
    public static String convertToValidSfName(String title) {
        return SfNameHandler.convertToValidSfName(title, false);
    }
}
