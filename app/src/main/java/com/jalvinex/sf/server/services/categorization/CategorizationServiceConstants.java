package com.jalvinex.sf.server.services.categorization;

import com.jalvinex.sf.server.types.CategorizationApplication;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;

/**
 * Constants of project categorization.
 */
public class CategorizationServiceConstants {

    /** The root of the categorization tree: the root category, in the categorization folder of the projects branch. */
    public static final FolderPath ROOT_CATEGORY_FOLDER_PATH = new FolderPath(ProjectPath.PROJECTS_BRANCH,
        CategorizationApplication.getApplicationFolderName() + ".root");

    private CategorizationServiceConstants() {
    }
}
