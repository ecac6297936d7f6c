package com.jalvinex.sf.common.wiki.jspwiki;

import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.WikiApplication;

/**
 * Builds the URLs of wiki pages in the application, e.g.
 * /sf/wiki/do/viewPage/projects.look/wiki/HomePage.
 */
public class GalroToWikiURLConstructor {

    private static final String VIEW_PAGE_URL_START = "/sf/wiki/do/viewPage/";

    private GalroToWikiURLConstructor() {
    }

    /**
     * Returns the URL that views a wiki page, in the decoded form the wiki context holds request
     * URIs in.
     *
     * @param pageName the name of the wiki page
     * @param projectPath the project of the wiki
     * @return the view URL of the page
     */
    public static String getViewPageURL(String pageName, ProjectPath projectPath) {
        return VIEW_PAGE_URL_START + projectPath.getProjectPathString() + "/"
                + WikiApplication.getApplicationFolderPathAsString() + "/" + pageName;
    }
}
